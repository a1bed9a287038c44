// Stand-in for the build server host API (not the real host): told when the login configuration changes.
package jetbrains.buildServer.serverSide.impl.auth;

public interface LoginConfigurationListener {
  void loginConfigurationChanged();
}
