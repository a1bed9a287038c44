// Stand-in for the build server host API (not the real host): the page URL kept in the session until the user has logged in.
package jetbrains.buildServer.controllers.login;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RememberUrl {
  @NotNull private static final String URL_KEY = "URL_TO_REMEMBER";

  public static void remember(@NotNull HttpServletRequest request, @NotNull String url) {
    request.getSession().setAttribute(URL_KEY, url);
  }

  @Nullable
  public static String readAndForget(@NotNull HttpServletRequest request) {
    HttpSession session = request.getSession(false);
    if (session == null) {
      return null;
    }
    String url = (String)session.getAttribute(URL_KEY);
    session.removeAttribute(URL_KEY);
    return url;
  }
}
