/*
 * Page extension for items of an alias report. It is bound to the report's type, includes a plugin
 * JSP, is hidden outside the admin area and registers itself when constructed. Subclasses decide
 * through itemsStillExist, which reads the item's additional data, and resolve an id string with
 * findItemById.
 */
package com.jetbrains.teamcity.ring.web.healthReports.aliasAccounts;

import com.jetbrains.teamcity.ring.web.settings.RingSettingsPageContext;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.web.openapi.healthStatus.HealthStatusItemPageExtension;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the items of an alias report with the given JSP, while at least two of the items they name
 * still exist.
 */
public abstract class BaseAliasItemHealthItemPageExtension<T> extends HealthStatusItemPageExtension {

  protected BaseAliasItemHealthItemPageExtension(@NotNull RingSettingsPageContext context,
                                                 @NotNull BaseAliasItemsReport<T> report,
                                                 @NotNull String jspRelPath,
                                                 @NotNull String itemKind) {
    super(report.getType(), context.getPagePlaces());
    setIncludeUrl(context.getResourcePath(jspRelPath));
    setVisibleOutsideAdminArea(false);
    // register() comes last, after the include URL and visibility are set.
    register();
  }

  @Override
  public boolean isAvailable(@NotNull HttpServletRequest request) {
    // The additional data is what the report's createAdditionalData put on the item;
    // itemsStillExist is consulted only when the base availability check passes.
    return super.isAvailable(request) && itemsStillExist(getStatusItem(request).getAdditionalData());
  }

  @Nullable
  protected abstract T findItemById(@NotNull String itemIdStr);

  protected abstract boolean itemsStillExist(@NotNull Map<String, Object> additionalData);
}
