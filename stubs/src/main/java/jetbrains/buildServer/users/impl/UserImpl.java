// Stand-in for the build server host API (not the real host): a user account kept in memory, with a password and permissions.
package jetbrains.buildServer.users.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.serverSide.impl.auth.BaseAuthorityHolder;
import jetbrains.buildServer.users.PropertyKey;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.users.User;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserImpl extends BaseAuthorityHolder implements SUser {
  @NotNull private final UserModelImpl myModel;
  private final long myId;
  private final boolean mySuperUser;
  @NotNull private volatile String myUsername;
  @Nullable private volatile String myName;
  @Nullable private volatile String myEmail;
  @Nullable private volatile String myPassword;
  @Nullable private volatile Date myLastLoginTimestamp;
  @NotNull private final Map<String, String> myProperties = new ConcurrentHashMap<String, String>();
  @NotNull private volatile Set<Permission> myGlobalPermissions = EnumSet.noneOf(Permission.class);
  @NotNull private final Map<String, Set<Permission>> myProjectPermissions = new ConcurrentHashMap<String, Set<Permission>>();

  UserImpl(@NotNull UserModelImpl model, long id, @NotNull String username, boolean superUser) {
    myModel = model;
    myId = id;
    myUsername = username;
    mySuperUser = superUser;
  }

  @Override
  public long getId() {
    return myId;
  }

  @NotNull
  @Override
  public String getUsername() {
    return myUsername;
  }

  @Nullable
  @Override
  public String getName() {
    return myName;
  }

  @Nullable
  @Override
  public String getEmail() {
    return myEmail;
  }

  @NotNull
  @Override
  public String getDescriptiveName() {
    return myName == null || myName.isEmpty() ? myUsername : myName;
  }

  @Override
  public void updateUserAccount(@NotNull String username, @Nullable String name, @Nullable String email) {
    myModel.checkUsernameFree(username, this);
    myUsername = username;
    myName = name;
    myEmail = email;
  }

  @Nullable
  public String getPassword() {
    return myPassword;
  }

  public void setPassword(@Nullable String password) {
    myPassword = password;
  }

  @Nullable
  @Override
  public Date getLastLoginTimestamp() {
    return myLastLoginTimestamp;
  }

  public void setLastLoginTimestamp(@Nullable Date timestamp) {
    myLastLoginTimestamp = timestamp;
  }

  @Nullable
  @Override
  public String getPropertyValue(@NotNull PropertyKey key) {
    return myProperties.get(key.getKey());
  }

  @Override
  public void setUserProperty(@NotNull PropertyKey key, @NotNull String value) {
    myProperties.put(key.getKey(), value);
  }

  @Override
  public void deleteUserProperty(@NotNull PropertyKey key) {
    myProperties.remove(key.getKey());
  }

  @Override
  public void setUserProperties(@NotNull Map<PropertyKey, String> properties) {
    for (Map.Entry<PropertyKey, String> entry : properties.entrySet()) {
      if (entry.getValue() == null) {
        deleteUserProperty(entry.getKey());
      } else {
        setUserProperty(entry.getKey(), entry.getValue());
      }
    }
  }

  @NotNull
  @Override
  public String describe(boolean verbose) {
    return "\"" + myUsername + "\"" + (verbose && myName != null ? " (" + myName + ")" : "") + " {id=" + myId + "}";
  }

  public void setGlobalPermissions(@NotNull Permission... permissions) {
    myGlobalPermissions = toSet(permissions);
  }

  public void setProjectPermissions(@NotNull String projectId, @NotNull Permission... permissions) {
    myProjectPermissions.put(projectId, toSet(permissions));
  }

  @NotNull
  private static Set<Permission> toSet(@NotNull Permission[] permissions) {
    Set<Permission> result = EnumSet.noneOf(Permission.class);
    result.addAll(Arrays.asList(permissions));
    return result;
  }

  @NotNull
  @Override
  protected Set<Permission> getPermissions(@Nullable String projectId) {
    if (mySuperUser) {
      return EnumSet.allOf(Permission.class);
    }
    Set<Permission> result = EnumSet.noneOf(Permission.class);
    result.addAll(myGlobalPermissions);
    // Only grants stored under exactly this project id are added to the global ones, so a grant on
    // a parent project does not reach its subprojects in this stub, unlike the TeamCity server,
    // where roles given in a project apply to its subprojects as well.
    Set<Permission> projectPermissions = projectId == null ? null : myProjectPermissions.get(projectId);
    if (projectPermissions != null) {
      result.addAll(projectPermissions);
    }
    return result;
  }

  @NotNull
  @Override
  protected Collection<String> getProjectIds() {
    return Collections.unmodifiableSet(myProjectPermissions.keySet());
  }

  @Nullable
  @Override
  public User getAssociatedUser() {
    return this;
  }

  @Override
  public String toString() {
    return describe(false);
  }
}
