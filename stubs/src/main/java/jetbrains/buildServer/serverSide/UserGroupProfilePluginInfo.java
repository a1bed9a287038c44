// Stand-in for the build server host API (not the real host): a section of user group properties that an auth module adds to the user group profile.
package jetbrains.buildServer.serverSide;

import java.util.List;

import jetbrains.buildServer.users.PluginPropertyKey;
import jetbrains.buildServer.users.PropertyKey;
import org.jetbrains.annotations.NotNull;

public class UserGroupProfilePluginInfo {
  @NotNull private final String myPluginType;
  @NotNull private final String myPluginName;
  @NotNull private final List<UserGroupPropertyInfo> myProperties;

  public UserGroupProfilePluginInfo(@NotNull String pluginType, @NotNull String pluginName, @NotNull String title,
                                    @NotNull List<UserGroupPropertyInfo> properties) {
    myPluginType = pluginType;
    myPluginName = pluginName;
    myProperties = properties;
  }

  @NotNull
  public List<UserGroupPropertyInfo> getProperties() {
    return myProperties;
  }

  // where the group's value of the property is kept
  @NotNull
  public PropertyKey getPropertyKey(@NotNull UserGroupPropertyInfo property) {
    return new PluginPropertyKey(myPluginType, myPluginName, property.getKey());
  }
}
