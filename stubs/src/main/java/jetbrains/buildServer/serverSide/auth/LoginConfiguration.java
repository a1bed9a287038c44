// Stand-in for the build server host API (not the real host): the configured auth modules of the server.
package jetbrains.buildServer.serverSide.auth;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface LoginConfiguration {
  boolean isAuthModuleConfigured(@NotNull Class<? extends AuthModuleType> typeClass);

  @NotNull
  Collection<AuthModule<LoginModuleDescriptor>> getConfiguredLoginModules();

  @NotNull
  <T extends AuthModuleType> Collection<AuthModule<T>> getConfiguredAuthModules(@NotNull Class<T> typeClass);

  void registerAuthModuleType(@NotNull AuthModuleType type);

  boolean isGuestLoginAllowed();
}
