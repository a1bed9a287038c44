// Stand-in for the build server host API (not the real host): a project in the project tree.
package jetbrains.buildServer.serverSide;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SProject {
  @NotNull
  String getProjectId();

  @NotNull
  String getExternalId();

  @NotNull
  String getName();

  @NotNull
  String getFullName();

  @Nullable
  SProject getParentProject();

  boolean isRootProject();

  @NotNull
  List<SProject> getOwnProjects();

  @NotNull
  List<SProject> getProjects();

  @NotNull
  CustomDataStorage getCustomDataStorage(@NotNull String id);

  void persist();
}
