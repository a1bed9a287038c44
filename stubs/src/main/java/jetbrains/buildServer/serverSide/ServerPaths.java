// Stand-in for the build server host API (not the real host): the data and config directories of the server.
package jetbrains.buildServer.serverSide;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class ServerPaths {
  @NotNull private final File myDataDirectory;

  public ServerPaths(@NotNull String dataDirectory) {
    myDataDirectory = new File(dataDirectory).getAbsoluteFile();
    TeamCityProperties.setConfigDir(new File(getConfigDir()));
  }

  @NotNull
  public String getConfigDir() {
    return new File(myDataDirectory, "config").getPath();
  }
}
