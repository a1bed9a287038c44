// Stand-in for the build server host API (not the real host): the security context as the server itself sees it.
package jetbrains.buildServer.serverSide;

import jetbrains.buildServer.serverSide.auth.SecurityContext;

public interface SecurityContextEx extends SecurityContext {
}
