// Stand-in for the build server host API (not the real host): filter helpers.
package jetbrains.buildServer.util.filters;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class FilterUtil {
  @NotNull
  public static <T, C extends Collection<T>> C filterAndCopy(@NotNull Collection<T> source, @NotNull C target, @NotNull Filter<T> filter) {
    for (T item : source) {
      if (filter.accept(item)) {
        target.add(item);
      }
    }
    return target;
  }
}
