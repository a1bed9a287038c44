/*
 * Builds OAuth2 code flows for a request: a login flow with an optional state and relogin and
 * offline flags, and a logout flow. RingSsoAuthScheme redirects the browser to the login flow's
 * auth URI.
 */
package com.jetbrains.teamcity.ring.web.auth;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import jetbrains.jetpass.client.oauth2.auth.OAuth2CodeFlow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CodeFlowFactory {
  @NotNull
  OAuth2CodeFlow createLoginFlow(@NotNull HttpServletRequest request, @Nullable String state, boolean relogin, boolean offline) throws IOException;

  @NotNull
  OAuth2CodeFlow createLogoutFlow(@NotNull HttpServletRequest request);
}
