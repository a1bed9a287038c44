// Stand-in for the build server host API (not the real host): thrown when the user lacks a permission.
package jetbrains.buildServer.serverSide.auth;

import org.jetbrains.annotations.NotNull;

public class AccessDeniedException extends RuntimeException {
  public AccessDeniedException(@NotNull AuthorityHolder authorityHolder, @NotNull String message) {
    super(message);
  }
}
