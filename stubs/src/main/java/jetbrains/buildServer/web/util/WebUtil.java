// Stand-in for the build server host API (not the real host): request and URL helpers.
package jetbrains.buildServer.web.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

public class WebUtil {
  // scheme, host, port (unless the default one) and context path, as the request reached the server
  @NotNull
  public static String getRootUrl(@NotNull HttpServletRequest request) {
    String scheme = request.getScheme();
    int port = request.getServerPort();
    boolean defaultPort = port == 80 && "http".equals(scheme) || port == 443 && "https".equals(scheme);
    return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port) + request.getContextPath();
  }

  @NotNull
  public static String getPathWithoutContext(@NotNull HttpServletRequest request) {
    return request.getRequestURI().substring(request.getContextPath().length());
  }

  // the path of a URL on this server, without the context path and the query
  @NotNull
  public static String getPathWithoutContext(@NotNull HttpServletRequest request, @NotNull String url) {
    String path = URI.create(url).getRawPath();
    if (path == null) {
      return "";
    }
    String contextPath = request.getContextPath();
    return path.startsWith(contextPath) ? path.substring(contextPath.length()) : path;
  }

  @NotNull
  public static String getRequestDump(@NotNull HttpServletRequest request) {
    return request.getMethod() + " " + request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
  }

  @NotNull
  public static String encode(@NotNull String text) {
    try {
      return URLEncoder.encode(text, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
