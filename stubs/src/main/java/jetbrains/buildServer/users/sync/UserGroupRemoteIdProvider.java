// Stand-in for the build server host API (not the real host): tells the remote id of a local user group.
package jetbrains.buildServer.users.sync;

import jetbrains.buildServer.groups.UserGroup;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UserGroupRemoteIdProvider {
  @Nullable
  String getRemoteId(@NotNull UserGroup group);
}
