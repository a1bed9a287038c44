// Stand-in for the build server host API (not the real host): an auth module type that logs in through a JAAS login module.
package jetbrains.buildServer.serverSide.auth;

import java.util.Map;

import javax.security.auth.spi.LoginModule;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LoginModuleDescriptor extends AuthModuleType {
  @NotNull
  Class<? extends LoginModule> getLoginModuleClass();

  @Nullable
  Map<String, ?> getJAASOptions(@NotNull Map<String, String> properties);
}
