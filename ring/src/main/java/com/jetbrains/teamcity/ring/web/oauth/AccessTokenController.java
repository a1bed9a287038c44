/*
 * Runs TeamCity's side of a Hub OAuth authorization-code login and stores the resulting access
 * token for the session user. A request with action=obtainToken saves a random state key in the
 * session, together with the caller's callbackUrl, and redirects the browser to Hub's authorize
 * endpoint. Hub then calls back here with state and code. doHandle consumes that one-shot session
 * entry, posts the code to Hub's token endpoint with the client id and secret, and saves the
 * token. It then redirects to the stored callback when that points at this server. Both legs build
 * the same redirect_uri from the request root URL and PATH.
 */
package com.jetbrains.teamcity.ring.web.oauth;

import com.google.gson.Gson;
import com.jetbrains.teamcity.ring.RingSettingsEx;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jetbrains.buildServer.controllers.BaseController;
import jetbrains.buildServer.controllers.SimpleView;
import jetbrains.buildServer.http.HttpUtil;
import jetbrains.buildServer.serverSide.oauth.OAuthTokensStorage;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.util.StringUtil;
import jetbrains.buildServer.web.openapi.WebControllerManager;
import jetbrains.buildServer.web.util.SessionUser;
import jetbrains.buildServer.web.util.WebUtil;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.PostMethod;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class AccessTokenController extends BaseController {

  public static final String PATH = "/hubPlugin/accessToken.html";
  /**
   * Connection id under which tokens are remembered in the OAuth tokens storage.
   */
  public static final String OAUTH_CONNECTION_ID = "JETBRAINS_HUB_ID";
  private final Gson myGson = new Gson();
  private final OAuthTokensStorage myOAuthTokensStorage;
  private final RingSettingsEx myRingSettings;

  public AccessTokenController(@NotNull RingSettingsEx ringSettings,
                               @NotNull WebControllerManager controllerManager,
                               @NotNull OAuthTokensStorage oAuthTokensStorage) {
    myRingSettings = ringSettings;
    myOAuthTokensStorage = oAuthTokensStorage;
    // Registration happens in the constructor, so the controller serves PATH as soon as it is
    // created.
    controllerManager.registerController(PATH, this);
  }

  @Override
  @Nullable
  protected ModelAndView doHandle(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception {
    // Runs before every other check, so the session entry is removed on each request, including
    // ones that fail later; a state value can be redeemed only once.
    StateObject state = getStateAndForget(request);
    if (!myRingSettings.hasServiceId()) {
      return SimpleView.createTextView("Hub authentication is not enabled in TeamCity");
    }
    String action = request.getParameter("action");
    if ("obtainToken".equals(action)) {
      return startObtainingAuthToken(request);
    }

    String stateParam = request.getParameter("state");
    // A state parameter with no matching session entry aborts the request. This covers a value
    // that was never issued, one already used, and one from another session.
    if (stateParam != null && state == null) {
      throw new RuntimeException("Parameter \"state\" is invalid");
    }
    String code = request.getParameter("code");
    // Requests lacking any of state, code or a matching session entry fall through to the
    // unknown-action text at the end.
    if (state != null && stateParam != null && code != null) {
      //this is an AuthToken request: exchange the authorization code for an access token
      UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(getClientId(), getClientSecret());
      HttpClient httpClient = HttpUtil.createHttpClient(60, new URL(getOAuthTokenUrl()), credentials);
      PostMethod method = new PostMethod(getOAuthTokenUrl());
      method.addRequestHeader("Accept", "application/json");
      method.addParameter("grant_type", "authorization_code");
      method.addParameter("code", code);
      method.addParameter("redirect_uri", WebUtil.getRootUrl(request) + PATH);//must be same as in authorization request
      int status = httpClient.executeMethod(method);

      String respText = method.getResponseBodyAsString();
      if (status == HttpStatus.SC_OK) {
        // Gson maps the JSON fields access_token and expires_in onto AccessTokenResponse; an empty
        // body yields null and the text view below.
        AccessTokenResponse atr = myGson.fromJson(respText, AccessTokenResponse.class);
        if (atr == null) {
          return SimpleView.createTextView("Could not parse response from " + getHubUrl() + ", response text: " + respText);
        }

        SUser user = SessionUser.getUser(request);
        String username = user.getUsername();
        // The token is saved only when the session user has a username; the redirect below happens
        // either way.
        if (username != null) {
          myOAuthTokensStorage.rememberToken(OAUTH_CONNECTION_ID, user, user.getUsername(), atr.getAccess_token(), "Hub", atr.getExpires_in());
        }
        String callbackUrl = state.getCallbackUrl();
        String rootUrl = WebUtil.getRootUrl(request);
        // Falls back to the server root when no callback was stored or isServerUrl rejects it, so
        // the final redirect stays on this server.
        if (callbackUrl == null || !isServerUrl(callbackUrl, rootUrl)) {
          callbackUrl = rootUrl + "/";
        }
        return new ModelAndView(new RedirectView(callbackUrl, false));
      } else {
        // A non-200 reply with a Location header is reported as a redirect so the connection URL
        // can be checked; any other status is shown with its status line.
        Header location = method.getResponseHeader("Location");
        if (location != null) {
          return SimpleView.createTextView("Got HTTP redirect to location: " + location.getValue() + ", please check URL specified in OAuth connection");
        } else {
          return SimpleView.createTextView("Invalid response, code: " + status + ", status line: " + method.getStatusLine());
        }
      }
    }

    return SimpleView.createTextView("Unknown action: " + action);
  }

  private static boolean isServerUrl(@NotNull String url, @NotNull String rootUrl) {
    if (url.equals(rootUrl) || url.startsWith(rootUrl + "/") || url.startsWith(rootUrl + "?")) {
      return true;
    }
    if (url.startsWith("//") || url.startsWith("/\\")) {
      return false;
    }
    return url.startsWith("/");
  }

  @NotNull
  private String getClientSecret() {
    return myRingSettings.getServiceSecret();
  }

  /**
   * Token endpoint on the Hub base URL after getHubUrl has dropped a trailing slash.
   */
  private String getOAuthTokenUrl() {
    String hubUrl = getHubUrl();
    return hubUrl + "/api/rest/oauth2/token";
  }

  @NotNull
  private ModelAndView startObtainingAuthToken(@NotNull HttpServletRequest request) {
    String state = generateState(request);
    String scope = "Hub";
    String redirectUri = WebUtil.getRootUrl(request) + PATH;
    // State and redirect URI are URL-encoded; the client id and the fixed scope "Hub" are appended
    // as they are.
    String hubUrl = getAuthorizeUrl()  +
                    "?response_type=code" +
                    "&client_id=" + getClientId() +
                    "&scope=" + scope +
                    "&state=" + WebUtil.encode(state) +
                    "&redirect_uri=" + WebUtil.encode(redirectUri);
    return new ModelAndView(new RedirectView(hubUrl, false));
  }

  @NotNull
  private String getClientId() {
    return myRingSettings.getServiceId().getId();
  }

  private String getAuthorizeUrl() {
    String hubUrl = getHubUrl();
    return hubUrl + "/api/rest/oauth2/auth";
  }

  @NotNull
  private String getHubUrl() {
    String hubUrl = myRingSettings.getHubBaseUrl();
    if (hubUrl.endsWith("/")) {
      hubUrl = hubUrl.substring(0, hubUrl.length() - 1);
    }
    return hubUrl;
  }

  @NotNull
  private String generateState(@NotNull HttpServletRequest request) {
    final HttpSession session = request.getSession();
    // The random hash is both the state sent to Hub and the suffix of the session attribute key,
    // so the callback finds the entry by the same value.
    String rnd = StringUtil.generateUniqueHash();
    session.setAttribute("hubOauthState_" + rnd, new StateObject(request));
    return rnd;
  }

  @Nullable
  private StateObject getStateAndForget(@NotNull HttpServletRequest request) {
    String state = request.getParameter("state");
    HttpSession session = request.getSession();
    String key = "hubOauthState_" + state;
    // The entry is read and removed in one step; a missing entry yields null, which doHandle
    // treats as no state.
    StateObject res = (StateObject) session.getAttribute(key);
    session.removeAttribute(key);
    return res;
  }

  private static class AccessTokenResponse {
    /**
     * Field names follow the JSON keys of the token response so Gson fills them directly;
     * expires_in stays 0 when the key is absent.
     */
    private String access_token;
    private int expires_in;

    public AccessTokenResponse() {
    }

    public String getAccess_token() {
      return access_token;
    }

    public int getExpires_in() {
      return expires_in;
    }
  }

  private static class StateObject {

    private final String myCallbackUrl;

    public StateObject(@NotNull HttpServletRequest request) {
      // Captured from the obtainToken request, so the target chosen before leaving for Hub is
      // still known when Hub calls back.
      myCallbackUrl = request.getParameter("callbackUrl");
    }

    public String getCallbackUrl() {
      return myCallbackUrl;
    }
  }
}
