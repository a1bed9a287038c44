// Stand-in for the build server host API (not the real host): checks that no other user holds the same property value.
package jetbrains.buildServer.serverSide.impl.auth;

import jetbrains.buildServer.serverSide.SecurityContextEx;
import jetbrains.buildServer.serverSide.UserPropertyValidator;
import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.users.PropertyKey;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.users.UserModel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserPropertyUniquenessValidator implements UserPropertyValidator {
  @NotNull private final UserModel myUserModel;
  @NotNull private final SecurityContextEx mySecurityContext;
  @NotNull private final PropertyKey myKey;
  @NotNull private final String myName;
  @Nullable private final Permission myEditPermission;
  @Nullable private final String myErrorMessage;

  // editPermission: needed globally to set the value, if given; errorMessage: replaces the built-in duplicate message, if given
  public UserPropertyUniquenessValidator(@NotNull UserModel userModel, @NotNull SecurityContextEx securityContext,
                                         @NotNull PropertyKey key, @NotNull String name,
                                         @Nullable Permission editPermission, @Nullable String errorMessage) {
    myUserModel = userModel;
    mySecurityContext = securityContext;
    myKey = key;
    myName = name;
    myEditPermission = editPermission;
    myErrorMessage = errorMessage;
  }

  @Nullable
  @Override
  public String validate(@NotNull String value, @NotNull SUser user) {
    if (myEditPermission != null && !mySecurityContext.getAuthorityHolder().isPermissionGrantedGlobally(myEditPermission)) {
      return "You do not have permissions to change " + myName;
    }
    for (SUser other : myUserModel.findUsersByPropertyValue(myKey, value, false).getUsers()) {
      if (other.getId() != user.getId()) {
        return myErrorMessage != null ? myErrorMessage : myName + " \"" + value + "\" is already used by user " + other.getUsername();
      }
    }
    return null;
  }
}
