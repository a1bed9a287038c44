// Stand-in for the build server host API (not the real host): a section of user properties that an auth module adds to the user profile.
package jetbrains.buildServer.serverSide;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class UserProfilePluginInfo {
  @NotNull private final List<UserPropertyInfo> myProperties;

  public UserProfilePluginInfo(@NotNull String pluginType, @NotNull String pluginName, @NotNull String title,
                               @NotNull List<UserPropertyInfo> properties) {
    myProperties = properties;
  }

  @NotNull
  public List<UserPropertyInfo> getProperties() {
    return myProperties;
  }
}
