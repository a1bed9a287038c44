// Stand-in for the build server host API (not the real host): gives the URL a user is sent to on logout.
package jetbrains.buildServer.controllers.actions;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

public interface LogoutPageProvider {
  @NotNull
  String getLogoutUrl(@NotNull HttpServletRequest request);
}
