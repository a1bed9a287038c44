// Stand-in for the build server host API (not the real host): the start page.
package jetbrains.buildServer.controllers.overview;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

public class OverviewController {
  @NotNull
  public static String getOverviewPageUrl(@NotNull HttpServletRequest request) {
    return request.getContextPath() + "/overview.html";
  }
}
