// Stand-in for the build server host API (not the real host): watches a file by polling its modification time.
package jetbrains.buildServer.configuration;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jetbrains.buildServer.util.NamedThreadFactory;
import org.jetbrains.annotations.NotNull;

public class FileWatcher {
  @NotNull private final File myFile;
  private final int myIntervalMs;
  @NotNull private final List<ChangeListener> myListeners = new CopyOnWriteArrayList<ChangeListener>();
  @NotNull private final ScheduledExecutorService myExecutor;
  private long myLastModified;

  public FileWatcher(@NotNull File file, int intervalMs) {
    myFile = file;
    myIntervalMs = intervalMs;
    myExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("FileWatcher " + file.getName()));
  }

  public void start() {
    myLastModified = myFile.lastModified();
    myExecutor.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        long modified = myFile.lastModified();
        if (modified != myLastModified) {
          myLastModified = modified;
          for (ChangeListener listener : myListeners) {
            listener.changeOccured(null);
          }
        }
      }
    }, myIntervalMs, myIntervalMs, TimeUnit.MILLISECONDS);
  }

  public void registerListener(@NotNull ChangeListener listener) {
    myListeners.add(listener);
  }

  public void clearListeners() {
    myListeners.clear();
  }
}
