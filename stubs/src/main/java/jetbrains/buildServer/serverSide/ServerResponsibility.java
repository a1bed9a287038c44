// Stand-in for the build server host API (not the real host): what this server node may do; the one node may manage the config.
package jetbrains.buildServer.serverSide;

public class ServerResponsibility {
  public boolean canManageServerConfig() {
    return true;
  }
}
