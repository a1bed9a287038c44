/*
 * Declares the Ring integration settings: an on/off flag, the accounts and Hub clients, the
 * service id with a presence check, per-name internal property checks, and conversion of a service
 * URL to an internal URL.
 */
package com.jetbrains.teamcity.ring;

import jetbrains.buildServer.SystemProvided;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.hub.HubClient;

import org.jetbrains.annotations.NotNull;

@SystemProvided
public interface RingSettings {
  boolean isRingIntegrationEnabled();

  @NotNull
  BaseAccountsClient getAccountsClient();

  @NotNull
  HubClient getHubClient();

  @NotNull
  RingId getServiceId();

  boolean hasServiceId();

  boolean isInternalPropertyEnabled(@NotNull String propertyName);

  @NotNull
  String toInternalUrl(@NotNull String serviceType, @NotNull RingId serviceId, @NotNull String serviceUrl);
}
