// Stand-in for the build server host API (not the real host): the synchronizers, which apply what their fetcher returns to the users and groups.
package jetbrains.buildServer.users.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.intellij.openapi.diagnostic.Logger;
import jetbrains.buildServer.groups.SUserGroup;
import jetbrains.buildServer.groups.impl.UserGroupImpl;
import jetbrains.buildServer.groups.impl.UserGroupManagerImpl;
import jetbrains.buildServer.users.DuplicateUserAccountException;
import jetbrains.buildServer.users.PropertyKey;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.users.impl.UserModelImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SynchronizerManagerImpl implements SynchronizerManager {
  @NotNull private final UserModelImpl myUserModel;
  @NotNull private final UserGroupManagerImpl myUserGroupManager;
  // the registered synchronizers by type: one of a type replaces the other, and a removed one syncs nothing
  @NotNull private final Map<String, Synchronizer> mySynchronizers = new ConcurrentHashMap<String, Synchronizer>();

  public SynchronizerManagerImpl(@NotNull UserModelImpl userModel, @NotNull UserGroupManagerImpl userGroupManager) {
    myUserModel = userModel;
    myUserGroupManager = userGroupManager;
  }

  @NotNull
  @Override
  public Synchronizer createOrUpdateSynchronizer(@NotNull SynchronizerInfo info,
                                                 @NotNull RemoteDataFetcher fetcher,
                                                 @NotNull SynchronizerOptions options,
                                                 @NotNull SynchronizerStatistics statistics,
                                                 @NotNull UserRemoteIdProvider userRemoteIds,
                                                 @NotNull UserGroupRemoteIdProvider groupRemoteIds,
                                                 @NotNull Logger log) {
    Synchronizer synchronizer = new SynchronizerImpl(fetcher, options, statistics, userRemoteIds, groupRemoteIds, log);
    mySynchronizers.put(info.myType, synchronizer);
    return synchronizer;
  }

  @Override
  public void removeSynchronizer(@NotNull Synchronizer synchronizer) {
    mySynchronizers.values().remove(synchronizer);
    synchronizer.setState(SyncState.DISABLED);
  }

  private class SynchronizerImpl implements Synchronizer {
    @NotNull private final RemoteDataFetcher myFetcher;
    @NotNull private final SynchronizerOptions myOptions;
    @NotNull private final SynchronizerStatistics myStatistics;
    @NotNull private final UserRemoteIdProvider myUserRemoteIds;
    @NotNull private final UserGroupRemoteIdProvider myGroupRemoteIds;
    @NotNull private final Logger myLog;
    @NotNull private volatile SyncState myState = SyncState.IDLE;

    SynchronizerImpl(@NotNull RemoteDataFetcher fetcher, @NotNull SynchronizerOptions options, @NotNull SynchronizerStatistics statistics,
                     @NotNull UserRemoteIdProvider userRemoteIds, @NotNull UserGroupRemoteIdProvider groupRemoteIds, @NotNull Logger log) {
      myFetcher = fetcher;
      myOptions = options;
      myStatistics = statistics;
      myUserRemoteIds = userRemoteIds;
      myGroupRemoteIds = groupRemoteIds;
      myLog = log;
    }

    @NotNull
    @Override
    public SyncState getState() {
      return myState;
    }

    @Override
    public void setState(@NotNull SyncState state) {
      myState = state;
    }

    @Override
    public synchronized void syncNow() {
      if (myState == SyncState.DISABLED || !mySynchronizers.containsValue(this)) {
        return;
      }
      try {
        apply(myFetcher.fetchData());
      } catch (Exception e) {
        myLog.warn("Synchronization of users and groups failed: " + e);
        myStatistics.addError(e.toString());
      }
      if (myState == SyncState.SCHEDULED) {
        myState = SyncState.IDLE;
      }
    }

    private void apply(@NotNull RemoteData data) {
      SynchronizerOptions options = myOptions;
      PropertyKey remoteIdKey = data.getRemoteIdProperty();
      int usersUpdated = 0;
      int groupsCreated = 0;

      // local users and groups by lower-case remote id
      Map<String, SUser> users = new HashMap<String, SUser>();
      for (SUser user : myUserModel.getAllUsers().getUsers()) {
        String remoteId = myUserRemoteIds.getRemoteId(user);
        if (remoteId != null) {
          users.put(remoteId.toLowerCase(), user);
        }
      }
      Map<String, SUserGroup> groups = new HashMap<String, SUserGroup>();
      for (SUserGroup group : myUserGroupManager.getUserGroups()) {
        String remoteId = myGroupRemoteIds.getRemoteId(group);
        if (remoteId != null) {
          groups.put(remoteId.toLowerCase(), group);
        }
      }

      if (options.isUserSyncEnabled()) {
        boolean createUsers = options.isCreateUsers() && (!options.isCreateUsersOnlyWhenGroupSync() || options.isGroupSyncEnabled());
        Set<String> remoteIds = new HashSet<String>();
        for (RemoteData.User remote : data.getUsers()) {
          String remoteId = remote.getRemoteId().toLowerCase();
          remoteIds.add(remoteId);
          SUser user = users.get(remoteId);
          boolean created = false;
          if (user == null) {
            // an unlinked local user with the same username is taken over
            user = myUserModel.findUserAccount(null, remote.getUsername());
            if (user != null && (user.getId() < 0 || myUserRemoteIds.getRemoteId(user) != null)) {
              user = null;
            }
            if (user == null && createUsers) {
              try {
                user = myUserModel.createUserAccount(null, remote.getUsername());
                created = true;
              } catch (DuplicateUserAccountException e) {
                myStatistics.addError(e.getMessage());
              }
            }
            if (user == null) {
              continue;
            }
            user.setUserProperty(remoteIdKey, remote.getRemoteId());
            users.put(remoteId, user);
          }
          String name = remote.getName() != null ? remote.getName() : user.getName();
          String email = remote.getEmail() != null ? remote.getEmail() : user.getEmail();
          if (created || !equal(name, user.getName()) || !equal(email, user.getEmail())) {
            user.updateUserAccount(user.getUsername(), name, email);
            usersUpdated += created ? 0 : 1;
          }
        }
        if (options.isDeleteUsers() && (!options.isDeleteUsersOnlyWhenGroupSync() || options.isGroupSyncEnabled())) {
          for (Map.Entry<String, SUser> entry : new ArrayList<Map.Entry<String, SUser>>(users.entrySet())) {
            if (!remoteIds.contains(entry.getKey())) {
              myUserModel.removeUserAccount(entry.getValue().getId());
              users.remove(entry.getKey());
            }
          }
        }
      }

      if (options.isGroupSyncEnabled()) {
        Set<String> remoteIds = new HashSet<String>();
        for (RemoteData.Group remote : data.getGroups()) {
          String remoteId = remote.getRemoteId().toLowerCase();
          remoteIds.add(remoteId);
          SUserGroup group = groups.get(remoteId);
          if (group == null && options.isCreateGroups()) {
            group = myUserGroupManager.createUserGroup(null, createGroupKey(remote.getName()), remote.getName(), remote.getDescription());
            group.setGroupProperty(remoteIdKey, remote.getRemoteId());
            groups.put(remoteId, group);
            groupsCreated++;
          } else if (group instanceof UserGroupImpl && options.isAllowToModifyTeamCityGroups()) {
            ((UserGroupImpl)group).setName(remote.getName());
            ((UserGroupImpl)group).setDescription(remote.getDescription());
          }
        }
        for (RemoteData.Group remote : data.getGroups()) {
          SUserGroup group = groups.get(remote.getRemoteId().toLowerCase());
          if (group != null) {
            applyMembers(remote, group, users, groups);
          }
        }
        if (options.isDeleteGroups()) {
          for (Map.Entry<String, SUserGroup> entry : groups.entrySet()) {
            if (!remoteIds.contains(entry.getKey())) {
              myUserGroupManager.deleteUserGroup(entry.getValue());
            }
          }
        }
      }
      myStatistics.syncFinished(usersUpdated, groupsCreated);
    }

    // members and subgroups without a remote id are never removed
    private void applyMembers(@NotNull RemoteData.Group remote, @NotNull SUserGroup group,
                              @NotNull Map<String, SUser> users, @NotNull Map<String, SUserGroup> groups) {
      Set<SUser> wantedUsers = new HashSet<SUser>();
      for (String remoteId : remote.getUserRemoteIds()) {
        SUser user = users.get(remoteId.toLowerCase());
        if (user != null) {
          wantedUsers.add(user);
        }
      }
      Set<SUserGroup> wantedSubgroups = new HashSet<SUserGroup>();
      for (String remoteId : remote.getSubgroupRemoteIds()) {
        SUserGroup subgroup = groups.get(remoteId.toLowerCase());
        if (subgroup != null) {
          wantedSubgroups.add(subgroup);
        }
      }
      List<SUser> directUsers = group.getDirectUsers();
      for (SUser user : wantedUsers) {
        if (myOptions.isAssignUsers() && !directUsers.contains(user)) {
          group.addUser(user);
        }
      }
      for (SUser user : directUsers) {
        if (myOptions.isDeassignUsers() && !wantedUsers.contains(user) && myUserRemoteIds.getRemoteId(user) != null) {
          group.removeUser(user);
        }
      }
      List<SUserGroup> directSubgroups = group.getDirectSubgroups();
      for (SUserGroup subgroup : wantedSubgroups) {
        if (myOptions.isAddSubgroups() && !directSubgroups.contains(subgroup)) {
          group.addSubgroup(subgroup);
        }
      }
      for (SUserGroup subgroup : directSubgroups) {
        if (myOptions.isRemoveSubgroups() && !wantedSubgroups.contains(subgroup) && myGroupRemoteIds.getRemoteId(subgroup) != null) {
          group.removeSubgroup(subgroup);
        }
      }
    }

    @NotNull
    private String createGroupKey(@NotNull String name) {
      String base = name.toUpperCase().replaceAll("[^A-Z0-9]+", "_");
      String key = base;
      for (int i = 1; myUserGroupManager.findUserGroupByKey(key) != null; i++) {
        key = base + "_" + i;
      }
      return key;
    }
  }

  private static boolean equal(@Nullable String s1, @Nullable String s2) {
    return s1 == null ? s2 == null : s1.equals(s2);
  }
}
