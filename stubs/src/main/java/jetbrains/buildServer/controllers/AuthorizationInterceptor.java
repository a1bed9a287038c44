// Stand-in for the build server host API (not the real host): the web request authorization service.
package jetbrains.buildServer.controllers;

import org.jetbrains.annotations.NotNull;

public interface AuthorizationInterceptor {
  void addPathBasedPermissionsChecker(@NotNull String path, @NotNull RequestPermissionsChecker checker);
}
