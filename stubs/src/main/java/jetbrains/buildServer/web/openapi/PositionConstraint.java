// Stand-in for the build server host API (not the real host): where an item goes among others: first, last, or after and before items with given ids.
package jetbrains.buildServer.web.openapi;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PositionConstraint {
  private final boolean myFirst;
  private final boolean myLast;
  @NotNull private final List<String> myAfter;
  @NotNull private final List<String> myBefore;

  private PositionConstraint(boolean first, boolean last, @NotNull List<String> after, @NotNull List<String> before) {
    myFirst = first;
    myLast = last;
    myAfter = after;
    myBefore = before;
  }

  @NotNull
  public static PositionConstraint first() {
    return new PositionConstraint(true, false, Collections.<String>emptyList(), Collections.<String>emptyList());
  }

  @NotNull
  public static PositionConstraint last() {
    return new PositionConstraint(false, true, Collections.<String>emptyList(), Collections.<String>emptyList());
  }

  @NotNull
  public static PositionConstraint after(@NotNull String... ids) {
    return between(Arrays.asList(ids), Collections.<String>emptyList());
  }

  @NotNull
  public static PositionConstraint before(@NotNull String... ids) {
    return between(Collections.<String>emptyList(), Arrays.asList(ids));
  }

  @NotNull
  public static PositionConstraint between(@NotNull List<String> after, @NotNull List<String> before) {
    return new PositionConstraint(false, false, after, before);
  }

  public boolean isFirst() {
    return myFirst;
  }

  public boolean isLast() {
    return myLast;
  }

  @NotNull
  public List<String> getAfter() {
    return myAfter;
  }

  @NotNull
  public List<String> getBefore() {
    return myBefore;
  }
}
