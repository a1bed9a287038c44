/*
 * Logs in only CorsOptionsRequestPrincipal, the principal made by CorsOptionsRequestAuthorizer, by
 * setting the server security context to the no-permission CorsOptionsRequestAuthorityHolder.
 */
package com.jetbrains.teamcity.ring.web.auth.cors;

import jetbrains.buildServer.controllers.interceptors.auth.HttpLoginSupport;
import jetbrains.buildServer.serverSide.auth.ServerLoginModel;
import jetbrains.buildServer.serverSide.auth.ServerPrincipal;

import org.jetbrains.annotations.NotNull;

public class CorsOptionsRequestLoginSupport implements HttpLoginSupport {

  @NotNull private final ServerLoginModel myServerLoginModel;

  public CorsOptionsRequestLoginSupport(@NotNull ServerLoginModel serverLoginModel) {
    myServerLoginModel = serverLoginModel;
  }

  @Override
  public boolean login(@NotNull ServerPrincipal serverPrincipal) {
    // Any other principal type is declined with false, and the security context is left unchanged.
    if (!(serverPrincipal instanceof CorsOptionsRequestPrincipal)) return false;

    myServerLoginModel.updateSecurityContext(CorsOptionsRequestAuthorityHolder.INSTANCE);

    return true;
  }
}
