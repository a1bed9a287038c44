/*
 * Accepts scope providers one at a time; null providers are not allowed by the contract.
 */
package com.jetbrains.teamcity.ring.web.auth;

import jetbrains.buildServer.SystemProvided;

import org.jetbrains.annotations.NotNull;

@SystemProvided
public interface CodeFlowScopeProviderRegistry {
  void registerScopeProvider(@NotNull CodeFlowScopeProvider scopeProvider);
}
