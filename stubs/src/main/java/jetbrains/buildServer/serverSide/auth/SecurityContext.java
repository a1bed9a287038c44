// Stand-in for the build server host API (not the real host): who the current request or task runs as.
package jetbrains.buildServer.serverSide.auth;

import org.jetbrains.annotations.NotNull;

public interface SecurityContext {
  @NotNull
  AuthorityHolder getAuthorityHolder();
}
