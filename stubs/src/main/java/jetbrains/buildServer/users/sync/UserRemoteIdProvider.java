// Stand-in for the build server host API (not the real host): tells the remote id of a local user.
package jetbrains.buildServer.users.sync;

import jetbrains.buildServer.users.User;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UserRemoteIdProvider {
  @Nullable
  String getRemoteId(@NotNull User user);
}
