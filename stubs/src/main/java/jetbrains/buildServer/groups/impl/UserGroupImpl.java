// Stand-in for the build server host API (not the real host): a user group kept in memory.
package jetbrains.buildServer.groups.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.buildServer.groups.SUserGroup;
import jetbrains.buildServer.users.PropertyKey;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.users.User;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserGroupImpl implements SUserGroup {
  @NotNull private final UserGroupManagerImpl myManager;
  @NotNull private final String myKey;
  @NotNull private volatile String myName;
  @Nullable private volatile String myDescription;
  @NotNull private final List<SUser> myUsers = new CopyOnWriteArrayList<SUser>();
  @NotNull private final List<SUserGroup> mySubgroups = new CopyOnWriteArrayList<SUserGroup>();
  @NotNull private final Map<String, String> myProperties = new ConcurrentHashMap<String, String>();

  UserGroupImpl(@NotNull UserGroupManagerImpl manager, @NotNull String key, @NotNull String name, @Nullable String description) {
    myManager = manager;
    myKey = key;
    myName = name;
    myDescription = description;
  }

  @NotNull
  @Override
  public String getKey() {
    return myKey;
  }

  @NotNull
  @Override
  public String getName() {
    return myName;
  }

  public void setName(@NotNull String name) {
    myName = name;
  }

  @Nullable
  @Override
  public String getDescription() {
    return myDescription;
  }

  public void setDescription(@Nullable String description) {
    myDescription = description;
  }

  @Nullable
  @Override
  public String getPropertyValue(@NotNull PropertyKey key) {
    return myProperties.get(key.getKey());
  }

  @Override
  public void setGroupProperty(@NotNull PropertyKey key, @Nullable String value) {
    if (value == null) {
      myProperties.remove(key.getKey());
    } else {
      myProperties.put(key.getKey(), value);
    }
  }

  private boolean isRoot() {
    return this == myManager.getRootUserGroup();
  }

  @NotNull
  @Override
  public List<SUser> getDirectUsers() {
    return isRoot() ? new ArrayList<SUser>(myManager.getUserModel().getAllUsers().getUsers()) : new ArrayList<SUser>(myUsers);
  }

  @NotNull
  @Override
  public List<SUserGroup> getDirectSubgroups() {
    return new ArrayList<SUserGroup>(mySubgroups);
  }

  @NotNull
  @Override
  public Collection<SUser> getAllUsers() {
    Collection<SUser> result = new LinkedHashSet<SUser>(getDirectUsers());
    for (SUserGroup group : getAllSubgroups()) {
      result.addAll(group.getDirectUsers());
    }
    return result;
  }

  @NotNull
  private Collection<SUserGroup> getAllSubgroups() {
    Collection<SUserGroup> result = new LinkedHashSet<SUserGroup>();
    collectSubgroups(this, result);
    return result;
  }

  private static void collectSubgroups(@NotNull SUserGroup group, @NotNull Collection<SUserGroup> result) {
    for (SUserGroup subgroup : group.getDirectSubgroups()) {
      if (result.add(subgroup)) {
        collectSubgroups(subgroup, result);
      }
    }
  }

  @Override
  public void addUser(@NotNull User user) {
    if (!isRoot() && !myUsers.contains(user)) {
      myUsers.add((SUser)user);
    }
  }

  @Override
  public void removeUser(@NotNull User user) {
    myUsers.remove(user);
  }

  @Override
  public void addSubgroup(@NotNull SUserGroup group) {
    // Only a group added to itself is refused here, and silently; the server's user groups throw
    // CycleDetectedException for any loop, while this stub accepts a longer one such as A under B
    // under A.
    if (group != this && !mySubgroups.contains(group)) {
      mySubgroups.add(group);
    }
  }

  @Override
  public void removeSubgroup(@NotNull SUserGroup group) {
    mySubgroups.remove(group);
  }

  @Override
  public String toString() {
    return "group " + myKey;
  }
}
