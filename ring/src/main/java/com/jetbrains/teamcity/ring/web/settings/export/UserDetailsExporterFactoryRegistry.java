/*
 * Takes export factories one at a time; null factories are not allowed by the contract.
 */
package com.jetbrains.teamcity.ring.web.settings.export;

import jetbrains.buildServer.SystemProvided;

import org.jetbrains.annotations.NotNull;

@SystemProvided
public interface UserDetailsExporterFactoryRegistry {
  void register(@NotNull UserDetailsExporterFactory factory);
}
