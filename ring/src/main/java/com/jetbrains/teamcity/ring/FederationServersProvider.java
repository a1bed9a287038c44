/*
 * Keeps the list of other TeamCity servers that is handed to the federation, and rebuilds it each
 * time the trusted-services fetcher delivers a service list. The constructor subscribes this
 * object to the fetcher. Each delivery to onServicesFetched builds a fresh list, skipping this
 * server's own service id and any service without a home URL. It then swaps that list in with a
 * single write. getServers returns a copy of the current list, or an empty list while the
 * federation option is off.
 */
package com.jetbrains.teamcity.ring;

import com.jetbrains.teamcity.ring.sync.data.services.RingTrustedServicesFetcher;
import com.jetbrains.teamcity.ring.sync.data.services.RingTrustedServicesFetcherListener;
import com.jetbrains.teamcity.ring.sync.data.services.TrustedServiceRestriction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import jetbrains.buildServer.federation.TeamCityServer;
import jetbrains.buildServer.federation.TeamCityServersProvider;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FederationServersProvider implements TeamCityServersProvider, RingTrustedServicesFetcherListener {

  /**
   * Starts empty until the first fetch. It is replaced as a whole and never changed in place, and
   * volatile lets readers on other threads see either the old or the new complete list.
   */
  @NotNull private volatile List<TeamCityServer> myServers;
  @NotNull private final RingSettings myRingSettings;

  public FederationServersProvider(@NotNull final RingTrustedServicesFetcher ringTrustedServicesFetcher,
                                   @NotNull final RingSettings ringSettings) {
    myServers = new ArrayList<TeamCityServer>();
    myRingSettings = ringSettings;
    // After this call, each fetched service list reaches onServicesFetched.
    ringTrustedServicesFetcher.addListener(this);
  }

  @NotNull
  @Override
  public Iterable<TeamCityServer> getServers() {
    if (!InternalOptions.isFederationFeatureEnabled()) {
      return Collections.emptyList();
    }
    // Returns a copy, so callers cannot change the shared list.
    return new ArrayList<TeamCityServer>(myServers);
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  @Nullable
  @Override
  public Set<TrustedServiceRestriction> getServiceRestrictions() {
    return Collections.singleton(new TrustedServiceRestriction("TeamCity", "JetBrains"));
  }

  @Override
  public void onServicesFetched(@NotNull final List<ServiceJSON> services) {
    final List<TeamCityServer> servers = new ArrayList<TeamCityServer>();
    for (ServiceJSON service : services) {
      final RingId myId = myRingSettings.getServiceId();
      final String otherId = service.getId();
      // skip this server itself and services without a home URL
      if (myId.getId().equals(otherId) || service.getHomeUrl() == null) continue;
      final TeamCityServer server = new TeamCityServer(service.getHomeUrl());
      server.setName(service.getName());
      servers.add(server);
    }
    // A single assignment publishes the finished list. An empty service list clears all known
    // servers.
    myServers = servers;
  }


}
