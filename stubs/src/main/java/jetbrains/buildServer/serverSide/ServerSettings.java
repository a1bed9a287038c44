// Stand-in for the build server host API (not the real host): the server settings.
package jetbrains.buildServer.serverSide;

import org.jetbrains.annotations.NotNull;

public class ServerSettings {
  @NotNull private volatile String myRootUrl;

  public ServerSettings(@NotNull String rootUrl) {
    myRootUrl = rootUrl;
  }

  @NotNull
  public String getRootUrl() {
    return myRootUrl;
  }

  public void setRootUrl(@NotNull String rootUrl) {
    myRootUrl = rootUrl;
  }
}
