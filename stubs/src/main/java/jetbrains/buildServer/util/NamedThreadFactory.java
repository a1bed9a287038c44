// Stand-in for the build server host API (not the real host): makes named daemon threads.
package jetbrains.buildServer.util;

import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;

public class NamedThreadFactory implements ThreadFactory {
  @NotNull private final String myName;

  public NamedThreadFactory(@NotNull String name) {
    myName = name;
  }

  @Override
  public Thread newThread(@NotNull Runnable runnable) {
    Thread thread = new Thread(runnable, myName);
    thread.setDaemon(true);
    return thread;
  }

  public static void executeWithNewThreadName(@NotNull String name, @NotNull Runnable action) {
    Thread thread = Thread.currentThread();
    String oldName = thread.getName();
    thread.setName(oldName + " " + name);
    try {
      action.run();
    } finally {
      thread.setName(oldName);
    }
  }
}
