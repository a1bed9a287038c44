/*
 * Acts as a server HTTP authentication scheme that runs Hub's OAuth2 authorization-code flow. Each
 * request first goes through the CORS preflight check. On RingLoginController.PATH, a code is
 * exchanged for a token, which is verified, mapped to a RingId and turned into a server principal;
 * an error parameter sets the login page's error flag instead. When login is forced on that path,
 * or HTTP auth is forced by the module properties, the browser is redirected to Hub. Every other
 * request gets notApplicable, which leaves it to other schemes.
 */
package com.jetbrains.teamcity.ring.web.auth;

import com.intellij.hub.auth.oauth2.token.AccessToken;
import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.teamcity.ring.RingConstants;
import com.jetbrains.teamcity.ring.RingId;
import com.jetbrains.teamcity.ring.RingSettingsEx;
import com.jetbrains.teamcity.ring.RingUtil;
import com.jetbrains.teamcity.ring.auth.RingAuthModuleType;
import com.jetbrains.teamcity.ring.auth.ServerPrincipalCreator;
import com.jetbrains.teamcity.ring.web.RingProfilePluginsRegister;
import com.jetbrains.teamcity.ring.web.auth.cors.CorsOptionsRequestAuthorizer;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.buildServer.controllers.interceptors.auth.HttpAuthenticationResult;
import jetbrains.buildServer.controllers.interceptors.auth.HttpAuthenticationSchemeAdapter;
import jetbrains.buildServer.serverSide.auth.LoginConfiguration;
import jetbrains.buildServer.web.util.WebUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Logs users in through Hub's sign-in page: sends the browser to Hub when login is forced, and
 * authenticates the user when Hub comes back to RingLoginController.PATH with a code.
 */
public class RingSsoAuthScheme extends HttpAuthenticationSchemeAdapter implements RingAuthModuleType {
  @NotNull private static final Logger LOG = RingConstants.AUTH_LOG;
  @NotNull private final RingSettingsEx myRingSettings;
  @NotNull private final CodeFlowFactory myCodeFlowFactory;
  @NotNull private final ServerPrincipalCreator myServerPrincipalCreator;
  @NotNull private final CorsOptionsRequestAuthorizer myCorsOptionsRequestAuthorizer;

  public RingSsoAuthScheme(@NotNull LoginConfiguration loginConfiguration,
                           @NotNull RingSettingsEx ringSettings,
                           @NotNull CodeFlowFactory codeFlowFactory,
                           @NotNull ServerPrincipalCreator serverPrincipalCreator,
                           @NotNull CorsOptionsRequestAuthorizer corsOptionsRequestAuthorizer,
                           @NotNull RingProfilePluginsRegister ringProfilePluginsRegister) {
    myRingSettings = ringSettings;
    myCodeFlowFactory = codeFlowFactory;
    myServerPrincipalCreator = serverPrincipalCreator;
    myCorsOptionsRequestAuthorizer = corsOptionsRequestAuthorizer;
    // Both registrations pass this before the constructor ends, so all fields are assigned first.
    // Creating the bean is enough to make the module type known to the login configuration and to
    // the profile plugins.
    loginConfiguration.registerAuthModuleType(this);
    ringProfilePluginsRegister.registerProfilePluginsFor(this);
  }

  @NotNull
  @Override
  public String getName() {
    return "Hub-SSO";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "Single sign-on via Hub";
  }

  @NotNull
  @Override
  public HttpAuthenticationResult processAuthenticationRequest(@NotNull HttpServletRequest request,
                                                               @NotNull HttpServletResponse response,
                                                               @NotNull Map<String, String> properties) throws IOException {
    // Preflight requests are settled before anything else, so they never trigger the login
    // redirect; any non-null result ends processing here.
    HttpAuthenticationResult corsResult = myCorsOptionsRequestAuthorizer.processCorsOptionsRequest(request);
    if (corsResult != null) {
      return corsResult;
    }
    // The path is compared without the servlet context, so it matches under any context the server
    // runs in.
    boolean loginPath = RingLoginController.PATH.equals(WebUtil.getPathWithoutContext(request));
    if (loginPath) {
      // When a request carries both a code and an error, the code wins, because it is checked
      // first.
      String code = request.getParameter(RingLoginController.CODE_PARAM);
      if (code != null) {
        return authenticate(request, code, properties);
      }
      String error = request.getParameter(RingLoginController.ERROR_PARAM);
      if (error != null) {
        LOG.info("Hub login failed: " + error);
        // The login page then offers to log in to Hub again.
        RingLoginController.setErrorFlag(request);
        return HttpAuthenticationResult.notApplicable();
      }
    }
    // On the login path the state is null. Elsewhere it is the requested URI plus any query: a
    // forced request to /ctx/overview.html?tab=1 gives the state "/ctx/overview.html?tab=1", and
    // one with no query gives just "/ctx/overview.html".
    if ((loginPath && RingLoginController.isForceLogin(request)) || RingUtil.isHttpAuthForced(properties)) {
      // Back from Hub, RingLoginController goes to the state; without one, to the remembered page.
      String state = loginPath ? null : request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
      // Relogin is read from the request, while offline access is never asked for here. The
      // browser later comes back to PATH with either a code or an error.
      response.sendRedirect(myCodeFlowFactory.createLoginFlow(request, state, RingLoginController.isRelogin(request), false).getAuthUri().toASCIIString());
      // This request ends unauthenticated; the user is authenticated only on the later return that
      // carries a code.
      return HttpAuthenticationResult.unauthenticated();
    }
    return HttpAuthenticationResult.notApplicable();
  }

  @NotNull
  private HttpAuthenticationResult authenticate(@NotNull HttpServletRequest request, @NotNull String code, @NotNull Map<String, String> properties) {
    try {
      // The service id and secret identify this server to Hub. OAuth2 requires the redirect URI
      // sent with the code to equal the one used in the authorization request, so it is rebuilt
      // from the request's root URL plus PATH.
      AccessToken token = myRingSettings.getHubClient().getOAuthClient().authCodeTokenFlow()
        .clientId(myRingSettings.getServiceId().getId())
        .clientSecret(myRingSettings.getServiceSecret())
        .redirectUri(WebUtil.getRootUrl(request) + RingLoginController.PATH)
        .code(code)
        .build().getToken();
      // A failed verification throws and ends in the catch below, before any user is read from the
      // token.
      myRingSettings.getRequestValidator().verify(token);
      RingId ringId = RingId.createFrom(token.getUser());
      // A token with no usable user id is handled like any other failure, through the catch below.
      if (ringId == null) {
        throw new IllegalStateException("User id is null");
      }
      // Only the first element of the pair returned by getServerPrincipal becomes the
      // authenticated principal.
      return HttpAuthenticationResult.authenticated(myServerPrincipalCreator.getServerPrincipal(properties, ringId).getFirst(), false);
    } catch (Exception e) {
      // Every failure, whether in the token exchange, verification or the principal lookup, is
      // logged and sets the error flag. It yields notApplicable instead of propagating the
      // exception.
      LOG.warnAndDebugDetails("Authentication in Hub failed", e);
      RingLoginController.setErrorFlag(request);
      return HttpAuthenticationResult.notApplicable();
    }
  }
}
