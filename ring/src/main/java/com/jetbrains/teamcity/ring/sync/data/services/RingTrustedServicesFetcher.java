/*
 * Accepts listeners to be notified with fetched service lists; registering is its only operation.
 */
package com.jetbrains.teamcity.ring.sync.data.services;

import jetbrains.buildServer.SystemProvided;

import org.jetbrains.annotations.NotNull;

@SystemProvided
public interface RingTrustedServicesFetcher {
  void addListener(@NotNull RingTrustedServicesFetcherListener listener);
}
