/*
 * Health item page extension for the user group alias report, built on the shared alias base
 * class. It looks up groups by key and decides whether a reported item still applies. It reads the
 * groups that AliasUserGroupsReport stored in the item's additional data and checks them against
 * the group manager again.
 */
package com.jetbrains.teamcity.ring.web.healthReports.aliasAccounts;

import com.jetbrains.teamcity.ring.web.settings.RingSettingsPageContext;

import java.util.List;
import java.util.Map;

import jetbrains.buildServer.groups.SUserGroup;
import jetbrains.buildServer.groups.UserGroupManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AliasUserGroupHealthItemPageExtension extends BaseAliasItemHealthItemPageExtension<SUserGroup> {

  @NotNull private final UserGroupManager myUserGroupManager;

  public AliasUserGroupHealthItemPageExtension(@NotNull RingSettingsPageContext context,
                                               @NotNull AliasUserGroupsReport report,
                                               @NotNull UserGroupManager userGroupManager) {
    super(context, report, "healthReports/aliasAccounts/aliasUserGroupHealthItem.jsp", "Group");
    myUserGroupManager = userGroupManager;
  }

  @Nullable
  @Override
  protected SUserGroup findItemById(@NotNull String itemIdStr) {
    return myUserGroupManager.findUserGroupByKey(itemIdStr);
  }

  @Override
  protected boolean itemsStillExist(@NotNull Map<String, Object> additionalData) {
    // The item still applies only when at least two of the stored groups are still found. If the
    // main group is deleted but two aliases remain, the count is 0 + 2 = 2, so it is true. A main
    // group alone gives 1, so it is false.
    return exists((SUserGroup)additionalData.get("originalMainUserGroup")) + exist((List<SUserGroup>)additionalData.get("aliasUserGroups")) > 1;
  }

  /**
   * Counts how many listed groups still exist; a null list counts as zero.
   */
  private int exist(@Nullable List<SUserGroup> userGroups) {
    int count = 0;
    if (userGroups != null) {
      for (SUserGroup group : userGroups) {
        count += exists(group);
      }
    }
    return count;
  }

  /**
   * Looks the group up again by its key, because the stored object may refer to a group that has
   * since been removed; null gives 0.
   */
  private int exists(@Nullable SUserGroup userGroup) {
    return userGroup != null && myUserGroupManager.findUserGroupByKey(userGroup.getKey()) != null ? 1 : 0;
  }
}
