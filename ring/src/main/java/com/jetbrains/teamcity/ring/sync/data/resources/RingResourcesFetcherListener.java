/*
 * Declares a listener with an enabled flag, a non-null set of ResourceRestriction values, and a
 * callback that receives a non-null collection of fetched ResourceJSON items.
 */
package com.jetbrains.teamcity.ring.sync.data.resources;

import java.util.Collection;
import java.util.Set;

import jetbrains.buildServer.UserImplemented;
import jetbrains.jetpass.rest.dto.ResourceJSON;

import org.jetbrains.annotations.NotNull;

@UserImplemented
public interface RingResourcesFetcherListener {
  boolean isEnabled();

  @NotNull
  Set<ResourceRestriction> getResourceRestrictions();

  void onResourcesFetched(@NotNull Collection<ResourceJSON> resources);
}
