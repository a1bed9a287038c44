// Stand-in for the build server host API (not the real host): decides whether an item is accepted.
package jetbrains.buildServer.util.filters;

import org.jetbrains.annotations.NotNull;

public interface Filter<T> {
  boolean accept(@NotNull T item);
}
