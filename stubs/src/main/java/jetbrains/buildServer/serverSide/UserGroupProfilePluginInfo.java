// Stand-in for the build server host API (not the real host): a section of user group properties that an auth module adds to the user group profile.
package jetbrains.buildServer.serverSide;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class UserGroupProfilePluginInfo {
  public UserGroupProfilePluginInfo(@NotNull String pluginType, @NotNull String pluginName, @NotNull String title,
                                    @NotNull List<UserGroupPropertyInfo> properties) {
  }
}
