// Stand-in for the build server host API (not the real host): brings users and groups in line with a remote source.
package jetbrains.buildServer.users.sync;

import org.jetbrains.annotations.NotNull;

public interface Synchronizer {
  @NotNull
  SyncState getState();

  void setState(@NotNull SyncState state);

  void syncNow();
}
