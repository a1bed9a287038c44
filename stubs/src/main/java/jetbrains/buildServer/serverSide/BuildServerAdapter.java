// Stand-in for the build server host API (not the real host): a listener of server events that ignores every event it does not override.
package jetbrains.buildServer.serverSide;

public class BuildServerAdapter {
  public void serverStartup() {
  }

  public void serverShutdown() {
  }
}
