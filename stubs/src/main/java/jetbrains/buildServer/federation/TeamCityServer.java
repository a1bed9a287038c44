// Stand-in for the build server host API (not the real host): another server of the federation.
package jetbrains.buildServer.federation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TeamCityServer {
  @NotNull private final String myUrl;

  public TeamCityServer(@NotNull String url) {
    myUrl = url;
  }

  @NotNull
  public String getUrl() {
    return myUrl;
  }

  public void setName(@Nullable String name) {
  }
}
