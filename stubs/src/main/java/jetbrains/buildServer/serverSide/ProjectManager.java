// Stand-in for the build server host API (not the real host): the projects of the server.
package jetbrains.buildServer.serverSide;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProjectManager {
  @Nullable
  SProject findProjectByExternalId(@Nullable String externalId);

  @NotNull
  List<SProject> getProjects();
}
