/*
 * Supplies scope strings as a list that must not be null, though it may be empty.
 */
package com.jetbrains.teamcity.ring.web.auth;

import java.util.List;

import jetbrains.buildServer.UserImplemented;

import org.jetbrains.annotations.NotNull;

@UserImplemented
public interface CodeFlowScopeProvider {
  @NotNull
  List<String> getScopes();
}
