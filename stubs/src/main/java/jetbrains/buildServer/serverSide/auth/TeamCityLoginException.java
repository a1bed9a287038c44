// Stand-in for the build server host API (not the real host): a login that failed.
package jetbrains.buildServer.serverSide.auth;

import javax.security.auth.login.LoginException;

import org.jetbrains.annotations.Nullable;

public class TeamCityLoginException extends LoginException {
  public TeamCityLoginException(@Nullable String message) {
    super(message);
  }

  public TeamCityLoginException(@Nullable Throwable cause) {
    this(null, cause == null ? null : cause.toString(), cause);
  }

  public TeamCityLoginException(@Nullable String username, @Nullable String message, @Nullable Throwable cause) {
    super(message);
    initCause(cause);
  }
}
