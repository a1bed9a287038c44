// Stand-in for the build server host API (not the real host): a section of user properties that an auth module adds to the user profile.
package jetbrains.buildServer.serverSide;

import java.util.List;

import jetbrains.buildServer.users.PluginPropertyKey;
import jetbrains.buildServer.users.PropertyKey;
import org.jetbrains.annotations.NotNull;

public class UserProfilePluginInfo {
  @NotNull private final String myPluginType;
  @NotNull private final String myPluginName;
  @NotNull private final List<UserPropertyInfo> myProperties;

  public UserProfilePluginInfo(@NotNull String pluginType, @NotNull String pluginName, @NotNull String title,
                               @NotNull List<UserPropertyInfo> properties) {
    myPluginType = pluginType;
    myPluginName = pluginName;
    myProperties = properties;
  }

  @NotNull
  public List<UserPropertyInfo> getProperties() {
    return myProperties;
  }

  // where the user's value of the property is kept
  @NotNull
  public PropertyKey getPropertyKey(@NotNull UserPropertyInfo property) {
    return new PluginPropertyKey(myPluginType, myPluginName, property.getKey());
  }
}
