// Stand-in for the build server host API (not the real host): names a synchronizer.
package jetbrains.buildServer.users.sync;

import org.jetbrains.annotations.NotNull;

public class SynchronizerInfo {
  @NotNull private final String myType;
  @NotNull private final String myName;
  @NotNull private final String myDescription;

  public SynchronizerInfo(@NotNull String type, @NotNull String name, @NotNull String description) {
    myType = type;
    myName = name;
    myDescription = description;
  }

  @NotNull
  public String getType() {
    return myType;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getDescription() {
    return myDescription;
  }
}
