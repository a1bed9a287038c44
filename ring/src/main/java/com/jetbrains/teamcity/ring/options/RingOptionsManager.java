/*
 * Takes option descriptors for registration and hands out a RingOptions object for querying
 * options.
 */
package com.jetbrains.teamcity.ring.options;

import jetbrains.buildServer.SystemProvided;

import org.jetbrains.annotations.NotNull;

@SystemProvided
public interface RingOptionsManager {
  void registerRingOption(@NotNull RingOptionDescriptor descriptor);

  @NotNull
  RingOptions getOptions();
}
