// Stand-in for the build server host API (not the real host): extensions registered by plugins under a class and an id.
package jetbrains.buildServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExtensionHolder {
  @NotNull private final Map<Class<?>, Map<String, Object>> myExtensions = new LinkedHashMap<Class<?>, Map<String, Object>>();

  @Nullable
  public synchronized <T> T getExtension(@NotNull Class<T> extensionClass, @NotNull String id) {
    return extensionClass.cast(getMap(extensionClass).get(id));
  }

  public synchronized <T> void registerExtension(@NotNull Class<T> extensionClass, @NotNull String id, @NotNull T extension) {
    getMap(extensionClass).put(id, extension);
  }

  public synchronized <T> void unregisterExtension(@NotNull Class<T> extensionClass, @NotNull String id) {
    getMap(extensionClass).remove(id);
  }

  @NotNull
  public synchronized <T> Collection<T> getExtensions(@NotNull Class<T> extensionClass) {
    Collection<T> result = new ArrayList<T>();
    for (Object extension : getMap(extensionClass).values()) {
      result.add(extensionClass.cast(extension));
    }
    return result;
  }

  @NotNull
  private Map<String, Object> getMap(@NotNull Class<?> extensionClass) {
    Map<String, Object> map = myExtensions.get(extensionClass);
    if (map == null) {
      map = new LinkedHashMap<String, Object>();
      myExtensions.put(extensionClass, map);
    }
    return map;
  }
}
