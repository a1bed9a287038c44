// Stand-in for the build server host API (not the real host): runs requests later or repeatedly on its own daemon thread.
package jetbrains.buildServer.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.NotNull;

public class Alarm {
  @NotNull private final ScheduledExecutorService myExecutor;
  @NotNull private final List<Future<?>> myRequests = new CopyOnWriteArrayList<Future<?>>();

  public Alarm(@NotNull String name) {
    myExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(name));
  }

  public void addRequest(@NotNull Runnable request, long delayMs, boolean ignored) {
    myRequests.add(myExecutor.schedule(safe(request), delayMs, TimeUnit.MILLISECONDS));
  }

  public void addRepeatableRequest(@NotNull Runnable request, long delayMs, long periodMs) {
    myRequests.add(myExecutor.scheduleWithFixedDelay(safe(request), delayMs, periodMs, TimeUnit.MILLISECONDS));
  }

  // a request counts until it has run; a repeatable one until it is cancelled
  public boolean hasRequests() {
    for (Future<?> request : myRequests) {
      if (request.isDone()) {
        myRequests.remove(request);
      }
    }
    return !myRequests.isEmpty();
  }

  public void cancelAllRequests() {
    for (Future<?> request : myRequests) {
      request.cancel(false);
    }
    myRequests.clear();
  }

  public void dispose() {
    cancelAllRequests();
    myExecutor.shutdownNow();
  }

  @NotNull
  private static Runnable safe(@NotNull final Runnable request) {
    return new Runnable() {
      @Override
      public void run() {
        try {
          request.run();
        } catch (Throwable e) {
          Logger.getInstance(Alarm.class.getName()).warn("Alarm request failed: " + e);
        }
      }
    };
  }
}
