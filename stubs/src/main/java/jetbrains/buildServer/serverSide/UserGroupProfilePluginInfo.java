// Stand-in for the build server host API (not the real host): a section of user group properties that an auth module adds to the user group profile.
package jetbrains.buildServer.serverSide;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class UserGroupProfilePluginInfo {
  @NotNull private final String myPluginType;
  @NotNull private final String myPluginName;
  @NotNull private final String myTitle;
  @NotNull private final List<UserGroupPropertyInfo> myProperties;

  public UserGroupProfilePluginInfo(@NotNull String pluginType, @NotNull String pluginName, @NotNull String title,
                                    @NotNull List<UserGroupPropertyInfo> properties) {
    myPluginType = pluginType;
    myPluginName = pluginName;
    myTitle = title;
    myProperties = properties;
  }

  @NotNull
  public String getPluginType() {
    return myPluginType;
  }

  @NotNull
  public String getPluginName() {
    return myPluginName;
  }

  @NotNull
  public String getTitle() {
    return myTitle;
  }

  @NotNull
  public List<UserGroupPropertyInfo> getProperties() {
    return myProperties;
  }
}
