/*
 * Holds the server's Hub integration settings. It loads them from hub-config.properties in the
 * server config directory into the inherited properties map and writes the whole map back when
 * something changes. init copies the bundled defaults when this node may manage server config, and
 * readRingSettings parses the file into fields and option values. The setters check the
 * change-server-settings permission, update state and save. Most setters restore the previous
 * values if saving throws, and a successful save notifies the listener registered through
 * registerPropertiesFileListener. The Hub client is built lazily and its cache is reset when
 * settings are reread, the base URL changes or the trust store object changes.
 */
package com.jetbrains.teamcity.ring;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.teamcity.ring.auth.RingAuthModuleType;
import com.jetbrains.teamcity.ring.options.RingOptionDescriptor;
import com.jetbrains.teamcity.ring.options.RingOptions;
import com.jetbrains.teamcity.ring.options.RingOptionsImpl;
import com.jetbrains.teamcity.ring.options.RingOptionsManager;
import com.jetbrains.teamcity.ring.web.auth.InvalidConfigurationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jetbrains.buildServer.configuration.ChangeListener;
import jetbrains.buildServer.configuration.FileWatcher;
import jetbrains.buildServer.serverSide.ServerPaths;
import jetbrains.buildServer.serverSide.ServerResponsibility;
import jetbrains.buildServer.serverSide.auth.LoginConfiguration;
import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.serverSide.auth.SecurityContext;
import jetbrains.buildServer.serverSide.impl.FileWatcherFactory;
import jetbrains.buildServer.serverSide.impl.auth.ServerAuthUtil;
import jetbrains.buildServer.users.sync.PropertiesReader;
import jetbrains.buildServer.util.CachedValue;
import jetbrains.buildServer.util.FileUtil;
import jetbrains.buildServer.util.StringUtil;
import jetbrains.buildServer.util.positioning.PositionAwareCollection;
import jetbrains.buildServer.util.ssl.SSLTrustStoreProvider;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult;
import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.client.resource.RequestValidator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RingSettingsImpl extends PropertiesReader implements RingSettingsEx, RingOptionsManager {
    /**
     * Sentinel that getServiceId returns when no service id is held; hasServiceId compares against
     * it.
     */
    @NotNull public final static RingId NO_SERVICE_ID = RingId.createFrom("NO_ID");
    /**
     * Change name passed to the registered ChangeListener after each successful saveSettings.
     */
    @NotNull public final static String RING_SETTINGS_CHANGE = "RING_SETTINGS_CHANGE";
    /**
     * Base clause of every filter returned by getUsersFilter; a configured users filter is only
     * ever added to it with "and".
     */
    @NotNull private final static String NOT_BANNED_USER_FILTER = "not is: banned";
    @NotNull private final static Logger LOG = RingConstants.LOG;
    @NotNull private final static String RING_CONFIG_FILE = "hub-config.properties";
    @NotNull private static final String RING_PRESET_FILE = "hub-preset.xml";

    @NotNull private final ServerPaths myServerPaths;
    @NotNull private final FileWatcherFactory myFileWatcherFactory;
    @NotNull private final SecurityContext mySecurityContext;
    @NotNull private final LoginConfiguration myLoginConfiguration;
    @NotNull private final ServerResponsibility myServerResponsibility;
    /**
     * Supplies the trust store for each client build, and getHubClient compares its result by
     * reference to decide when to rebuild.
     */
    private SSLTrustStoreProvider mySslTrustStoreProvider;
    /**
     * The supplier reads the base URL, timeout and trust store only when a value is built, so the
     * cache must be reset after any of these change.
     */
    @NotNull private final CachedValue<HubClient> myHubClient;
    /**
     * Callbacks run after the properties file is written successfully;
     * registerPropertiesFileListener keeps at most one here.
     */
    @NotNull private final List<Runnable> mySettingsListeners = new ArrayList<Runnable>();
    /**
     * Created by the first registerPropertiesFileListener call and reused by later calls.
     */
    @Nullable private FileWatcher myPropertiesFileWatcher;


    /**
     * Registered option descriptors; their sorted order decides the order of options inside
     * myOptions.
     */
    @NotNull
    private final PositionAwareCollection<RingOptionDescriptor> myDescriptors = new PositionAwareCollection<RingOptionDescriptor>();
    /**
     * Replaced by a new instance on each registerRingOption rather than changed in place.
     */
    @NotNull private RingOptionsImpl myOptions = new RingOptionsImpl(myDescriptors.getAllSorted());

    /**
     * Trust store seen by the last getHubClient call; volatile so that a store seen by one
     * unsynchronized caller is visible to other threads.
     */
    @Nullable private volatile KeyStore lastTrustStore;
    /**
     * These fields stay null until readRingSettings or a setter fills them; the getters turn null
     * into an empty string.
     */
    @Nullable private String myBaseUrl;
    @Nullable private RingId myServiceId;
    @Nullable private String myServiceSecret;
    @Nullable private String myUsersFilter;
    @Nullable private String myGroupsFilter;


    public RingSettingsImpl(@NotNull ServerPaths serverPaths,
                            @NotNull FileWatcherFactory fileWatcherFactory,
                            @NotNull SecurityContext securityContext,
                            @NotNull LoginConfiguration loginConfiguration,
                            @NotNull ServerResponsibility serverResponsibility,
                            @NotNull SSLTrustStoreProvider sslTrustStoreProvider) {
        myServerPaths = serverPaths;
        myFileWatcherFactory = fileWatcherFactory;
        mySecurityContext = securityContext;
        myLoginConfiguration = loginConfiguration;
        myServerResponsibility = serverResponsibility;
        mySslTrustStoreProvider = sslTrustStoreProvider;
        // The lambda does not run here; it runs on the first getValue after construction or a
        // reset, so it uses whatever settings are current then.
        myHubClient = new CachedValue<HubClient>(() -> RingUtil.createHubClient(getHubBaseUrl(), getHubClientTimeoutMillis(), mySslTrustStoreProvider.getTrustStore()));
    }

    /**
     * Copies the default config file and the Hub preset (as _auth/hub.xml) into the config
     * directory, only on a node allowed to manage server config.
     */
    public void init() {
        final String configDir = myServerPaths.getConfigDir();
        if (myServerResponsibility.canManageServerConfig()) {
            FileUtil.copyResourceWithDist(getClass(), "/" + RING_CONFIG_FILE, new File(configDir, RING_CONFIG_FILE));
            FileUtil.copyResourceWithDist(getClass(), "/" + RING_PRESET_FILE, new File(new File(configDir, "_auth"), "hub.xml"));
        }
    }


    /**
     * A read failure is only logged; the fields are then taken from whatever the properties map
     * holds, and the client cache is reset in either case.
     */
    public void readRingSettings() {
        final File configFile = getPropertiesFile();
        try {
            readFromFile(configFile);
        } catch (IOException e) {
            LOG.warnAndDebugDetails("Failed to read Hub config from the file \"" + configFile.getAbsolutePath(), e);
        }
        myBaseUrl = getProperty("hub.url");
        myServiceId = RingId.createFrom(getProperty("hub.service.id"));
        myServiceSecret = getProperty("hub.service.secret");
        myUsersFilter = getProperty("hub.users.filter");
        myGroupsFilter = getProperty("hub.groups.filter");
        // Option values come from the same properties map as the fields above.
        myOptions.readFrom(myProperties);

        //Reset cache to apply changes
        resetHubClientCache();
    }

    /**
     * Puts every field into the map, with null values written as empty strings, stores the whole
     * map to the config file and only then runs listeners, so a failed write propagates before
     * anyone is notified.
     */
    private void saveSettings() throws IOException {
        myProperties.put("hub.url", getHubBaseUrl());
        myProperties.put("hub.service.id", myServiceId == null ? "" : myServiceId.getId());
        myProperties.put("hub.service.secret", getServiceSecret());
        myProperties.put("hub.users.filter", getRawUsersFilter());
        myProperties.put("hub.groups.filter", getGroupsFilter());
        myOptions.writeTo(myProperties);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(getPropertiesFile());
            myProperties.store(os, null);
        } finally {
            // Runs even when store throws, so the stream is not left open.
            FileUtil.close(os);
        }
        // Iterates over a copy so that a listener which registers or clears listeners does not
        // break the loop.
        for (Runnable listener : new ArrayList<Runnable>(mySettingsListeners)) {
            listener.run();
        }
    }

    @Override
    public synchronized void registerRingOption(@NotNull RingOptionDescriptor descriptor) {
        myDescriptors.add(descriptor, descriptor);
        myOptions = new RingOptionsImpl(myDescriptors.getAllSorted());
        // Before any settings are loaded the map can be null, and the new options then get their
        // values only when readRingSettings runs.
        if(myProperties != null) {
            myOptions.readFrom(myProperties);
        }
    }

    @Override
    public synchronized void setBaseUrl(@NotNull final String baseUrl) throws InvalidConfigurationException, IOException {
        checkCanChangeServerSettings();
        String oldBaseUrl = myBaseUrl;
        myBaseUrl = baseUrl;
        resetHubClientCache();
        ServiceCredentialsValidationResult res = getHubClient().getAccountsClient().checkServiceCredentials();
        switch (res.getStatus()) {
            // These statuses mean Hub could not be reached at the URL; the old URL is restored and
            // the client reset again so it points back there. Any other status lets the new URL be
            // saved.
            case WRONG_URL:
            case CANT_CONNECT:
            case EMPTY_URL:
            case MALFORMED_URL:
            case TIMEOUT:
            case UNKNOWN_HOST:
                myBaseUrl = oldBaseUrl;
                resetHubClientCache();
                // The message the client returns is reworded to name Hub before it reaches the
                // user.
                String message = res.getMessage().replace("Ring", "Hub");
                throw new InvalidConfigurationException(message);
        }

        // If the file cannot be written, the old URL and a matching client are restored before the
        // error is rethrown.
        try {
            saveSettings();
        } catch (IOException e) {
            myBaseUrl = oldBaseUrl;
            resetHubClientCache();
            throw e;
        }
    }

    @Override
    public synchronized void setOptions(@NotNull final Map<String, Boolean> options) throws IOException {
        checkCanChangeServerSettings();
        // Values to put back if setValues or the save throws.
        Map<String, Boolean> oldOptions = myOptions.getValues();
        try {
            myOptions.setValues(options);
            saveSettings();
        } catch (IOException e) {
            myOptions.setValues(oldOptions);
            throw e;
        }
    }

    @Override
    public synchronized void setServiceCredentials(@NotNull final RingId id, @NotNull final String secret) throws IOException {
        checkCanChangeServerSettings();
        RingId oldServiceId = myServiceId;
        String oldServiceSecret = myServiceSecret;
        try {
            myServiceId = id;
            myServiceSecret = secret;
            saveSettings();
        } catch (IOException e) {
            myServiceId = oldServiceId;
            myServiceSecret = oldServiceSecret;
            throw e;
        }
    }

    @Override
    public synchronized void forgetServiceCredentials() throws IOException {
        checkCanChangeServerSettings();
        myServiceId = null;
        myServiceSecret = null;
        saveSettings();
    }

    @Override
    public synchronized void setUsersFilters(@NotNull final String userFilter, @NotNull final String userGroupFilter) throws IOException {
        checkCanChangeServerSettings();
        String oldUserFilter = myUsersFilter;
        String oldUserGroupFilter = myGroupsFilter;
        try {
            myUsersFilter = userFilter;
            myGroupsFilter = userGroupFilter;
            saveSettings();
        } catch (IOException e) {
            myUsersFilter = oldUserFilter;
            myGroupsFilter = oldUserGroupFilter;
            throw e;
        }
    }

    @Override
    public synchronized void setSyncOptions(final boolean syncUsers,
                                            final boolean createUsers,
                                            final boolean deleteUsers,
                                            final boolean syncGroups,
                                            final boolean createGroups,
                                            final boolean deleteGroups,
                                            final boolean assignUsers,
                                            final boolean deassignUsers,
                                            final boolean addSubgroups,
                                            final boolean removeSubgroups) throws IOException {
        checkCanChangeServerSettings();
        String oldSyncUsers = getProperty("teamcity.options.users.synchronize");
        String oldCreateUsers = getProperty("teamcity.options.createUsers");
        String oldDeleteUsers = getProperty("teamcity.options.deleteUsers");
        String oldSyncGroups = getProperty("teamcity.options.groups.synchronize");
        String oldCreateGroups = getProperty("teamcity.options.createGroups");
        String oldDeleteGroups = getProperty("teamcity.options.deleteGroups");
        String oldAssignUsers = getProperty("teamcity.options.assignUsers");
        String oldDeassignUsers = getProperty("teamcity.options.deassignUsers");
        String oldAddSubgroups = getProperty("teamcity.options.addSubgroups");
        String oldRemoveSubgroups = getProperty("teamcity.options.removeSubgroups");
        try {
            myProperties.put("teamcity.options.users.synchronize", String.valueOf(syncUsers));
            myProperties.put("teamcity.options.createUsers", String.valueOf(createUsers));
            myProperties.put("teamcity.options.deleteUsers", String.valueOf(deleteUsers));

            myProperties.put("teamcity.options.groups.synchronize", String.valueOf(syncGroups));
            myProperties.put("teamcity.options.createGroups", String.valueOf(createGroups));
            myProperties.put("teamcity.options.deleteGroups", String.valueOf(deleteGroups));

            myProperties.put("teamcity.options.assignUsers", String.valueOf(assignUsers));
            myProperties.put("teamcity.options.deassignUsers", String.valueOf(deassignUsers));

            myProperties.put("teamcity.options.addSubgroups", String.valueOf(addSubgroups));
            myProperties.put("teamcity.options.removeSubgroups", String.valueOf(removeSubgroups));

            saveSettings();
        } catch (IOException e) {
            restoreValue("teamcity.options.users.synchronize", oldSyncUsers);
            restoreValue("teamcity.options.createUsers", oldCreateUsers);
            restoreValue("teamcity.options.deleteUsers", oldDeleteUsers);

            restoreValue("teamcity.options.groups.synchronize", oldSyncGroups);
            restoreValue("teamcity.options.createGroups", oldCreateGroups);
            restoreValue("teamcity.options.deleteGroups", oldDeleteGroups);

            restoreValue("teamcity.options.assignUsers", oldAssignUsers);
            restoreValue("teamcity.options.deassignUsers", oldDeassignUsers);

            restoreValue("teamcity.options.addSubgroups", oldAddSubgroups);
            restoreValue("teamcity.options.removeSubgroups", oldRemoveSubgroups);
            throw e;
        }
    }

    /**
     * Called first by each setter, so nothing changes when the caller lacks the global permission.
     */
    private void checkCanChangeServerSettings() {
        ServerAuthUtil.checkHasGlobalPermission(mySecurityContext.getAuthorityHolder(), Permission.CHANGE_SERVER_SETTINGS);
    }

    /**
     * A null old value means the key did not exist, so it is removed; Properties cannot hold null
     * values.
     */
    private void restoreValue(@NotNull final String key, @Nullable final String oldValue) {
        if (oldValue == null) {
            myProperties.remove(key);
        } else {
            myProperties.put(key, oldValue);
        }
    }

    @Override
    public boolean isRingIntegrationEnabled() {
        return myLoginConfiguration.isAuthModuleConfigured(RingAuthModuleType.class);
    }

    @Override
    public void registerPropertiesFileListener(@NotNull final ChangeListener changeListener) {
        if (myPropertiesFileWatcher == null) {
            myPropertiesFileWatcher = myFileWatcherFactory.createSingleFilesWatcher(getPropertiesFile(), 5000);
            myPropertiesFileWatcher.start();
        } else {
            myPropertiesFileWatcher.clearListeners();
            mySettingsListeners.clear();
        }
        myPropertiesFileWatcher.registerListener(changeListener);
        mySettingsListeners.add(() -> changeListener.changeOccured(RING_SETTINGS_CHANGE));
    }

    @Override
    @NotNull
    public BaseAccountsClient getAccountsClient() {
        // Without a service id the plain accounts client is used; otherwise the client
        // authenticates with the id and the secret (empty when none is stored).
        return myServiceId == null ? getHubClient().getAccountsClient()
                : getHubClient().getAccountsClient(getServiceId().getId(), getServiceSecret());
    }

    @Override
    @NotNull
    public HubClient getHubClient() {
        // A different store object forces a rebuild on this call's getValue, so newly added
        // certificates are used without rereading the settings.
        KeyStore theNewStore = mySslTrustStoreProvider.getTrustStore();
        if (lastTrustStore != theNewStore) {
            resetHubClientCache();
            lastTrustStore = theNewStore;
        }
        return myHubClient.getValue();
    }

    private void resetHubClientCache() {
        myHubClient.reset();
    }

    @NotNull
    @Override
    public String describeSettings() {
        // Leaves out the service secret; an unset id shows as the sentinel.
        return "{hubURL=" + getHubBaseUrl() +
                ", serviceId=" + getServiceId() +
                ", usersFilter=" + getRawUsersFilter() +
                ", groupsFilter=" + getGroupsFilter() +
                '}';
    }

    @Override
    @NotNull
    public UserMatchPolicy getUserMatchPolicy() {
        // The internal flag overrides the policy property. Otherwise the value must match an enum
        // constant name exactly: "Username" fails valueOf, is logged, and the result falls back to
        // username.
        if (isInternalPropertyEnabled("match.username.with.ldap.auth.module")) {
            return UserMatchPolicy.ldapUsername;
        }
        final String matchUserPolicyProp = getProperty("match.user.policy");
        if (matchUserPolicyProp != null) {
            try {
                return UserMatchPolicy.valueOf(matchUserPolicyProp);
            } catch (IllegalArgumentException e) {
                LOG.warn("Invalid value specified for property: match.user.policy, specified value: " + matchUserPolicyProp + ", valid values: " + Arrays.asList(UserMatchPolicy.values()));
            }
        }
        return UserMatchPolicy.username;
    }

    @Override
    @NotNull
    public String getLoginPageLinkText() {
        final String linkText = getProperty("teamcity.login.page.linkText");
        // A missing or empty property gives the built-in "Log in via Hub" text.
        return !StringUtil.isEmpty(linkText) ? linkText : "Log in via Hub";
    }

    @Override
    public int getUsersExportPackSize() {
        // A missing property parses "0", and a non-numeric value such as "abc" also yields 0.
        return StringUtil.parseInt(getProperty("users.export.packSize", "0"), 0);
    }

    @Override
    public boolean isInternalPropertyEnabled(@NotNull String propertyName) {
        // Only "true" in any letter case enables a flag; a missing property gives false.
        return Boolean.parseBoolean(getProperty(propertyName));
    }

    @NotNull
    @Override
    public String toInternalUrl(@NotNull final String serviceType,
                                @NotNull final RingId serviceId,
                                @NotNull final String serviceUrl) {
        // For serviceType "svc", a service whose id equals svc.default.service.id gets
        // svc.default.service.url, or its own URL when that property is unset; other services keep
        // their own URL.
        return serviceId.getId().equals(getProperty(serviceType + ".default.service.id"))
                ? getProperty(serviceType + ".default.service.url", serviceUrl)
                : serviceUrl;

    }

    @Override
    @NotNull
    public String getHubBaseUrl() {
        // A null URL becomes empty and a trailing slash is removed, so callers can append paths
        // that start with a slash.
        return StringUtil.removeTailingSlash(StringUtil.notNullize(myBaseUrl));
    }

    @Override
    public int getHubClientTimeoutMillis() {
        try {
            // A missing property makes parseInt throw NumberFormatException, as does a non-numeric
            // value; both give 60000 ms.
            return Integer.parseInt(getProperty("hub.client.timeout.millis"));
        } catch (NumberFormatException e) {
            return (int) TimeUnit.MINUTES.toMillis(1);
        }
    }

    @Override
    @NotNull
    public RingId getServiceId() {
        return myServiceId == null ? NO_SERVICE_ID : myServiceId;
    }

    @Override
    public boolean hasServiceId() {
        // False both when no id was set and when forgetServiceCredentials cleared it.
        return !NO_SERVICE_ID.equals(getServiceId());
    }

    @Override
    @NotNull
    public String getServiceSecret() {
        return StringUtil.notNullize(myServiceSecret);
    }

    @Override
    @NotNull
    public RequestValidator getRequestValidator() {
        // Comes from getAccountsClient, so it uses the service credentials whenever a service id
        // is held.
        return getAccountsClient().getOAuthRequestValidator();
    }

    @NotNull
    public String getRawUsersFilter() {
        return StringUtil.notNullize(myUsersFilter);
    }

    @Override
    @NotNull
    public String getUsersFilter() {
        String filter = myUsersFilter;
        // A blank filter gives just "not is: banned"; " group: dev " gives "not is: banned and
        // (group: dev)", and the parentheses keep an "or" inside the user filter from escaping the
        // base clause.
        return StringUtil.isEmptyOrSpaces(filter) ? NOT_BANNED_USER_FILTER
                : NOT_BANNED_USER_FILTER + " and (" + filter.trim() + ")";
    }

    @Override
    @NotNull
    public String getGroupsFilter() {
        return StringUtil.notNullize(myGroupsFilter);
    }

    @NotNull
    @Override
    public RingOptions getOptions() {
        // registerRingOption may replace this instance later, so a caller holding an old one does
        // not see descriptors registered afterwards.
        return myOptions;
    }

    @NotNull
    private File getPropertiesFile() {
        // The same path that init copies the default to, that readRingSettings reads and that the
        // watcher observes.
        return new File(myServerPaths.getConfigDir(), RING_CONFIG_FILE);
    }
}
