// Stand-in for the build server host API (not the real host): where an item goes among others: first, or after and before items with given ids.
package jetbrains.buildServer.web.openapi;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PositionConstraint {
  private final boolean myFirst;
  @NotNull private final List<String> myAfter;
  @NotNull private final List<String> myBefore;

  private PositionConstraint(boolean first, @NotNull List<String> after, @NotNull List<String> before) {
    myFirst = first;
    myAfter = after;
    myBefore = before;
  }

  @NotNull
  public static PositionConstraint first() {
    return new PositionConstraint(true, Collections.<String>emptyList(), Collections.<String>emptyList());
  }

  @NotNull
  public static PositionConstraint between(@NotNull List<String> after, @NotNull List<String> before) {
    return new PositionConstraint(false, after, before);
  }

  public boolean isFirst() {
    return myFirst;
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
