// Stand-in for the build server host API (not the real host): where the plugin's web resources are served.
package jetbrains.buildServer.web.openapi;

import org.jetbrains.annotations.NotNull;

public class PluginDescriptor {
  @NotNull
  public String getPluginResourcesPath() {
    return "/plugins/hub/";
  }

  @NotNull
  public String getPluginResourcesPath(@NotNull String relativePath) {
    return getPluginResourcesPath() + relativePath;
  }
}
