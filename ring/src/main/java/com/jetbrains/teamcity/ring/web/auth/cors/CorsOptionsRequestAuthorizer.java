/*
 * Decides whether an incoming request is a CORS preflight that may pass authentication without
 * credentials. It returns null when the origins provider reports CORS as disabled, when the method
 * is not OPTIONS, or when the Origin is missing or blank. Otherwise it returns an authenticated
 * result carrying a CorsOptionsRequestPrincipal.
 */
package com.jetbrains.teamcity.ring.web.auth.cors;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.teamcity.ring.sync.data.services.cors.RingCorsOriginsProvider;
import com.jetbrains.teamcity.ring.web.api.BaseRingController;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.controllers.interceptors.auth.HttpAuthenticationResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CorsOptionsRequestAuthorizer {

  @NotNull private final RingCorsOriginsProvider myCorsOriginsProvider;

  public CorsOptionsRequestAuthorizer(@NotNull RingCorsOriginsProvider corsOriginsProvider) {
    myCorsOriginsProvider = corsOriginsProvider;
  }

  @Nullable
  public HttpAuthenticationResult processCorsOptionsRequest(@NotNull HttpServletRequest request) throws IOException {
    if (!myCorsOriginsProvider.isEnabled()) {
      return null;
    }
    // The method name is compared ignoring case, so "options" also matches, and an Origin made
    // only of whitespace counts as absent.
    if (!BaseRingController.METHOD_OPTIONS.equalsIgnoreCase(request.getMethod()) ||
        StringUtil.isEmptyOrSpaces(BaseRingController.getOrigin(request))) {
      return null;
    }

   return HttpAuthenticationResult.authenticated(new CorsOptionsRequestPrincipal(), false);

  }


}
