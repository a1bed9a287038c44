// Stand-in for the build server host API (not the real host): provides the servers of the federation.
package jetbrains.buildServer.federation;

import org.jetbrains.annotations.NotNull;

public interface TeamCityServersProvider {
  @NotNull
  Iterable<TeamCityServer> getServers();
}
