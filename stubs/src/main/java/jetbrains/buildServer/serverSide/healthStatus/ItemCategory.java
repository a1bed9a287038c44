// Stand-in for the build server host API (not the real host): the category of a health item.
package jetbrains.buildServer.serverSide.healthStatus;

import org.jetbrains.annotations.NotNull;

public class ItemCategory {
  @NotNull private final String myId;
  @NotNull private final String myName;
  @NotNull private final ItemSeverity mySeverity;

  public ItemCategory(@NotNull String id, @NotNull String name, @NotNull ItemSeverity severity) {
    myId = id;
    myName = name;
    mySeverity = severity;
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public ItemSeverity getSeverity() {
    return mySeverity;
  }
}
