// Stand-in for the build server host API (not the real host): a uniqueness check for a user group property; the host stand-in has no group pages, so it never runs.
package jetbrains.buildServer.serverSide.impl.auth;

import jetbrains.buildServer.groups.UserGroupManager;
import jetbrains.buildServer.serverSide.SecurityContextEx;
import jetbrains.buildServer.serverSide.UserGroupPropertyValidator;
import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.users.PropertyKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserGroupPropertyUniquenessValidator implements UserGroupPropertyValidator {
  public UserGroupPropertyUniquenessValidator(@NotNull UserGroupManager userGroupManager, @NotNull SecurityContextEx securityContext,
                                              @NotNull PropertyKey key, @NotNull String name,
                                              @Nullable Permission editPermission, @Nullable String errorMessage) {
  }
}
