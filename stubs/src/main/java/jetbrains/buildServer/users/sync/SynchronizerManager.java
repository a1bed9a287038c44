// Stand-in for the build server host API (not the real host): registers the synchronizers of users and groups.
package jetbrains.buildServer.users.sync;

import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.NotNull;

public interface SynchronizerManager {
  @NotNull
  Synchronizer createOrUpdateSynchronizer(@NotNull SynchronizerInfo info,
                                          @NotNull RemoteDataFetcher fetcher,
                                          @NotNull SynchronizerOptions options,
                                          @NotNull SynchronizerStatistics statistics,
                                          @NotNull UserRemoteIdProvider userRemoteIds,
                                          @NotNull UserGroupRemoteIdProvider groupRemoteIds,
                                          @NotNull Logger log);

  void removeSynchronizer(@NotNull Synchronizer synchronizer);
}
