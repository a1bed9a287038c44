// Stand-in for the build server host API (not the real host): answers every permission question from the permissions held globally and per project.
package jetbrains.buildServer.serverSide.impl.auth;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.buildServer.serverSide.auth.AuthorityHolder;
import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.serverSide.auth.Permissions;
import jetbrains.buildServer.users.User;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseAuthorityHolder implements AuthorityHolder {
  // the permissions granted globally (projectId null) or in the given project
  @NotNull
  protected abstract Set<Permission> getPermissions(@Nullable String projectId);

  // the projects with permissions of their own
  @NotNull
  protected abstract Collection<String> getProjectIds();

  @Nullable
  @Override
  public User getAssociatedUser() {
    return null;
  }

  @Override
  public boolean isPermissionGrantedGlobally(@NotNull Permission permission) {
    return getPermissions(null).contains(permission);
  }

  @Override
  public boolean isPermissionGrantedForProject(@NotNull String projectId, @NotNull Permission permission) {
    return getPermissions(projectId).contains(permission);
  }

  @Override
  public boolean isPermissionGrantedForAnyProject(@NotNull Permission permission) {
    return isPermissionGrantedGlobally(permission) || isPermissionGrantedForAnyOfProjects(getProjectIds(), permission);
  }

  @Override
  public boolean isPermissionGrantedForAnyOfProjects(@NotNull Collection<String> projectIds, @NotNull Permission permission) {
    return getPermissionsGrantedForAnyOfProjects(projectIds).contains(permission);
  }

  @Override
  public boolean isPermissionGrantedForAllProjects(@NotNull Collection<String> projectIds, @NotNull Permission permission) {
    return getPermissionsGrantedForAllProjects(projectIds).contains(permission);
  }

  @NotNull
  @Override
  public Permissions getGlobalPermissions() {
    return new Permissions(getPermissions(null));
  }

  @NotNull
  @Override
  public Permissions getPermissionsGrantedForProject(@NotNull String projectId) {
    return new Permissions(getPermissions(projectId));
  }

  @NotNull
  @Override
  public Permissions getPermissionsGrantedForAllProjects(@NotNull Collection<String> projectIds) {
    Set<Permission> result = projectIds.isEmpty() ? EnumSet.noneOf(Permission.class) : EnumSet.allOf(Permission.class);
    for (String projectId : projectIds) {
      result.retainAll(getPermissions(projectId));
    }
    return new Permissions(result);
  }

  @NotNull
  @Override
  public Permissions getPermissionsGrantedForAnyOfProjects(@NotNull Collection<String> projectIds) {
    Set<Permission> result = EnumSet.noneOf(Permission.class);
    for (String projectId : projectIds) {
      result.addAll(getPermissions(projectId));
    }
    return new Permissions(result);
  }

  @NotNull
  @Override
  public Map<String, Permissions> getProjectsPermissions() {
    Map<String, Permissions> result = new LinkedHashMap<String, Permissions>();
    for (String projectId : getProjectIds()) {
      result.put(projectId, getPermissionsGrantedForProject(projectId));
    }
    return result;
  }
}
