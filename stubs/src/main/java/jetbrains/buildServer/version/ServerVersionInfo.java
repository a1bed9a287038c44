// Stand-in for the build server host API (not the real host): the version of the server.
package jetbrains.buildServer.version;

import org.jetbrains.annotations.NotNull;

public class ServerVersionInfo {
  @NotNull
  public String getDisplayVersion() {
    return "1.0";
  }

  @NotNull
  public String getBuildNumber() {
    return "100";
  }
}
