// Stand-in for the build server host API (not the real host): the outcome of an HTTP authentication scheme.
package jetbrains.buildServer.controllers.interceptors.auth;

import jetbrains.buildServer.serverSide.auth.ServerPrincipal;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpAuthenticationResult {
  public enum Type {AUTHENTICATED, UNAUTHENTICATED, NOT_APPLICABLE}

  @NotNull private final Type myType;
  @Nullable private final ServerPrincipal myPrincipal;

  private HttpAuthenticationResult(@NotNull Type type, @Nullable ServerPrincipal principal) {
    myType = type;
    myPrincipal = principal;
  }

  @NotNull
  public static HttpAuthenticationResult authenticated(@NotNull ServerPrincipal principal, boolean rememberMe) {
    // This stub drops rememberMe, which the host's result keeps.
    return new HttpAuthenticationResult(Type.AUTHENTICATED, principal);
  }

  @NotNull
  public static HttpAuthenticationResult notApplicable() {
    return new HttpAuthenticationResult(Type.NOT_APPLICABLE, null);
  }

  @NotNull
  public static HttpAuthenticationResult unauthenticated() {
    return new HttpAuthenticationResult(Type.UNAUTHENTICATED, null);
  }

  @NotNull
  public Type getType() {
    return myType;
  }

  @Nullable
  public ServerPrincipal getPrincipal() {
    return myPrincipal;
  }
}
