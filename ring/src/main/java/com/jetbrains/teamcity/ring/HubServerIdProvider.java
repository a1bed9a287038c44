package com.jetbrains.teamcity.ring;

import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells which Hub installation the settings point at: Hub's own service id, or null when it is
 * unknown or Hub can't be reached.
 */
public class HubServerIdProvider {
  @NotNull private final RingSettings myRingSettings;

  public HubServerIdProvider(@NotNull RingSettings ringSettings) {
    myRingSettings = ringSettings;
  }

  @Nullable
  public String getHubServerId() {
    try {
      String hubScope = myRingSettings.getHubClient().getOAuthClient().getHubScope();
      return StringUtil.isEmptyOrSpaces(hubScope) ? null : hubScope;
    } catch (RuntimeException e) {
      RingConstants.LOG.debug("Failed to get Hub server id", e);
      return null;
    }
  }
}
