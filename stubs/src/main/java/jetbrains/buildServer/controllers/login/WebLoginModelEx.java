// Stand-in for the build server host API (not the real host): the host's web login model.
package jetbrains.buildServer.controllers.login;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

public class WebLoginModelEx {
  @NotNull
  public String getDefaultLogoutPageUrl(@NotNull HttpServletRequest request) {
    return request.getContextPath() + "/login.html";
  }
}
