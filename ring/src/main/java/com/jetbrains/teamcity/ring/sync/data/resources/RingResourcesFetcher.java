/*
 * Lets listeners subscribe, through addListener, to a fetcher of Ring resources.
 */
package com.jetbrains.teamcity.ring.sync.data.resources;

import jetbrains.buildServer.SystemProvided;

import org.jetbrains.annotations.NotNull;

@SystemProvided
public interface RingResourcesFetcher {
  void addListener(@NotNull RingResourcesFetcherListener listener);
}
