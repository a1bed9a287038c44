// Stand-in for the build server host API (not the real host): holds the version of the server.
package jetbrains.buildServer.version;

import org.jetbrains.annotations.NotNull;

public class ServerVersionHolder {
  @NotNull
  public static ServerVersionInfo getVersion() {
    return new ServerVersionInfo();
  }
}
