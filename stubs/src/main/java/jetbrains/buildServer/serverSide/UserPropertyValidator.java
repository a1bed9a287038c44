// Stand-in for the build server host API (not the real host): checks a value entered for a user property.
package jetbrains.buildServer.serverSide;

import jetbrains.buildServer.users.SUser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UserPropertyValidator {
  // the error, or null when the value is fine
  @Nullable
  String validate(@NotNull String value, @NotNull SUser user);
}
