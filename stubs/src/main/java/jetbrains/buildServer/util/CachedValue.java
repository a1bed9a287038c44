// Stand-in for the build server host API (not the real host): a value computed on first use and kept until reset.
package jetbrains.buildServer.util;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class CachedValue<T> {
  @NotNull private final Supplier<T> myComputation;
  private T myValue;
  private boolean myComputed;

  public CachedValue(@NotNull Supplier<T> computation) {
    myComputation = computation;
  }

  public synchronized T getValue() {
    if (!myComputed) {
      myValue = myComputation.get();
      myComputed = true;
    }
    return myValue;
  }

  public synchronized void reset() {
    myValue = null;
    myComputed = false;
  }
}
