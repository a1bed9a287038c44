// Stand-in for the build server host API (not the real host): internal properties: system properties, then <config>/internal.properties read on each call.
package jetbrains.buildServer.serverSide;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import jetbrains.buildServer.util.PropertiesUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TeamCityProperties {
  @Nullable private static volatile File ourConfigDir;

  public static void setConfigDir(@Nullable File configDir) {
    ourConfigDir = configDir;
  }

  @NotNull
  public static String getProperty(@NotNull String key) {
    return getProperty(key, "");
  }

  public static String getProperty(@NotNull String key, String defaultValue) {
    String value = System.getProperty(key);
    if (value != null) {
      return value;
    }
    File configDir = ourConfigDir;
    File file = configDir == null ? null : new File(configDir, "internal.properties");
    if (file != null && file.isFile()) {
      try {
        Properties properties = PropertiesUtil.loadProperties(file);
        return properties.getProperty(key, defaultValue);
      } catch (IOException ignored) {
      }
    }
    return defaultValue;
  }

  public static boolean getBoolean(@NotNull String key) {
    return Boolean.parseBoolean(getProperty(key).trim());
  }
}
