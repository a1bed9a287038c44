package com.jetbrains.teamcity.ring;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HubStatusProvider {
  @NotNull
  HubStatus getActualHubStatus();

  @NotNull
  HubStatus getHubStatus();

  /**
   * May return null, unlike getHubStatus and getActualHubStatus, which are declared never to.
   */
  @Nullable
  HubStatus getCachedHubStatus();

  void resetHubStatusCache();

  /**
   * Checks whether the specified {@code hubStatus} is still up-to-date.
   *
   * @param hubStatus Hub status to check
   * @return {@code true} if the status is up-to-date
   */
  boolean isUpToDate(@NotNull HubStatus hubStatus);
}
