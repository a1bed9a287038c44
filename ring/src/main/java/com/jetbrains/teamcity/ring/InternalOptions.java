/*
 * Gives three static switches for the plugin: federation, the Hub header, and the sync period in
 * seconds.
 */
package com.jetbrains.teamcity.ring;

import jetbrains.buildServer.serverSide.TeamCityProperties;
import jetbrains.buildServer.util.StringUtil;

/**
 * Plugin switches read from the host's internal properties on every call.
 */
public class InternalOptions {
  public static boolean isFederationFeatureEnabled() {
    return TeamCityProperties.getBoolean("teamcity.hubPlugin.federation.enabled");
  }

  public static int getSyncPeriodInSeconds() {
    // An absent property yields "60", and the fallback argument 60 covers a value that fails to
    // parse.
    return StringUtil.parseInt(TeamCityProperties.getProperty("teamcity.hubPlugin.syncPeriodInSeconds", "60"), 60);
  }

  public static boolean isRingHeaderEnabled() {
    return TeamCityProperties.getBoolean("teamcity.hubPlugin.header.enabled");
  }
}
