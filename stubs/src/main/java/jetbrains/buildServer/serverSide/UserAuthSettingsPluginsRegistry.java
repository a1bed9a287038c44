// Stand-in for the build server host API (not the real host): the profile sections that auth modules add to user and user group pages.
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
  @NotNull private final Map<String, List<UserGroupProfilePluginInfo>> myUserGroupPlugins = new ConcurrentHashMap<String, List<UserGroupProfilePluginInfo>>();

  public void registerUserAuthSettingsPlugin(@NotNull AuthModuleType type, @NotNull UserProfilePluginInfo info) {
    register(myUserPlugins, type, info);
  }

  public void registerUserGroupAuthSettingsPlugin(@NotNull AuthModuleType type, @NotNull UserGroupProfilePluginInfo info) {
    register(myUserGroupPlugins, type, info);
  }

  @NotNull
  public List<UserProfilePluginInfo> getUserAuthSettingsPlugins(@NotNull String authModuleTypeName) {
    return get(myUserPlugins, authModuleTypeName);
  }

  @NotNull
  public List<UserGroupProfilePluginInfo> getUserGroupAuthSettingsPlugins(@NotNull String authModuleTypeName) {
    return get(myUserGroupPlugins, authModuleTypeName);
  }

  private static <T> void register(@NotNull Map<String, List<T>> plugins, @NotNull AuthModuleType type, @NotNull T info) {
    plugins.computeIfAbsent(type.getName(), name -> new CopyOnWriteArrayList<T>()).add(info);
  }

  @NotNull
  private static <T> List<T> get(@NotNull Map<String, List<T>> plugins, @NotNull String authModuleTypeName) {
    List<T> list = plugins.get(authModuleTypeName);
    return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
  }
}
