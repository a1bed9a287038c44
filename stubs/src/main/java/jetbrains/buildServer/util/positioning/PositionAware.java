// Stand-in for the build server host API (not the real host): something with an id and a position among its kind.
package jetbrains.buildServer.util.positioning;

import jetbrains.buildServer.web.openapi.PositionConstraint;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PositionAware {
  @NotNull
  String getOrderId();

  // null: no constraint
  @Nullable
  PositionConstraint getConstraint();
}
