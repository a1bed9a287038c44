// Stand-in for the build server host API (not the real host): registers web controllers under paths.
package jetbrains.buildServer.web.openapi;

import org.jetbrains.annotations.NotNull;
import org.springframework.web.servlet.mvc.Controller;

public interface WebControllerManager {
  void registerController(@NotNull String path, @NotNull Controller controller);
}
