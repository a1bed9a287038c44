// Stand-in for the build server host API (not the real host): checks a value entered for a user group property.
package jetbrains.buildServer.serverSide;

import jetbrains.buildServer.groups.SUserGroup;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UserGroupPropertyValidator {
  // the error, or null when the value is fine
  @Nullable
  String validate(@NotNull String value, @NotNull SUserGroup group);
}
