// Stand-in for the build server host API (not the real host): key-value settings a plugin keeps with a project.
package jetbrains.buildServer.serverSide;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomDataStorage {
  @NotNull private final Map<String, String> myValues = new ConcurrentHashMap<String, String>();

  @Nullable
  public String getValue(@NotNull String key) {
    return myValues.get(key);
  }

  public void putValue(@NotNull String key, @Nullable String value) {
    if (value == null) {
      myValues.remove(key);
    } else {
      myValues.put(key, value);
    }
  }
}
