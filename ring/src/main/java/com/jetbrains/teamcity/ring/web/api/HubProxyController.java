/*
 * Forwards a logged-in user's GET request made under the proxy path to the Hub service and writes
 * Hub's reply back as this request's response. doDoHandle first checks the Hub status and the
 * session user, then builds the target URL: getHubRequestUrl joins the Hub client's base URL, the
 * path remainder from getHubRequestPath and any query string. It then picks an authenticator for
 * the Hub scope, runs the request through a commons-httpclient client and copies the status,
 * headers and body across. Each failed check throws an exception before any request to Hub is
 * sent, and any method other than GET is rejected.
 */
package com.jetbrains.teamcity.ring.web.api;

import com.intellij.openapi.util.io.StreamUtil;
import com.jetbrains.teamcity.ring.HubStatusProvider;
import com.jetbrains.teamcity.ring.RingId;
import com.jetbrains.teamcity.ring.RingSettingsEx;
import com.jetbrains.teamcity.ring.RingUtil;
import com.jetbrains.teamcity.ring.auth.http.HttpAuthenticator;
import com.jetbrains.teamcity.ring.auth.http.RingAuthProvider;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.buildServer.Used;
import jetbrains.buildServer.http.HttpUtil;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.util.StringUtil;
import jetbrains.buildServer.web.util.SessionUser;
import jetbrains.buildServer.web.util.WebUtil;
import jetbrains.jetpass.client.hub.HubClient;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.servlet.ModelAndView;

/**
 * Proxies HTTP requests to the Hub service.
 */
@Used("Ring Header")
public class HubProxyController extends BaseRingController {

  @NotNull
  private static final String PATH = "~hub";
  @NotNull
  public static final String FULL_PATH = getFullPath(PATH);

  @NotNull
  private final RingSettingsEx myRingSettings;
  @NotNull
  private final HubStatusProvider myHubStatusProvider;
  @NotNull
  private final RingAuthProvider myAuthProvider;

  public HubProxyController(@NotNull final RingControllerContext context,
                            @NotNull final RingSettingsEx ringSettings,
                            @NotNull final HubStatusProvider hubStatusProvider,
                            @NotNull final RingAuthProvider authProvider) {
    super(context, PATH, PATH + "/**");
    myRingSettings = ringSettings;
    myHubStatusProvider = hubStatusProvider;
    myAuthProvider = authProvider;
  }


  @Nullable
  @Override
  protected ModelAndView doDoHandle(@NotNull final HttpServletRequest request, @NotNull final HttpServletResponse response)
    throws Exception {
    // A non-null error message from the current Hub status stops the request before any user or
    // URL work is done.
    final String error = myHubStatusProvider.getActualHubStatus().getErrorMessage();
    if (error != null) {
      throw new IllegalStateException(error);
    }

    final SUser user = SessionUser.getUser(request);
    if (user == null) {
      throw new IllegalStateException("You are not logged in");
    }

    final HubClient hubClient = myRingSettings.getHubClient();

    final URL hubRequestUrl = getHubRequestUrl(request, hubClient);

    final RingId hubServiceId = RingId.createFrom(hubClient.getOAuthClient().getHubScope());
    if (hubServiceId == null) {
      throw new IllegalStateException("Failed to determine Hub service ID");
    }
    final HttpAuthenticator authenticator = myAuthProvider.getAuthenticator(hubServiceId, "Hub proxy");
    // With basic auth, only the guest user may proceed; any other user has no access token for Hub
    // and gets an exception naming them.
    if (authenticator.isBasicAuth() && !RingUtil.isGuestUser(user)) {
      throw new IllegalStateException("Failed to get access token for the user: " + user.getUsername());
    }

    // The timeout setting is in milliseconds and is cut to whole seconds by integer division, so
    // 30000 becomes 30 and anything under 1000 becomes 0.
    final HttpClient httpClient = HttpUtil.createHttpClient(
      myRingSettings.getHubClientTimeoutMillis() / 1000,
      hubRequestUrl,
      authenticator.getCredentials(),
      authenticator.isBasicAuth());

    final HttpMethod method = getHttpMethod(request, hubRequestUrl);
    // Applied after the method object exists because the auth scheme is set on the method itself,
    // not on the client.
    authenticator.applyAuthScheme(method);

    try {
      final int statusCode = httpClient.executeMethod(method);

      response.setStatus(statusCode);

      // Every Hub response header is added as is, so repeated headers stay repeated.
      for (Header h : method.getResponseHeaders()) {
        response.addHeader(h.getName(), h.getValue());
      }
      final InputStream is = method.getResponseBodyAsStream();
      // A reply with no body gives a null stream, and then only the status and headers are sent.
      if (is != null) {
        StreamUtil.copyStreamContent(is, response.getOutputStream());
      }
    } finally {
      // Runs even when execution or copying throws, so the connection is always released.
      method.releaseConnection();
    }

    // The response has already been written directly, so no view is returned.
    return null;
  }

  @NotNull
  private static URL getHubRequestUrl(@NotNull final HttpServletRequest request,
                                      @NotNull final HubClient hubClient) {
    final StringBuilder sb = new StringBuilder(hubClient.getBaseUrl());
    sb.append(getHubRequestPath(request));

    final String queryString = request.getQueryString();
    // A null, empty or blank query string adds no "?" to the URL.
    if (!StringUtil.isEmptyOrSpaces(queryString)) {
      sb.append('?').append(queryString);
    }

    final URL requestUrl;
    try {
      requestUrl = new URL(sb.toString());
    } catch (MalformedURLException e) {
      // Wraps the parse failure so the message shows the full URL that was built.
      throw new IllegalArgumentException("Bad URL: " + sb +". " + e);
    }
    return requestUrl;
  }

  @NotNull
  private static String getHubRequestPath(@NotNull final HttpServletRequest request) {
    final String teamcityPath = WebUtil.getPathWithoutContext(request);
    final int proxyStartIndex = teamcityPath.indexOf(FULL_PATH);
    if (proxyStartIndex == -1) {
      throw new IllegalArgumentException("Failed to extract Hub URL from the request path: " + teamcityPath);
    }

    // Returns everything after the first occurrence of FULL_PATH, so a path ending in FULL_PATH +
    // "/api/users" gives "/api/users", and a path ending exactly at FULL_PATH gives an empty
    // string.
    return teamcityPath.substring(proxyStartIndex + FULL_PATH.length());
  }

  @NotNull
  private static HttpMethod getHttpMethod(@NotNull final HttpServletRequest request,
                                          @NotNull final URL requestUrl) {
    if (isGet(request)) {
      return new GetMethod(requestUrl.toExternalForm());
    }

    throw new IllegalArgumentException("Method is not supported: " + request.getMethod());
  }
}
