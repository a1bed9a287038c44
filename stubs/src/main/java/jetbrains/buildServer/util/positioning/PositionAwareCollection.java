// Stand-in for the build server host API (not the real host): items sorted by their position constraints, otherwise in the order they were added.
package jetbrains.buildServer.util.positioning;

import java.util.ArrayList;
import java.util.List;

import jetbrains.buildServer.web.openapi.PositionConstraint;
import org.jetbrains.annotations.NotNull;

public class PositionAwareCollection<T> {
  @NotNull private final List<T> myItems = new ArrayList<T>();
  @NotNull private final List<PositionAware> myPositions = new ArrayList<PositionAware>();

  public synchronized void add(@NotNull T item, @NotNull PositionAware position) {
    myItems.add(item);
    myPositions.add(position);
  }

  // each item goes, in the order added, to the place its constraint asks for among the items placed before it
  @NotNull
  public synchronized List<T> getAllSorted() {
    List<T> sorted = new ArrayList<T>();
    List<PositionAware> positions = new ArrayList<PositionAware>();
    int firstCount = 0;
    for (int i = 0; i < myItems.size(); i++) {
      PositionConstraint constraint = myPositions.get(i).getConstraint();
      int index;
      if (constraint != null && constraint.isFirst()) {
        index = firstCount++;
      } else {
        index = sorted.size();
        if (constraint != null) {
          int low = firstCount;
          for (int j = 0; j < positions.size(); j++) {
            if (constraint.getAfter().contains(positions.get(j).getOrderId())) {
              low = Math.max(low, j + 1);
            }
            if (constraint.getBefore().contains(positions.get(j).getOrderId())) {
              index = Math.min(index, j);
            }
          }
          index = Math.max(index, low);
        }
      }
      sorted.add(index, myItems.get(i));
      positions.add(index, myPositions.get(i));
    }
    return sorted;
  }
}
