/*
 * Holds one export candidate for the export dialog: a user group, the ids of users to export, the
 * keys of user groups to export, and counts taken from those sets. The sets are stored without
 * copying, so the counts follow any later change made to them.
 */
package com.jetbrains.teamcity.ring.web.settings.export;

import java.util.Set;

import jetbrains.buildServer.groups.SUserGroup;

import org.jetbrains.annotations.NotNull;

/**
 * A user group with the users and groups of its subtree that have no Hub ID yet.
 */
public class ExportRoot {
  @NotNull private final SUserGroup myUserGroup;
  /**
   * Users are identified by numeric id and groups by string key.
   */
  @NotNull private final Set<Long> myUserToExportIds;
  @NotNull private final Set<String> myUserGroupToExportKeys;

  public ExportRoot(@NotNull SUserGroup userGroup, @NotNull Set<Long> userToExportIds, @NotNull Set<String> userGroupToExportKeys) {
    myUserGroup = userGroup;
    myUserToExportIds = userToExportIds;
    myUserGroupToExportKeys = userGroupToExportKeys;
  }

  @NotNull
  public SUserGroup getUserGroup() {
    return myUserGroup;
  }

  @NotNull
  public Set<Long> getUserToExportIds() {
    return myUserToExportIds;
  }

  @NotNull
  public Set<String> getUserGroupToExportKeys() {
    return myUserGroupToExportKeys;
  }

  public int getUserToExportCount() {
    return myUserToExportIds.size();
  }

  public int getUserGroupToExportCount() {
    return myUserGroupToExportKeys.size();
  }
}
