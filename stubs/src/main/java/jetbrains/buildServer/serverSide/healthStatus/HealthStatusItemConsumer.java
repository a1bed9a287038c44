// Stand-in for the build server host API (not the real host): receives the items a report finds.
package jetbrains.buildServer.serverSide.healthStatus;

import jetbrains.buildServer.serverSide.SProject;
import org.jetbrains.annotations.NotNull;

public interface HealthStatusItemConsumer {
  void consumeForProject(@NotNull SProject project, @NotNull HealthStatusItem item);

  // an item about the whole server rather than a project
  void consumeGlobal(@NotNull HealthStatusItem item);
}
