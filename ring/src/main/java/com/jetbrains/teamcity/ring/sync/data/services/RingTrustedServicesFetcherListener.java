/*
 * Callback for the services fetcher: it reports an enabled flag and optional restrictions, and
 * receives the fetched service list.
 */
package com.jetbrains.teamcity.ring.sync.data.services;

import java.util.List;
import java.util.Set;

import jetbrains.buildServer.UserImplemented;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@UserImplemented
public interface RingTrustedServicesFetcherListener {
  boolean isEnabled();

  /**
   * May return null, unlike the list passed to onServicesFetched, which is never null.
   */
  @Nullable
  Set<TrustedServiceRestriction> getServiceRestrictions();

  void onServicesFetched(@NotNull List<ServiceJSON> services);
}
