// Stand-in for the build server host API (not the real host): the key of a user or group property.
package jetbrains.buildServer.users;

import org.jetbrains.annotations.NotNull;

public interface PropertyKey {
  @NotNull
  String getKey();
}
