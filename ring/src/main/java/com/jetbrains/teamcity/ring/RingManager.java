/*
 * Drives one user synchronizer registered with the SynchronizerManager, and runs its sync passes
 * on an Alarm. The constructor registers the synchronizer through a reusable supplier that passes
 * in the shared options, statistics and remote-id providers. init() must be called next to attach
 * listeners. Settings-file changes and login-configuration changes both lead to doInit, which
 * reloads the options and then either disables everything or re-registers and schedules a
 * repeating sync. Server shutdown calls disableAll. The mutable mySynchronizer field is the state
 * shared by all these paths: state changes, one-off syncs and the repeating task all act on
 * whichever instance it currently holds.
 */
package com.jetbrains.teamcity.ring;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.Function;
import com.jetbrains.teamcity.ring.sync.accounts.RingFetcher;

import java.util.function.Supplier;

import jetbrains.buildServer.Used;
import jetbrains.buildServer.configuration.ChangeListener;
import jetbrains.buildServer.groups.UserGroup;
import jetbrains.buildServer.serverSide.BuildServerAdapter;
import jetbrains.buildServer.serverSide.SBuildServer;
import jetbrains.buildServer.serverSide.auth.AuthModule;
import jetbrains.buildServer.serverSide.auth.LoginConfiguration;
import jetbrains.buildServer.serverSide.auth.LoginModuleDescriptor;
import jetbrains.buildServer.serverSide.impl.auth.LoginConfigurationEx;
import jetbrains.buildServer.serverSide.impl.auth.LoginConfigurationListener;
import jetbrains.buildServer.users.User;
import jetbrains.buildServer.users.sync.SyncState;
import jetbrains.buildServer.users.sync.Synchronizer;
import jetbrains.buildServer.users.sync.SynchronizerInfo;
import jetbrains.buildServer.users.sync.SynchronizerManager;
import jetbrains.buildServer.users.sync.SynchronizerOptions;
import jetbrains.buildServer.users.sync.SynchronizerStatistics;
import jetbrains.buildServer.users.sync.UserGroupRemoteIdProvider;
import jetbrains.buildServer.users.sync.UserRemoteIdProvider;
import jetbrains.buildServer.util.Alarm;
import jetbrains.buildServer.util.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RingManager {

  @NotNull
  private static final Logger LOG = RingConstants.LOG;

  @NotNull
  private final SBuildServer myBuildServer;
  @NotNull
  private final LoginConfiguration myLoginConfiguration;
  @NotNull
  private final SynchronizerManager mySynchronizerManager;
  @NotNull
  private final RingSettingsImpl mySettings;

  @NotNull
  private final SynchronizerOptions myOptions = createSyncOptions();
  @NotNull
  private final SynchronizerStatistics myStatistics = createSyncStatistics();
  @NotNull
  private final Supplier<Synchronizer> myRegistration;
  @NotNull
  private Synchronizer mySynchronizer;

  @NotNull
  private final Alarm myAlarm = new Alarm("HubManager-Alarm");

  @NotNull
  public static SynchronizerOptions createSyncOptions() {
    SynchronizerOptions options = new SynchronizerOptions() {{
      setAllowToModifyTeamCityGroups(true);
    }

      @Override
      protected void setDefaultOptions() {
        super.setDefaultOptions();
        setUserSyncEnabled(true);
        setGroupSyncEnabled(false);
        setCreateUsers(false);
        setDeleteUsers(false);
        setCreateGroups(false);
        setDeleteGroups(false);
        setAssignUsers(false);
        setDeassignUsers(false);
        setAddSubgroups(false);
        setRemoveSubgroups(false);
        setForceUpdateUserProperties(false);
        setCreateUsersOnlyWhenGroupSync(false);
        setDeleteUsersOnlyWhenGroupSync(false);
        setAllUsersGroupUserSyncEnabled(false);
      }

    };
    if (options == null) {
      reportNull(5);
    }
    return options;
  }

  @NotNull
  public static SynchronizerStatistics createSyncStatistics() {
    // addError is synchronized and skips a message already in getErrors(). An identical failure
    // text reported on three scheduled runs is therefore stored once.
    SynchronizerStatistics statistics = new SynchronizerStatistics() {

      @Override
      public synchronized void addError(@NotNull final String error) {
        if (error == null) {
          reportNull(0);
        }
        if (!getErrors().contains(error)) {
          super.addError(error);
        }
      }
    };
    if (statistics == null) {
      reportNull(6);
    }
    return statistics;
  }

  public RingManager(@NotNull final SBuildServer buildServer,
                     @NotNull final LoginConfiguration loginConfiguration,
                     @NotNull final SynchronizerManager manager,
                     @NotNull final RingSettingsImpl settings,
                     @NotNull final RingFetcher ringFetcher) {
    if (buildServer == null) {
      reportNull(0);
    }
    if (loginConfiguration == null) {
      reportNull(1);
    }
    if (manager == null) {
      reportNull(2);
    }
    if (settings == null) {
      reportNull(3);
    }
    if (ringFetcher == null) {
      reportNull(4);
    }
    myBuildServer = buildServer;
    myLoginConfiguration = loginConfiguration;
    mySynchronizerManager = manager;
    mySettings = settings;
    final SynchronizerInfo info = new SynchronizerInfo(
      "hub",
      "hub",
      "hub"
    );

    // Remote ids of users and groups are read from RING_ID_PROPERTY. An entity without that
    // property yields null. The synchronizer is registered again after disableAll() removed it.
    myRegistration = () -> manager.createOrUpdateSynchronizer(
      info,
      ringFetcher,
      myOptions,
      myStatistics,
      new UserRemoteIdProvider() {
        @Nullable
        @Override
        public String getRemoteId(@NotNull final User user) {
          if (user == null) {
            reportNull(0);
          }
          return user.getPropertyValue(RingConstants.RING_ID_PROPERTY);
        }
      },
      new UserGroupRemoteIdProvider() {
        @Nullable
        @Override
        public String getRemoteId(@NotNull final UserGroup userGroup) {
          if (userGroup == null) {
            reportNull(0);
          }
          return userGroup.getPropertyValue(RingConstants.RING_ID_PROPERTY);
        }
      },
      LOG
    );
    // Registers straight away, so getState and triggerSynchronization work even before init or a
    // settings change.
    mySynchronizer = myRegistration.get();
  }

  /**
   * Until this runs, no listener can call doInit and nothing is scheduled. The cast to
   * LoginConfigurationEx throws ClassCastException for any other LoginConfiguration
   * implementation.
   */
  public void init() throws Throwable {
    mySettings.registerPropertiesFileListener(new ChangeListener() {
      @Override
      public void changeOccured(final String requestor) {
        // A change tagged RING_SETTINGS_CHANGE skips re-reading the settings and only re-applies
        // the current entries to the options. Any other requestor, including null, triggers a full
        // re-read.
        doInit(!RingSettingsImpl.RING_SETTINGS_CHANGE.equals(requestor));
      }
    });

    ((LoginConfigurationEx) myLoginConfiguration).addListener(new LoginConfigurationListener() {
      @Override
      public void loginConfigurationChanged() {
        update();
      }
    });

    // On shutdown the synchronizer is unregistered and all alarm requests are cancelled.
    myBuildServer.addListener(new BuildServerAdapter() {
      @Override
      public void serverShutdown() {
        disableAll();
      }
    });
  }

  @NotNull
  public SyncState getState() {
    // After disableAll this reports the removed instance, whose state is DISABLED.
    final SyncState state = mySynchronizer.getState();
    if (state == null) {
      reportNull(7);
    }

    return state;
  }

  @NotNull
  public SynchronizerStatistics getStatistics() {
    final SynchronizerStatistics statistics = myStatistics;
    if (statistics == null) {
      reportNull(8);
    }

    return statistics;
  }

  /**
   * The method reference captures the synchronizer held at call time. If doInit later swaps the
   * field, this queued run still syncs the old instance. The request runs once, with zero delay.
   */
  public void triggerSynchronization() {
    setState(SyncState.SCHEDULED);
    myAlarm.addRequest(mySynchronizer::syncNow, 0, false);
  }

  @Used("ring-bundle-plugin")
  public void update() {
    // With integration off, the configured login module type names are joined with ", " for the
    // debug message, so modules A and B appear as "[A, B]". Everything is then disabled.
    if (!mySettings.isRingIntegrationEnabled()) {
      final String modules = StringUtil.join(myLoginConfiguration.getConfiguredLoginModules(),
                                             new Function<AuthModule<LoginModuleDescriptor>, String>() {
                                               public String fun(final AuthModule<LoginModuleDescriptor> loginModule) {
                                                 return loginModule.getType().getName();
                                               }
                                             }, ", ");
      LOG.debug("Hub synchronization is not active: 'HubSsoAuthScheme'" +
                " or 'HubLoginModule'" + " authentication is required, current setting: [" + modules + "].");
      disableAll();
      return;
    }
    doInit(true);
  }

  /**
   * Sets IDLE before reading. A failure while reading or applying settings is logged (message at
   * warn, stack trace at debug) and does not stop the checks below, which then use whatever the
   * options and settings still hold.
   */
  private void doInit(final boolean fullInit) {
    setState(SyncState.IDLE);
    try {
      if (fullInit) {
        mySettings.readRingSettings();
      }
      myOptions.initFromProperties(mySettings.entrySet(), myStatistics);
    } catch (final Exception e) {
      LOG.warn("Failed to initialize Hub settings: " + e.getMessage());
      LOG.debug("Failed to initialize Hub settings: " + e.getMessage(), e);

    }
    // Checked again after reading, because the freshly read settings may have turned the
    // integration off.
    if (!mySettings.isRingIntegrationEnabled()) {
      disableAll();
      return;
    }

    // disable synchronizer if neither user nor group synchronization is enabled
    if (!myOptions.isUserSyncEnabled() && !myOptions.isGroupSyncEnabled()) {
      disableAll();
    } else {
      try {
        // Skipped while any request is queued, which prevents a second repeating task. One
        // consequence is that a changed sync timeout only takes effect after disableAll has
        // cleared the alarm.
        if (!myAlarm.hasRequests()) {
          mySynchronizer = myRegistration.get();
          startSyncThread();
        }
      } catch (Exception e) {
        LOG.error("Failed to start Hub synchronization thread", e);
      }
    }
  }

  private void startSyncThread() {
    // This anonymous Runnable reads the field on every run, so it always syncs the current
    // synchronizer. The first run has no delay, and later runs repeat every getSyncTimeout().
    myAlarm.addRepeatableRequest(new Runnable() {
      @Override
      public void run() {
        mySynchronizer.syncNow();
      }
    }, 0, myOptions.getSyncTimeout());
  }

  private void setState(@NotNull SyncState state) {
    if (state == null) {
      reportNull(9);
    }
    mySynchronizer.setState(state);
  }

  /**
   * Order matters: the synchronizer is unregistered, pending and repeating requests are dropped,
   * then it is marked DISABLED. The reference is kept so later state queries still work.
   */
  private void disableAll() {
    mySynchronizerManager.removeSynchronizer(mySynchronizer);
    myAlarm.cancelAllRequests();
    setState(SyncState.DISABLED);
  }

  private static void reportNull(int code) {
    String format;
    switch (code) {
      case 5:
      case 6:
      case 7:
      case 8:
        format = "@NotNull method %s.%s must not return null";
        break;
      default:
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
    }
    Object[] args;
    switch (code) {
      case 5:
      case 6:
      case 7:
      case 8:
        args = new Object[2];
        break;
      default:
        args = new Object[3];
        break;
    }
    switch (code) {
      case 1:
        args[0] = "loginConfiguration";
        break;
      case 2:
        args[0] = "manager";
        break;
      case 3:
        args[0] = "settings";
        break;
      case 4:
        args[0] = "ringFetcher";
        break;
      case 5:
      case 6:
      case 7:
      case 8:
        args[0] = "com/jetbrains/teamcity/ring/RingManager";
        break;
      case 9:
        args[0] = "state";
        break;
      default:
        args[0] = "buildServer";
        break;
    }
    switch (code) {
      case 5:
        args[1] = "createSyncOptions";
        break;
      case 6:
        args[1] = "createSyncStatistics";
        break;
      case 7:
        args[1] = "getState";
        break;
      case 8:
        args[1] = "getStatistics";
        break;
      default:
        args[1] = "com/jetbrains/teamcity/ring/RingManager";
        break;
    }
    // Return-value codes leave args[2] unset because their format has only two placeholders.
    switch (code) {
      case 5:
      case 6:
      case 7:
      case 8:
        break;
      case 9:
        args[2] = "setState";
        break;
      default:
        args[2] = "<init>";
        break;
    }
    String message = String.format(format, args);
    switch (code) {
      case 5:
      case 6:
      case 7:
      case 8:
        throw new IllegalStateException(message);
      default:
        throw new IllegalArgumentException(message);
    }
  }
}
