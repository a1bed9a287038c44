// Stand-in for the build server host API (not the real host): the user groups, kept in memory, with the root "All Users" group.
package jetbrains.buildServer.groups.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.buildServer.groups.SUserGroup;
import jetbrains.buildServer.groups.UserGroupManager;
import jetbrains.buildServer.users.PropertyKey;
import jetbrains.buildServer.users.impl.UserModelImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserGroupManagerImpl implements UserGroupManager {
  @NotNull private final UserModelImpl myUserModel;
  @NotNull private final Map<String, SUserGroup> myGroups = new LinkedHashMap<String, SUserGroup>();
  @NotNull private final UserGroupImpl myRoot;

  public UserGroupManagerImpl(@NotNull UserModelImpl userModel) {
    myUserModel = userModel;
    userModel.setUserGroupManager(this);
    myRoot = new UserGroupImpl(this, ALL_USERS_GROUP_KEY, "All Users", "Contains all users");
    myGroups.put(ALL_USERS_GROUP_KEY, myRoot);
  }

  @NotNull
  UserModelImpl getUserModel() {
    return myUserModel;
  }

  @Nullable
  @Override
  public synchronized SUserGroup findUserGroupByKey(@NotNull String key) {
    return myGroups.get(key);
  }

  @NotNull
  @Override
  public synchronized Collection<SUserGroup> getUserGroups() {
    return new ArrayList<SUserGroup>(myGroups.values());
  }

  @NotNull
  @Override
  public synchronized SUserGroup createUserGroup(@Nullable SUserGroup parent, @NotNull String key, @NotNull String name, @Nullable String description) {
    // A taken key gives IllegalArgumentException here, where the server's user group manager
    // throws DuplicateKeyException; a taken name is not checked here at all, though the server
    // refuses it with DuplicateNameException.
    if (myGroups.containsKey(key)) {
      throw new IllegalArgumentException("User group with key " + key + " already exists");
    }
    UserGroupImpl group = new UserGroupImpl(this, key, name, description);
    myGroups.put(key, group);
    (parent == null ? myRoot : parent).addSubgroup(group);
    return group;
  }

  public synchronized void deleteUserGroup(@NotNull SUserGroup group) {
    if (group == myRoot) {
      throw new IllegalArgumentException("The root user group cannot be deleted");
    }
    myGroups.remove(group.getKey());
    for (SUserGroup other : myGroups.values()) {
      other.removeSubgroup(group);
    }
  }

  @NotNull
  @Override
  public synchronized Collection<SUserGroup> findUserGroupsByPropertyValue(@NotNull PropertyKey key, @NotNull String value, boolean caseSensitive) {
    Collection<SUserGroup> result = new ArrayList<SUserGroup>();
    for (SUserGroup group : myGroups.values()) {
      String groupValue = group.getPropertyValue(key);
      if (caseSensitive ? value.equals(groupValue) : value.equalsIgnoreCase(groupValue)) {
        result.add(group);
      }
    }
    return result;
  }

  @NotNull
  public SUserGroup getRootUserGroup() {
    return myRoot;
  }
}
