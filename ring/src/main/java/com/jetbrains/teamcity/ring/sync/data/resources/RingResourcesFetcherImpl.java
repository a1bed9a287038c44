package com.jetbrains.teamcity.ring.sync.data.resources;

import com.jetbrains.teamcity.ring.HubStatusProvider;
import com.jetbrains.teamcity.ring.RingSettings;
import com.jetbrains.teamcity.ring.sync.data.BaseRingDataFetcher;
import com.jetbrains.teamcity.ring.sync.data.util.OrFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jetbrains.buildServer.serverSide.BuildServerListenerEventDispatcher;
import jetbrains.buildServer.serverSide.ServerResponsibility;
import jetbrains.buildServer.util.filters.FilterUtil;
import jetbrains.jetpass.client.accounts.Page;
import jetbrains.jetpass.client.accounts.ResourceClient;
import jetbrains.jetpass.rest.dto.ResourceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fetches the Hub resources that match any enabled listener's restrictions, page by page.
 */
public class RingResourcesFetcherImpl extends BaseRingDataFetcher<ResourceJSON, RingResourcesFetcherListener, ResourceRestriction>
  implements RingResourcesFetcher {
  private static final int PAGE_SIZE = 100;

  public RingResourcesFetcherImpl(@NotNull RingSettings ringSettings,
                                  @NotNull HubStatusProvider hubStatusProvider,
                                  @NotNull BuildServerListenerEventDispatcher dispatcher,
                                  @NotNull ServerResponsibility serverResponsibility) {
    super(ringSettings, hubStatusProvider, dispatcher, serverResponsibility, "resources");
  }

  @NotNull
  @Override
  protected List<ResourceJSON> doFetchData(@Nullable Set<ResourceRestriction> restrictions) {
    final ResourceClient resourceClient = myRingSettings.getAccountsClient().getResourceClient();
    final List<ResourceJSON> resources = new ArrayList<ResourceJSON>();
    Page<ResourceJSON> page;
    do {
      page = resourceClient.getResourcePage(null, null, resources.size(), PAGE_SIZE);
      resources.addAll(page.getItems());
    } while (!page.getItems().isEmpty() && resources.size() < page.getTotal());
    return restrictions == null ? resources
                                : FilterUtil.filterAndCopy(resources, new ArrayList<ResourceJSON>(), new OrFilter<ResourceJSON>(restrictions));
  }

  @Override
  protected boolean isListenerEnabled(@NotNull RingResourcesFetcherListener listener) {
    return listener.isEnabled();
  }

  @NotNull
  @Override
  protected Set<ResourceRestriction> getRestrictions(@NotNull RingResourcesFetcherListener listener) {
    return listener.getResourceRestrictions();
  }

  @Override
  protected void notifyDataFetched(@NotNull RingResourcesFetcherListener listener, @NotNull List<ResourceJSON> data) {
    listener.onResourcesFetched(data);
  }
}
