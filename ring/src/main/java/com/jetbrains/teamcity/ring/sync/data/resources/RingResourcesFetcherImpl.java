/*
 * Plugs Hub resources into BaseRingDataFetcher: the base class runs fetches and notifies
 * listeners, while this class supplies the Hub call, the enabled check, each listener's
 * restrictions and the callback that hands over the data.
 */
package com.jetbrains.teamcity.ring.sync.data.resources;

import com.jetbrains.teamcity.ring.HubStatusProvider;
import com.jetbrains.teamcity.ring.RingSettings;
import com.jetbrains.teamcity.ring.sync.accounts.RingFetcherUtil;
import com.jetbrains.teamcity.ring.sync.data.BaseRingDataFetcher;

import java.util.List;
import java.util.Set;

import jetbrains.buildServer.serverSide.BuildServerListenerEventDispatcher;
import jetbrains.buildServer.serverSide.ServerResponsibility;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.rest.dto.ResourceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fetches the Hub resources that match any enabled listener's restrictions, page by page.
 */
public class RingResourcesFetcherImpl extends BaseRingDataFetcher<ResourceJSON, RingResourcesFetcherListener, ResourceRestriction>
  implements RingResourcesFetcher {
  public RingResourcesFetcherImpl(@NotNull RingSettings ringSettings,
                                  @NotNull HubStatusProvider hubStatusProvider,
                                  @NotNull BuildServerListenerEventDispatcher dispatcher,
                                  @NotNull ServerResponsibility serverResponsibility) {
    // "resources" is the name this fetcher gives the base class.
    super(ringSettings, hubStatusProvider, dispatcher, serverResponsibility, "resources");
  }

  @NotNull
  @Override
  protected List<ResourceJSON> doFetchData(@Nullable Set<ResourceRestriction> restrictions) {
    // Each listener is narrowed to its own restrictions by the base class.
    final BaseAccountsClient client = myRingSettings.getAccountsClient();
    // loadAll reads Hub resources in pages of 100, passing null for the two arguments before skip
    // and top.
    return RingFetcherUtil.loadAll((skip, top) -> client.getResourceClient().getResourcePage(null, null, skip, top));
  }

  @Override
  protected boolean isListenerEnabled(@NotNull RingResourcesFetcherListener listener) {
    // The listener decides for itself whether it is enabled.
    return listener.isEnabled();
  }

  @NotNull
  @Override
  protected Set<ResourceRestriction> getRestrictions(@NotNull RingResourcesFetcherListener listener) {
    return listener.getResourceRestrictions();
  }

  @Override
  protected void notifyDataFetched(@NotNull RingResourcesFetcherListener listener, @NotNull List<ResourceJSON> data) {
    // Receives the data the base class prepared for this listener and passes it on unchanged.
    listener.onResourcesFetched(data);
  }
}
