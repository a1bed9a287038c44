// Stand-in for the build server host API (not the real host): another server of the federation.
package jetbrains.buildServer.federation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TeamCityServer {
  @NotNull private final String myUrl;
  @Nullable private String myName;

  public TeamCityServer(@NotNull String url) {
    myUrl = url;
  }

  @NotNull
  public String getUrl() {
    return myUrl;
  }

  @Nullable
  public String getName() {
    return myName;
  }

  public void setName(@Nullable String name) {
    myName = name;
  }
}
