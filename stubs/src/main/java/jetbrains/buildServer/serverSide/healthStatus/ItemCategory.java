// Stand-in for the build server host API (not the real host): the category of a health item.
package jetbrains.buildServer.serverSide.healthStatus;

import org.jetbrains.annotations.NotNull;

public class ItemCategory {
  @NotNull private final String myName;

  public ItemCategory(@NotNull String id, @NotNull String name, @NotNull ItemSeverity severity) {
    myName = name;
  }

  @NotNull
  public String getName() {
    return myName;
  }
}
