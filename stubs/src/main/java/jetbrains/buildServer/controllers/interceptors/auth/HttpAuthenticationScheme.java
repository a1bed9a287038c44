// Stand-in for the build server host API (not the real host): an auth module type that authenticates plain HTTP requests.
package jetbrains.buildServer.controllers.interceptors.auth;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.buildServer.serverSide.auth.AuthModuleType;
import org.jetbrains.annotations.NotNull;

public interface HttpAuthenticationScheme extends AuthModuleType {
  @NotNull
  HttpAuthenticationResult processAuthenticationRequest(@NotNull HttpServletRequest request,
                                                        @NotNull HttpServletResponse response,
                                                        @NotNull Map<String, String> properties) throws IOException;
}
