// Stand-in for the build server host API (not the real host): permission checks.
package jetbrains.buildServer.serverSide.impl.auth;

import jetbrains.buildServer.serverSide.auth.AccessDeniedException;
import jetbrains.buildServer.serverSide.auth.AuthorityHolder;
import jetbrains.buildServer.serverSide.auth.Permission;
import org.jetbrains.annotations.NotNull;

public class ServerAuthUtil {
  public static void checkHasGlobalPermission(@NotNull AuthorityHolder holder, @NotNull Permission permission) throws AccessDeniedException {
    if (!holder.isPermissionGrantedGlobally(permission)) {
      throw new AccessDeniedException(holder, "You do not have the \"" + permission + "\" permission");
    }
  }
}
