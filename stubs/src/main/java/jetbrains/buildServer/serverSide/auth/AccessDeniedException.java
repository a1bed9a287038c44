// Stand-in for the build server host API (not the real host): thrown when the user lacks a permission.
package jetbrains.buildServer.serverSide.auth;

import org.jetbrains.annotations.NotNull;

public class AccessDeniedException extends RuntimeException {
  @NotNull private final AuthorityHolder myAuthorityHolder;

  public AccessDeniedException(@NotNull AuthorityHolder authorityHolder, @NotNull String message) {
    super(message);
    myAuthorityHolder = authorityHolder;
  }

  @NotNull
  public AuthorityHolder getAuthorityHolder() {
    return myAuthorityHolder;
  }
}
