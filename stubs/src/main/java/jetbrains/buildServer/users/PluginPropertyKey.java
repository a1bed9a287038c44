// Stand-in for the build server host API (not the real host): a property key owned by a plugin.
package jetbrains.buildServer.users;

import org.jetbrains.annotations.NotNull;

public class PluginPropertyKey extends SimplePropertyKey {
  public PluginPropertyKey(@NotNull String pluginType, @NotNull String pluginName, @NotNull String key) {
    super(pluginType + ":" + pluginName + ":" + key);
  }
}
