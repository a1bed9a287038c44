/*
 * Alias report for user groups, built on the shared alias base class with the user group ring-id
 * manager and the label "user groups". It packs each main group and its aliases into a map whose
 * keys are read by AliasUserGroupHealthItemPageExtension.
 */
package com.jetbrains.teamcity.ring.web.healthReports.aliasAccounts;

import com.jetbrains.teamcity.ring.RingSettings;
import com.jetbrains.teamcity.ring.sync.accounts.RingIdManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.groups.SUserGroup;

import org.jetbrains.annotations.NotNull;

public class AliasUserGroupsReport extends BaseAliasItemsReport<SUserGroup> {

  public AliasUserGroupsReport(@NotNull RingSettings ringSettings, @NotNull RingIdManager ringIdManager) {
    super(ringSettings,
          ringIdManager.getUserGroupRingIdManager(),
          "user groups");
  }

  @NotNull
  @Override
  protected Map<String, Object> createAdditionalData(@NotNull SUserGroup mainUserGroup, @NotNull List<SUserGroup> aliasUserGroups) {
    Map<String, Object> additionalData = new HashMap<>();
    // The keys "originalMainUserGroup" and "aliasUserGroups" must match those read in
    // AliasUserGroupHealthItemPageExtension.itemsStillExist; a changed key there would count as
    // null and zero.
    additionalData.put("originalMainUserGroup", mainUserGroup);
    additionalData.put("mainUserGroupProvider", createMainItemProvider(mainUserGroup));
    additionalData.put("aliasUserGroups", aliasUserGroups);
    return additionalData;
  }
}
