// Stand-in for the build server host API (not the real host): content a plugin adds to a page place.
package jetbrains.buildServer.web.openapi;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

public interface PageExtension {
  @NotNull
  String getIncludeUrl();

  boolean isAvailable(@NotNull HttpServletRequest request);

  void fillModel(@NotNull Map<String, Object> model, @NotNull HttpServletRequest request);
}
