package com.jetbrains.teamcity.ring.sync.data.services;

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
import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lists the services registered in Hub, page by page, for the trusted-services listeners.
 */
public class RingTrustedServicesFetcherImpl extends BaseRingDataFetcher<ServiceJSON, RingTrustedServicesFetcherListener, TrustedServiceRestriction>
  implements RingTrustedServicesFetcher {
  private static final int PAGE_SIZE = 100;

  public RingTrustedServicesFetcherImpl(@NotNull RingSettings ringSettings,
                                        @NotNull HubStatusProvider hubStatusProvider,
                                        @NotNull BuildServerListenerEventDispatcher dispatcher,
                                        @NotNull ServerResponsibility serverResponsibility) {
    super(ringSettings, hubStatusProvider, dispatcher, serverResponsibility, "trusted services");
  }

  @NotNull
  @Override
  protected List<ServiceJSON> doFetchData(@Nullable Set<TrustedServiceRestriction> restrictions) {
    final ServiceClient serviceClient = myRingSettings.getAccountsClient().getServiceClient();
    final List<ServiceJSON> services = new ArrayList<ServiceJSON>();
    Page<ServiceJSON> page;
    do {
      page = serviceClient.getServicePage(null, null, services.size(), PAGE_SIZE);
      services.addAll(page.getItems());
    } while (!page.getItems().isEmpty() && services.size() < page.getTotal());
    return restrictions == null ? services
                                : FilterUtil.filterAndCopy(services, new ArrayList<ServiceJSON>(), new OrFilter<ServiceJSON>(restrictions));
  }

  @Override
  protected boolean isListenerEnabled(@NotNull RingTrustedServicesFetcherListener listener) {
    return listener.isEnabled();
  }

  @Nullable
  @Override
  protected Set<TrustedServiceRestriction> getRestrictions(@NotNull RingTrustedServicesFetcherListener listener) {
    return listener.getServiceRestrictions();
  }

  @Override
  protected void notifyDataFetched(@NotNull RingTrustedServicesFetcherListener listener, @NotNull List<ServiceJSON> data) {
    listener.onServicesFetched(data);
  }
}
