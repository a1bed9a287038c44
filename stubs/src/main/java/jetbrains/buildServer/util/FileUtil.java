// Stand-in for the build server host API (not the real host): file helpers.
package jetbrains.buildServer.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileUtil {
  // copies the resource to dest unless dest exists, and always to dest + ".dist"
  public static void copyResourceWithDist(@NotNull Class<?> owner, @NotNull String resource, @NotNull File dest) {
    try {
      dest.getParentFile().mkdirs();
      if (!dest.exists()) {
        copyResource(owner, resource, dest);
      }
      copyResource(owner, resource, new File(dest.getPath() + ".dist"));
    } catch (IOException e) {
      Logger.getInstance(FileUtil.class.getName()).warn("Failed to copy " + resource + " to " + dest + ": " + e);
    }
  }

  private static void copyResource(@NotNull Class<?> owner, @NotNull String resource, @NotNull File dest) throws IOException {
    InputStream in = owner.getResourceAsStream(resource);
    if (in == null) {
      throw new IOException("Resource not found");
    }
    try {
      Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      close(in);
    }
  }

  public static void close(@Nullable Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException ignored) {
      }
    }
  }
}
