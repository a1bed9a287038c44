// Stand-in for the build server host API (not the real host): sends server events to the registered listeners.
package jetbrains.buildServer.serverSide;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public class BuildServerListenerEventDispatcher {
  @NotNull private final List<BuildServerAdapter> myListeners = new CopyOnWriteArrayList<BuildServerAdapter>();

  public void addListener(@NotNull BuildServerAdapter listener) {
    myListeners.add(listener);
  }

  public void fireServerStartup() {
    for (BuildServerAdapter listener : myListeners) {
      listener.serverStartup();
    }
  }

  public void fireServerShutdown() {
    for (BuildServerAdapter listener : myListeners) {
      listener.serverShutdown();
    }
  }
}
