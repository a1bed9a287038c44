// Stand-in for the build server host API (not the real host): the controllers by path; a path ending in "/**" also covers everything below it.
package jetbrains.buildServer.web.openapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.servlet.mvc.Controller;

public class WebControllerManagerImpl implements WebControllerManager {
  @NotNull private final Map<String, Controller> myControllers = new ConcurrentHashMap<String, Controller>();

  @Override
  public void registerController(@NotNull String path, @NotNull Controller controller) {
    myControllers.put(path, controller);
  }

  // the controller for a path without the context path: an exact path first, then a "/**" pattern
  @Nullable
  public Controller findController(@NotNull String path) {
    Controller controller = myControllers.get(path);
    if (controller != null) {
      return controller;
    }
    for (Map.Entry<String, Controller> entry : myControllers.entrySet()) {
      if (matches(entry.getKey(), path)) {
        return entry.getValue();
      }
    }
    return null;
  }

  public static boolean matches(@NotNull String pattern, @NotNull String path) {
    if (!pattern.endsWith("/**")) {
      return pattern.equals(path);
    }
    String prefix = pattern.substring(0, pattern.length() - 3);
    return path.equals(prefix) || path.startsWith(prefix + "/");
  }
}
