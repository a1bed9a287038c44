package com.jetbrains.teamcity.ring.web.auth.cors;

import jetbrains.buildServer.serverSide.auth.ServerPrincipal;

/**
 * Principal of an authenticated CORS preflight request; it stands for no user.
 */
public class CorsOptionsRequestPrincipal extends ServerPrincipal {
  public CorsOptionsRequestPrincipal() {
    super(null, "CORS OPTIONS request");
  }
}
