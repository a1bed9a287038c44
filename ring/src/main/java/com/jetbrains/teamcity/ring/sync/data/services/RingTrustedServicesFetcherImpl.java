/*
 * Fetches all services registered in Hub and hands them to the trusted-services listeners, filling
 * in the hooks of BaseRingDataFetcher. doFetchData loads every page of services through the
 * accounts client from the settings. The other three overrides read a listener's enabled flag and
 * its restrictions, and deliver the list to it.
 */
package com.jetbrains.teamcity.ring.sync.data.services;

import com.jetbrains.teamcity.ring.HubStatusProvider;
import com.jetbrains.teamcity.ring.RingSettings;
import com.jetbrains.teamcity.ring.sync.accounts.RingFetcherUtil;
import com.jetbrains.teamcity.ring.sync.data.BaseRingDataFetcher;

import java.util.List;
import java.util.Set;

import jetbrains.buildServer.serverSide.BuildServerListenerEventDispatcher;
import jetbrains.buildServer.serverSide.ServerResponsibility;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lists the services registered in Hub, page by page, for the trusted-services listeners.
 */
public class RingTrustedServicesFetcherImpl extends BaseRingDataFetcher<ServiceJSON, RingTrustedServicesFetcherListener, TrustedServiceRestriction>
  implements RingTrustedServicesFetcher {
  public RingTrustedServicesFetcherImpl(@NotNull RingSettings ringSettings,
                                        @NotNull HubStatusProvider hubStatusProvider,
                                        @NotNull BuildServerListenerEventDispatcher dispatcher,
                                        @NotNull ServerResponsibility serverResponsibility) {
    // Passes the shared settings, Hub status, event dispatcher and server responsibility to the
    // base class, together with the text "trusted services" for this kind of data.
    super(ringSettings, hubStatusProvider, dispatcher, serverResponsibility, "trusted services");
  }

  @NotNull
  @Override
  protected List<ServiceJSON> doFetchData(@Nullable Set<TrustedServiceRestriction> restrictions) {
    // Each listener is narrowed to its own restrictions by the base class.
    final BaseAccountsClient client = myRingSettings.getAccountsClient();
    // The restrictions argument is not used here, and null goes in for the two leading parameters
    // of getServicePage. RingFetcherUtil.loadAll supplies the skip and top values for each page
    // request.
    return RingFetcherUtil.loadAll((skip, top) -> client.getServiceClient().getServicePage(null, null, skip, top));
  }

  @Override
  protected boolean isListenerEnabled(@NotNull RingTrustedServicesFetcherListener listener) {
    // A listener decides for itself whether it is enabled.
    return listener.isEnabled();
  }

  @Nullable
  @Override
  protected Set<TrustedServiceRestriction> getRestrictions(@NotNull RingTrustedServicesFetcherListener listener) {
    // The listener may return null here, as the annotation allows.
    return listener.getServiceRestrictions();
  }

  @Override
  protected void notifyDataFetched(@NotNull RingTrustedServicesFetcherListener listener, @NotNull List<ServiceJSON> data) {
    // The listener receives the list as it was passed in.
    listener.onServicesFetched(data);
  }
}
