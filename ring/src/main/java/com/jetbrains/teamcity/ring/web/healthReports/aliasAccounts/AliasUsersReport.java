/*
 * Alias report for users, built on the shared alias base class with the user ring-id manager and
 * the label "users". Each main user and its aliases are packed into a map that
 * AliasUserHealthItemPageExtension reads.
 */
package com.jetbrains.teamcity.ring.web.healthReports.aliasAccounts;

import com.jetbrains.teamcity.ring.RingSettings;
import com.jetbrains.teamcity.ring.sync.accounts.RingIdManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.users.SUser;

import org.jetbrains.annotations.NotNull;

public class AliasUsersReport extends BaseAliasItemsReport<SUser> {

  public AliasUsersReport(@NotNull RingSettings ringSettings, @NotNull RingIdManager ringIdManager) {
    super(ringSettings,
          ringIdManager.getUserRingIdManager(),
          "users");
  }

  @NotNull
  @Override
  protected Map<String, Object> createAdditionalData(@NotNull SUser mainUser, @NotNull List<SUser> aliasUsers) {
    Map<String, Object> additionalData = new HashMap<>();
    // The keys "originalMainUser" and "aliasUsers" must match those read in
    // AliasUserHealthItemPageExtension.itemsStillExist.
    additionalData.put("originalMainUser", mainUser);
    additionalData.put("mainUserProvider", createMainItemProvider(mainUser));
    additionalData.put("aliasUsers", aliasUsers);
    return additionalData;
  }
}
