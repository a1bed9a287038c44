/*
 * Builds a health report through an ItemRingIdManager, which lists local items, reads each item's
 * RingId and fetches the Hub items. report first indexes the local items by RingId. For each Hub
 * item it then gathers the items linked to the main ID, followed by those linked to each alias ID,
 * and emits one global item when more than one is found. Subclasses turn the first item and the
 * rest into the item's additional data. MainItemProvider finds the main item again later by its
 * RingId.
 */
package com.jetbrains.teamcity.ring.web.healthReports.aliasAccounts;

import com.jetbrains.teamcity.ring.RingId;
import com.jetbrains.teamcity.ring.RingSettings;
import com.jetbrains.teamcity.ring.RingUtil;
import com.jetbrains.teamcity.ring.sync.accounts.RingIdManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.serverSide.healthStatus.HealthStatusItem;
import jetbrains.buildServer.serverSide.healthStatus.HealthStatusItemConsumer;
import jetbrains.buildServer.serverSide.healthStatus.HealthStatusReport;
import jetbrains.buildServer.serverSide.healthStatus.HealthStatusScope;
import jetbrains.buildServer.serverSide.healthStatus.ItemCategory;
import jetbrains.buildServer.serverSide.healthStatus.ItemSeverity;
import jetbrains.jetpass.api.IdItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports Hub accounts whose main and alias IDs (left by a merge in Hub) are linked to two or more
 * local items, one health item per Hub account. The item linked to the main ID comes first and is
 * the main one.
 */
public abstract class BaseAliasItemsReport<T> extends HealthStatusReport {
  @NotNull private final RingSettings myRingSettings;
  @NotNull private final RingIdManager.ItemRingIdManager<T> myItemRingIdManager;
  @NotNull private final String myItemsDescription;
  @NotNull private final ItemCategory myCategory;

  protected BaseAliasItemsReport(@NotNull RingSettings ringSettings,
                                 @NotNull RingIdManager.ItemRingIdManager<T> itemRingIdManager,
                                 @NotNull String itemsDescription) {
    myRingSettings = ringSettings;
    myItemRingIdManager = itemRingIdManager;
    myItemsDescription = itemsDescription;
    // getType builds on the runtime class name, so each subclass gets its own type and category: a
    // subclass named UserAliasReport would get "jb.hub.UserAliasReport" and
    // "jb.hub.UserAliasReport.category".
    myCategory = new ItemCategory(getType() + ".category", "Hub accounts linked to several " + itemsDescription, ItemSeverity.WARN);
  }

  @NotNull
  @Override
  public String getType() {
    return "jb.hub." + getClass().getSimpleName();
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "Hub accounts linked to several " + myItemsDescription + " report";
  }

  @NotNull
  @Override
  public Collection<ItemCategory> getCategories() {
    return Collections.singleton(myCategory);
  }

  @Override
  public boolean canReportItemsFor(@NotNull HealthStatusScope scope) {
    return true;
  }

  @Override
  public void report(@NotNull HealthStatusScope scope, @NotNull HealthStatusItemConsumer resultConsumer) {
    // With Hub integration off, nothing is reported and Hub is not contacted.
    if (!myRingSettings.isRingIntegrationEnabled()) {
      return;
    }
    // Items without a RingId are skipped. Several items may share one RingId; they all go into
    // that id's list in iteration order.
    final Map<RingId, List<T>> itemsByRingId = new HashMap<RingId, List<T>>();
    for (T item : myItemRingIdManager.getItems()) {
      final RingId ringId = myItemRingIdManager.getRingId(item);
      if (ringId != null) {
        itemsByRingId.computeIfAbsent(ringId, id -> new ArrayList<T>()).add(item);
      }
    }
    for (IdItem hubItem : myItemRingIdManager.fetchHubItems(myRingSettings.getAccountsClient())) {
      final RingId mainId = RingId.createFrom(hubItem);
      // The list is a copy, so adding alias matches leaves the index untouched. Items linked to
      // the main ID come first, so items.get(0) is one of them when any exist; otherwise it is the
      // first alias-linked item.
      final List<T> items = new ArrayList<T>(itemsByRingId.getOrDefault(mainId, Collections.<T>emptyList()));
      for (RingId aliasId : RingUtil.getAliasIds(hubItem)) {
        items.addAll(itemsByRingId.getOrDefault(aliasId, Collections.<T>emptyList()));
      }
      // Example: main ID m linked to one item and alias a linked to another gives two items, so an
      // item with id type + ".m" is emitted, with the first item as main and the second as its
      // only alias. One match or none emits nothing.
      if (items.size() > 1) {
        // The aliases are passed as a new ArrayList rather than as a view over items.
        resultConsumer.consumeGlobal(new HealthStatusItem(getType() + "." + mainId.getId(), myCategory,
                                                          createAdditionalData(items.get(0), new ArrayList<T>(items.subList(1, items.size())))));
      }
    }
  }

  /**
   * Gives the item that holds the main item's Hub ID when the page is shown, which may have changed
   * since the report ran.
   */
  @NotNull
  protected MainItemProvider<T> createMainItemProvider(@NotNull T mainItem) {
    // The RingId is read from the item at this moment; if the item has none, the provider holds
    // null and getMainItem returns null.
    return new MainItemProvider<T>(myItemRingIdManager, myItemRingIdManager.getRingId(mainItem));
  }

  @NotNull
  protected abstract Map<String, Object> createAdditionalData(@NotNull T main, @NotNull List<T> aliases);

  public static class MainItemProvider<T> {
    @NotNull private final RingIdManager.ItemRingIdManager<T> myItemRingIdManager;
    @Nullable private final RingId myRingId;

    private MainItemProvider(@NotNull RingIdManager.ItemRingIdManager<T> itemRingIdManager, @Nullable RingId ringId) {
      myItemRingIdManager = itemRingIdManager;
      myRingId = ringId;
    }

    /**
     * Null when no item holds the Hub ID any more.
     */
    @Nullable
    public T getMainItem() {
      // Each call scans all items again, and the first item whose RingId matches is returned.
      for (T item : myItemRingIdManager.getItems()) {
        if (myRingId != null && myRingId.equals(myItemRingIdManager.getRingId(item))) {
          return item;
        }
      }
      return null;
    }
  }
}
