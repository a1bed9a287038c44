/*
 * Pairs an option descriptor with whether that option is currently enabled.
 */
package com.jetbrains.teamcity.ring.options;

import org.jetbrains.annotations.NotNull;

public interface RingOption {
  @NotNull
  RingOptionDescriptor getDescriptor();

  boolean isEnabled();
}
