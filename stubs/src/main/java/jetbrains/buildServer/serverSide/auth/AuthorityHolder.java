// Stand-in for the build server host API (not the real host): who holds which permissions, globally and per project.
package jetbrains.buildServer.serverSide.auth;

import java.util.Collection;
import java.util.Map;

import jetbrains.buildServer.users.User;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AuthorityHolder {
  boolean isPermissionGrantedGlobally(@NotNull Permission permission);

  boolean isPermissionGrantedForProject(@NotNull String projectId, @NotNull Permission permission);

  boolean isPermissionGrantedForAnyProject(@NotNull Permission permission);

  boolean isPermissionGrantedForAnyOfProjects(@NotNull Collection<String> projectIds, @NotNull Permission permission);

  boolean isPermissionGrantedForAllProjects(@NotNull Collection<String> projectIds, @NotNull Permission permission);

  @NotNull
  Permissions getGlobalPermissions();

  @NotNull
  Permissions getPermissionsGrantedForProject(@NotNull String projectId);

  @NotNull
  Permissions getPermissionsGrantedForAllProjects(@NotNull Collection<String> projectIds);

  @NotNull
  Permissions getPermissionsGrantedForAnyOfProjects(@NotNull Collection<String> projectIds);

  @NotNull
  Map<String, Permissions> getProjectsPermissions();

  @Nullable
  User getAssociatedUser();
}
