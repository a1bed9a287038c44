// Stand-in for the build server host API (not the real host): the login configuration as the server itself sees it.
package jetbrains.buildServer.serverSide.impl.auth;

import jetbrains.buildServer.serverSide.auth.LoginConfiguration;
import org.jetbrains.annotations.NotNull;

public interface LoginConfigurationEx extends LoginConfiguration {
  void addListener(@NotNull LoginConfigurationListener listener);
}
