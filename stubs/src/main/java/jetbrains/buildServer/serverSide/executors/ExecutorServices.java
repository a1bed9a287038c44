// Stand-in for the build server host API (not the real host): the server's shared executors, on daemon threads.
package jetbrains.buildServer.serverSide.executors;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import jetbrains.buildServer.util.NamedThreadFactory;
import org.jetbrains.annotations.NotNull;

public class ExecutorServices {
  @NotNull private final ScheduledExecutorService myNormalExecutor = Executors.newScheduledThreadPool(2, new NamedThreadFactory("Normal executor"));

  @NotNull
  public ScheduledExecutorService getNormalExecutorService() {
    return myNormalExecutor;
  }

  public void shutdown() {
    myNormalExecutor.shutdownNow();
  }
}
