// Stand-in for the build server host API (not the real host): lets a node in read-only mode do network work.
package jetbrains.buildServer.serverSide;

import org.jetbrains.annotations.NotNull;

public class ReadOnlyRestrictor {
  public static void doReadOnlyNetworkOperation(@NotNull Runnable operation) {
    operation.run();
  }
}
