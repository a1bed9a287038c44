// Stand-in for the build server host API (not the real host): something that holds properties.
package jetbrains.buildServer.users;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PropertyHolder {
  @Nullable
  String getPropertyValue(@NotNull PropertyKey key);
}
