// Stand-in for the build server host API (not the real host): what a report should look at.
package jetbrains.buildServer.serverSide.healthStatus;

import java.util.Collection;

import jetbrains.buildServer.serverSide.SProject;
import org.jetbrains.annotations.NotNull;

public interface HealthStatusScope {
  @NotNull
  Collection<SProject> getProjects();
}
