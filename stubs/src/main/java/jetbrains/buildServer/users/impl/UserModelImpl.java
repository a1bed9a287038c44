// Stand-in for the build server host API (not the real host): the user accounts, kept in memory, with the built-in super user and guest.
package jetbrains.buildServer.users.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.groups.SUserGroup;
import jetbrains.buildServer.groups.UserGroupManager;
import jetbrains.buildServer.users.DuplicateUserAccountException;
import jetbrains.buildServer.users.PropertyKey;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.users.UserModel;
import jetbrains.buildServer.users.UserSet;
import jetbrains.buildServer.util.StringUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserModelImpl implements UserModel {
  @NotNull private final Map<Long, UserImpl> myUsers = new LinkedHashMap<Long, UserImpl>();
  @NotNull private final UserImpl mySuperUser = new UserImpl(this, -42, "super", true);
  @NotNull private final UserImpl myGuestUser = new UserImpl(this, -1000, "guest", false);
  @NotNull private final String mySuperUserToken = StringUtil.generateUniqueHash();
  @Nullable private volatile UserGroupManager myUserGroupManager;
  private long myNextId = 1;

  @Nullable
  @Override
  public synchronized UserImpl findUserAccount(@Nullable String realm, @NotNull String username) {
    if (mySuperUser.getUsername().equalsIgnoreCase(username)) {
      return mySuperUser;
    }
    for (UserImpl user : myUsers.values()) {
      if (user.getUsername().equalsIgnoreCase(username)) {
        return user;
      }
    }
    return null;
  }

  @NotNull
  @Override
  public synchronized UserSet<SUser> findUsersByPropertyValue(@NotNull PropertyKey key, @NotNull String value, boolean caseSensitive) {
    final List<SUser> result = new ArrayList<SUser>();
    for (UserImpl user : myUsers.values()) {
      String userValue = user.getPropertyValue(key);
      if (caseSensitive ? value.equals(userValue) : value.equalsIgnoreCase(userValue)) {
        result.add(user);
      }
    }
    return toUserSet(result);
  }

  @NotNull
  @Override
  public synchronized UserImpl createUserAccount(@Nullable String realm, @NotNull String username) throws DuplicateUserAccountException {
    checkUsernameFree(username, null);
    UserImpl user = new UserImpl(this, myNextId++, username, false);
    myUsers.put(user.getId(), user);
    return user;
  }

  synchronized void checkUsernameFree(@NotNull String username, @Nullable SUser owner) {
    SUser other = findUserAccount(null, username);
    if (other != null && other != owner) {
      throw new DuplicateUserAccountException("Username \"" + username + "\" is already in use");
    }
  }

  public synchronized void removeUserAccount(long id) {
    UserImpl user = myUsers.remove(id);
    UserGroupManager groups = myUserGroupManager;
    if (user != null && groups != null) {
      for (SUserGroup group : groups.getUserGroups()) {
        group.removeUser(user);
      }
    }
  }

  @Nullable
  @Override
  public synchronized SUser findUserById(long id) {
    return id == mySuperUser.getId() ? mySuperUser : id == myGuestUser.getId() ? myGuestUser : myUsers.get(id);
  }

  @NotNull
  @Override
  public synchronized UserSet<SUser> getAllUsers() {
    return toUserSet(new ArrayList<SUser>(myUsers.values()));
  }

  @NotNull
  private static UserSet<SUser> toUserSet(@NotNull final Collection<SUser> users) {
    return new UserSet<SUser>() {
      @NotNull
      @Override
      public Collection<SUser> getUsers() {
        return users;
      }
    };
  }

  @NotNull
  @Override
  public UserImpl getGuestUser() {
    return myGuestUser;
  }

  @NotNull
  public UserImpl getSuperUser() {
    return mySuperUser;
  }

  @NotNull
  public String getSuperUserToken() {
    return mySuperUserToken;
  }

  public void setUserGroupManager(@NotNull UserGroupManager userGroupManager) {
    myUserGroupManager = userGroupManager;
  }
}
