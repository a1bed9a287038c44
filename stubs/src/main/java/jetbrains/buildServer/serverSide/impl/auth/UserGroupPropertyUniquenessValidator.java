// Stand-in for the build server host API (not the real host): checks that no other user group holds the same property value.
package jetbrains.buildServer.serverSide.impl.auth;

import jetbrains.buildServer.groups.SUserGroup;
import jetbrains.buildServer.groups.UserGroupManager;
import jetbrains.buildServer.serverSide.SecurityContextEx;
import jetbrains.buildServer.serverSide.UserGroupPropertyValidator;
import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.users.PropertyKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserGroupPropertyUniquenessValidator implements UserGroupPropertyValidator {
  @NotNull private final UserGroupManager myUserGroupManager;
  @NotNull private final SecurityContextEx mySecurityContext;
  @NotNull private final PropertyKey myKey;
  @NotNull private final String myName;
  @Nullable private final Permission myEditPermission;
  @Nullable private final String myErrorMessage;

  // editPermission: needed globally to set the value, if given; errorMessage: replaces the built-in duplicate message, if given
  public UserGroupPropertyUniquenessValidator(@NotNull UserGroupManager userGroupManager, @NotNull SecurityContextEx securityContext,
                                              @NotNull PropertyKey key, @NotNull String name,
                                              @Nullable Permission editPermission, @Nullable String errorMessage) {
    myUserGroupManager = userGroupManager;
    mySecurityContext = securityContext;
    myKey = key;
    myName = name;
    myEditPermission = editPermission;
    myErrorMessage = errorMessage;
  }

  @Nullable
  @Override
  public String validate(@NotNull String value, @NotNull SUserGroup group) {
    if (myEditPermission != null && !mySecurityContext.getAuthorityHolder().isPermissionGrantedGlobally(myEditPermission)) {
      return "You do not have permissions to change " + myName;
    }
    for (SUserGroup other : myUserGroupManager.findUserGroupsByPropertyValue(myKey, value, false)) {
      if (!other.getKey().equals(group.getKey())) {
        return myErrorMessage != null ? myErrorMessage : myName + " \"" + value + "\" is already used by group " + other.getKey();
      }
    }
    return null;
  }
}
