// Stand-in for the build server host API (not the real host): thrown when a username is already taken.
package jetbrains.buildServer.users;

import org.jetbrains.annotations.NotNull;

public class DuplicateUserAccountException extends RuntimeException {
  public DuplicateUserAccountException(@NotNull String message) {
    super(message);
  }
}
