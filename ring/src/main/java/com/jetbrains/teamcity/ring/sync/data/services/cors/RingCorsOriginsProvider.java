/*
 * Reports whether a set of CORS origins applies and gives that set.
 */
package com.jetbrains.teamcity.ring.sync.data.services.cors;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface RingCorsOriginsProvider {
  boolean isEnabled();

  @NotNull
  Set<String> getOrigins();
}
