// Stand-in for the build server host API (not the real host): a properties file read into memory.
package jetbrains.buildServer.users.sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import jetbrains.buildServer.util.FileUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertiesReader {
  // null until the first read; empty after a read that failed
  @Nullable protected Properties myProperties;

  public void readFromFile(@NotNull File file) throws IOException {
    myProperties = new Properties();
    InputStream in = new FileInputStream(file);
    try {
      myProperties.load(in);
    } finally {
      FileUtil.close(in);
    }
  }

  @Nullable
  public String getProperty(@NotNull String key) {
    return myProperties == null ? null : myProperties.getProperty(key);
  }

  public String getProperty(@NotNull String key, String defaultValue) {
    return myProperties == null ? defaultValue : myProperties.getProperty(key, defaultValue);
  }

  @NotNull
  public Set<Map.Entry<Object, Object>> entrySet() {
    return myProperties == null ? Collections.<Map.Entry<Object, Object>>emptySet() : myProperties.entrySet();
  }
}
