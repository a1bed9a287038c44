// Stand-in for the build server host API (not the real host): the project tree, kept in memory, under the root project "_Root".
package jetbrains.buildServer.serverSide.impl;

import java.util.ArrayList;
import java.util.List;

import jetbrains.buildServer.serverSide.ProjectManager;
import jetbrains.buildServer.serverSide.SProject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectManagerImpl implements ProjectManager {
  @NotNull private final ProjectImpl myRoot = new ProjectImpl("_Root", "_Root", "<Root project>", null);

  @NotNull
  public synchronized ProjectImpl createProject(@NotNull SProject parent, @NotNull String projectId, @NotNull String externalId,
                                                @NotNull String name) {
    if (findProjectById(projectId) != null || findProjectByExternalId(externalId) != null) {
      throw new IllegalArgumentException("Project " + projectId + " / " + externalId + " already exists");
    }
    return new ProjectImpl(projectId, externalId, name, (ProjectImpl)parent);
  }

  @Nullable
  public SProject findProjectById(@NotNull String projectId) {
    for (SProject project : getProjects()) {
      if (project.getProjectId().equals(projectId)) {
        return project;
      }
    }
    return null;
  }

  @Nullable
  @Override
  public SProject findProjectByExternalId(@Nullable String externalId) {
    for (SProject project : getProjects()) {
      if (project.getExternalId().equals(externalId)) {
        return project;
      }
    }
    return null;
  }

  @NotNull
  @Override
  public List<SProject> getProjects() {
    List<SProject> result = new ArrayList<SProject>();
    result.add(myRoot);
    result.addAll(myRoot.getProjects());
    return result;
  }
}
