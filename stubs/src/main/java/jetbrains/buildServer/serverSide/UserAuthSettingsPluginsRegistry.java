// Stand-in for the build server host API (not the real host): the profile sections that auth modules add to user pages; group sections are dropped (no group pages here).
package jetbrains.buildServer.serverSide;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.buildServer.serverSide.auth.AuthModuleType;
import org.jetbrains.annotations.NotNull;

public class UserAuthSettingsPluginsRegistry {
  @NotNull private final Map<String, List<UserProfilePluginInfo>> myUserPlugins = new ConcurrentHashMap<String, List<UserProfilePluginInfo>>();

  public void registerUserAuthSettingsPlugin(@NotNull AuthModuleType type, @NotNull UserProfilePluginInfo info) {
    List<UserProfilePluginInfo> list = myUserPlugins.get(type.getName());
    if (list == null) {
      list = new CopyOnWriteArrayList<UserProfilePluginInfo>();
      myUserPlugins.put(type.getName(), list);
    }
    list.add(info);
  }

  public void registerUserGroupAuthSettingsPlugin(@NotNull AuthModuleType type, @NotNull UserGroupProfilePluginInfo info) {
  }

  @NotNull
  public List<UserProfilePluginInfo> getUserAuthSettingsPlugins(@NotNull String authModuleTypeName) {
    List<UserProfilePluginInfo> list = myUserPlugins.get(authModuleTypeName);
    return list == null ? new ArrayList<UserProfilePluginInfo>() : new ArrayList<UserProfilePluginInfo>(list);
  }
}
