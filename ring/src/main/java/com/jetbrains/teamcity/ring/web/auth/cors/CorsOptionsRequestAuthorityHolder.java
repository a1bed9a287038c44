/*
 * Supplies a security context that grants nothing: every permission check returns false, every
 * permission set is empty, the per-project map is empty and no user is attached. One shared
 * instance is exposed through INSTANCE, and the private constructor stops others from being
 * created.
 */
package com.jetbrains.teamcity.ring.web.auth.cors;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import jetbrains.buildServer.serverSide.auth.AuthorityHolder;
import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.serverSide.auth.Permissions;
import jetbrains.buildServer.users.User;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CorsOptionsRequestAuthorityHolder implements AuthorityHolder {

  @NotNull
  public static final CorsOptionsRequestAuthorityHolder INSTANCE = new CorsOptionsRequestAuthorityHolder();

  /**
   * Shared empty permission set, returned by every method that returns Permissions so that no new
   * object is built per call.
   */
  @NotNull private static final Permissions NO_PERMISSIONS = new Permissions(new Permission[0]);

  private CorsOptionsRequestAuthorityHolder() {
  }

  @Override
  public boolean isPermissionGrantedGlobally(@NotNull Permission permission) {
    return false;
  }

  @Override
  @NotNull
  public Permissions getGlobalPermissions() {
    return NO_PERMISSIONS;
  }

  @Override
  public boolean isPermissionGrantedForProject(@NotNull String projectId, @NotNull Permission permission) {
    return false;
  }

  @Override
  public boolean isPermissionGrantedForAnyProject(@NotNull Permission permission) {
    return false;
  }

  @Override
  public boolean isPermissionGrantedForAnyOfProjects(@NotNull Collection<String> projectIds, @NotNull Permission permission) {
    return false;
  }

  @Override
  @NotNull
  public Permissions getPermissionsGrantedForProject(@NotNull String projectId) {
    return NO_PERMISSIONS;
  }

  @Override
  @NotNull
  public Map<String, Permissions> getProjectsPermissions() {
    return Collections.emptyMap();
  }

  /**
   * No user is attached, so callers asking for the current user get null.
   */
  @Nullable
  @Override
  public User getAssociatedUser() {
    return null;
  }

  @Override
  public boolean isPermissionGrantedForAllProjects(@NotNull Collection<String> projectIds, @NotNull Permission permission) {
    return false;
  }

  @Override
  @NotNull
  public Permissions getPermissionsGrantedForAllProjects(@NotNull Collection<String> projectIds) {
    return NO_PERMISSIONS;
  }

  @Override
  @NotNull
  public Permissions getPermissionsGrantedForAnyOfProjects(@NotNull Collection<String> projectIds) {
    return NO_PERMISSIONS;
  }
}
