// Stand-in for the build server host API (not the real host): logs in a principal that no host user stands behind.
package jetbrains.buildServer.controllers.interceptors.auth;

import jetbrains.buildServer.serverSide.auth.ServerPrincipal;
import org.jetbrains.annotations.NotNull;

public interface HttpLoginSupport {
  boolean login(@NotNull ServerPrincipal serverPrincipal);
}
