// Stand-in for the build server host API (not the real host): the server itself; its listeners share the event dispatcher.
package jetbrains.buildServer.serverSide;

import org.jetbrains.annotations.NotNull;

public class SBuildServer {
  @NotNull private final BuildServerListenerEventDispatcher myDispatcher;

  public SBuildServer(@NotNull BuildServerListenerEventDispatcher dispatcher) {
    myDispatcher = dispatcher;
  }

  public void addListener(@NotNull BuildServerAdapter listener) {
    myDispatcher.addListener(listener);
  }
}
