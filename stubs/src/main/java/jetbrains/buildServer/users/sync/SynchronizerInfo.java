// Stand-in for the build server host API (not the real host): names a synchronizer.
package jetbrains.buildServer.users.sync;

import org.jetbrains.annotations.NotNull;

public class SynchronizerInfo {
  @NotNull final String myType;

  public SynchronizerInfo(@NotNull String type, @NotNull String name, @NotNull String description) {
    myType = type;
  }
}
