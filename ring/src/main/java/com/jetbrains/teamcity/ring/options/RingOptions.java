/*
 * Lists option descriptors and options, and answers whether a given descriptor's option is
 * enabled.
 */
package com.jetbrains.teamcity.ring.options;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface RingOptions {
  @NotNull
  List<RingOptionDescriptor> getDescriptors();

  @NotNull
  List<RingOption> getOptions();

  boolean isEnabled(@NotNull RingOptionDescriptor descriptor);
}
