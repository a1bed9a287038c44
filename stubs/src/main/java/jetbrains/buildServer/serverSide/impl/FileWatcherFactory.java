// Stand-in for the build server host API (not the real host): creates file watchers.
package jetbrains.buildServer.serverSide.impl;

import java.io.File;

import jetbrains.buildServer.configuration.FileWatcher;
import org.jetbrains.annotations.NotNull;

public class FileWatcherFactory {
  @NotNull
  public FileWatcher createSingleFilesWatcher(@NotNull File file, int intervalMs) {
    return new FileWatcher(file, intervalMs);
  }
}
