// Stand-in for the build server host API (not the real host): reads and writes properties files.
package jetbrains.buildServer.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertiesUtil {
  @NotNull
  public static Properties loadProperties(@NotNull File file) throws IOException {
    Properties properties = new Properties();
    InputStream in = new FileInputStream(file);
    try {
      properties.load(in);
    } finally {
      FileUtil.close(in);
    }
    return properties;
  }

  public static void updateProperties(@NotNull File file, @NotNull Properties properties, @Nullable String comment) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      properties.store(out, comment);
    } finally {
      FileUtil.close(out);
    }
  }
}
