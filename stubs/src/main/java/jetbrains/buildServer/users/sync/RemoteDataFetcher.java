// Stand-in for the build server host API (not the real host): fetches the users and groups of the remote source.
package jetbrains.buildServer.users.sync;

import org.jetbrains.annotations.NotNull;

public interface RemoteDataFetcher {
  @NotNull
  RemoteData fetchData() throws Exception;
}
