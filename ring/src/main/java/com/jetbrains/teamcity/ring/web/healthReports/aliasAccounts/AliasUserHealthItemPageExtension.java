/*
 * Health item page extension for the user alias report. It parses item ids as numeric user ids,
 * and decides whether an item still applies by checking the stored main user and alias users
 * against the user model again.
 */
package com.jetbrains.teamcity.ring.web.healthReports.aliasAccounts;

import com.jetbrains.teamcity.ring.web.settings.RingSettingsPageContext;

import java.util.List;
import java.util.Map;

import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.users.UserModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AliasUserHealthItemPageExtension extends BaseAliasItemHealthItemPageExtension<SUser> {

  @NotNull private final UserModel myUserModel;

  public AliasUserHealthItemPageExtension(@NotNull RingSettingsPageContext context,
                                          @NotNull AliasUsersReport report,
                                          @NotNull UserModel userModel) {
    super(context, report, "healthReports/aliasAccounts/aliasUserHealthItem.jsp", "User");
    myUserModel = userModel;
  }

  @Nullable
  @Override
  protected SUser findItemById(@NotNull String itemIdStr) {
    try {
      // Surrounding whitespace is trimmed before parsing, so " 42 " finds user 42, while "abc"
      // fails to parse and yields null instead of an exception.
      final long id = Long.parseLong(itemIdStr.trim());
      return myUserModel.findUserById(id);
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  @Override
  protected boolean itemsStillExist(@NotNull Map<String, Object> additionalData) {
    // True only when at least two of the stored users are still found. For example, a deleted main
    // user with one remaining alias gives 0 + 1 = 1, so it is false.
    return exists((SUser)additionalData.get("originalMainUser")) + exist((List<SUser>)additionalData.get("aliasUsers")) > 1;
  }

  private int exist(@Nullable List<SUser> users) {
    int count = 0;
    if (users != null) {
      for (SUser user : users) {
        count += exists(user);
      }
    }
    return count;
  }

  /**
   * Looks the user up again by id; a null user or one no longer in the model counts as 0.
   */
  private int exists(@Nullable SUser user) {
    return user != null && myUserModel.findUserById(user.getId()) != null ? 1 : 0;
  }
}
