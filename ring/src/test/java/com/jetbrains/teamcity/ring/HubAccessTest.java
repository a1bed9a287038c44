package com.jetbrains.teamcity.ring;

import com.google.gson.JsonObject;
import com.jetbrains.teamcity.ring.StandIns.Browser;
import com.jetbrains.teamcity.ring.StandIns.Response;
import com.jetbrains.teamcity.ring.sync.data.services.RingTrustedServicesFetcherImpl;
import com.jetbrains.teamcity.ring.web.api.BaseJsonController;
import com.jetbrains.teamcity.ring.web.api.HubProxyController;
import com.jetbrains.teamcity.ring.web.api.RingControllerContext;
import com.jetbrains.teamcity.ring.web.auth.cors.CorsOptionsRequestAuthorityHolder;
import com.jetbrains.teamcity.ring.web.oauth.AccessTokenController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.controllers.AuthorizationInterceptorImpl;
import jetbrains.buildServer.federation.TeamCityServer;
import jetbrains.buildServer.serverSide.auth.AuthorityHolder;
import jetbrains.buildServer.serverSide.oauth.OAuthTokensStorage;
import jetbrains.buildServer.util.PropertiesUtil;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.OptionsMethod;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import standin.hub.HubData;

import static org.junit.jupiter.api.Assertions.*;

public class HubAccessTest {
  /**
   * Response header name whose value is compared with the request's Origin in
   * corsOnlyFromFetchedOrigins.
   */
  private static final String ORIGIN = "Access-Control-Allow-Origin";
  private static StandIns ourStandIns;
  private static String ourHost;
  private static String ourProxy;
  /**
   * The "name=value" part of the Set-Cookie header from the most recent login;
   * corsOnlyFromFetchedOrigins sends it by hand because its HttpClient keeps no Browser cookies.
   */
  private static String ourSession;
  /**
   * Filled by the checker registered in start on each request under the proxy path, so a test can
   * see which authority holder a proxy request was checked with; requests arrive on server
   * threads, hence the AtomicReference.
   */
  private static final AtomicReference<AuthorityHolder> ourProxyHolder = new AtomicReference<AuthorityHolder>();

  @BeforeAll
  static void start() throws Exception {
    // One environment serves every test here, so users, tokens and settings left by one test are
    // visible to the tests after it.
    ourStandIns = StandIns.start("", null);
    ourHost = ourStandIns.host.getUrl();
    // A Hub REST path behind the proxy controller's path; proxiesGetWithUsersToken expects the
    // answer to name the admin's Hub id.
    ourProxy = ourHost + HubProxyController.FULL_PATH + "/api/rest/users/me";
    // The instance is not stored, yet jsonControllerParams reaches it at /app/ring/echo.
    new Echo(ourStandIns.bean(RingControllerContext.class));
    // The checker only records the holder and never refuses the request.
    ourStandIns.bean(AuthorizationInterceptorImpl.class).addPathBasedPermissionsChecker(HubProxyController.FULL_PATH + "/**", (holder, request) -> ourProxyHolder.set(holder));
  }

  @AfterAll
  static void stop() throws Exception {
    ourStandIns.close();
  }

  @Test
  void obtainsTokenThroughHub() throws Exception {
    // The whole token flow for carol: Hub's redirect back leads to the requested page, exactly one
    // token is stored for her under the access-token OAuth connection, and a second visit with the
    // same code and state answers 500.
    Browser browser = login("carol");
    Response callback = throughHub(browser, "carol", "/overview.html");
    assertEquals(ourHost + "/overview.html", browser.get(callback.location).location);
    assertEquals(1, ourStandIns.bean(OAuthTokensStorage.class).getUserTokens(AccessTokenController.OAUTH_CONNECTION_ID, ourStandIns.users().findUserAccount(null, "carol")).size());
    assertEquals(500, browser.get(callback.location).status);
  }

  @Test
  void tokenCallbackRules() throws Exception {
    Browser browser = login("alice");
    // A callback on a foreign host is not followed; the flow ends on the TeamCity root instead.
    assertEquals(ourHost + "/", browser.get(throughHub(browser, "alice", "http://evil.example.com/").location).location);
    ourStandIns.changeSetting("hub.service.id", "");
    try {
      assertTrue(browser.get(ourHost + AccessTokenController.PATH + "?action=obtainToken").body.contains("authentication is not enabled"));
    } finally {
      ourStandIns.changeSetting("hub.service.id", StandIns.SERVICE_ID);
    }
  }

  @Test
  void proxiesGetWithUsersToken() throws Exception {
    // withToken has already finished the token flow, so this request is proxied with the admin's
    // Hub token.
    Response response = withToken("admin").get(ourProxy);
    assertEquals(200, response.status, response.body);
    assertTrue(response.connection.getContentType().startsWith("application/json"));
    assertTrue(response.body.contains("\"user-admin\""), response.body);
  }

  @Test
  void proxyAnswers400() throws Exception {
    // An anonymous browser with no session is refused.
    assertEquals(400, ourStandIns.browser().get(ourProxy).status);
    Browser admin = withToken("admin");
    // A POST is refused even when the user has a token.
    assertEquals(400, admin.send("POST", ourProxy, "").status);
    // bob is logged in but has never gone through the token flow, so he has no token.
    assertEquals(400, login("bob").get(ourProxy).status);
    HubData.Service service = ourStandIns.hub.getData().service(StandIns.SERVICE_ID);
    // Changing the secret on the Hub side means TeamCity's service credentials no longer match.
    service.secret = "wrong";
    try {
      assertEquals(400, admin.get(ourProxy).status);
    } finally {
      service.secret = StandIns.SERVICE_SECRET;
      // Asks for the Hub status again after the secret is back, so later tests meet a status
      // computed with the right secret.
      ourStandIns.bean(HubStatusProvider.class).getActualHubStatus();
    }
  }

  @Test
  void corsOnlyFromFetchedOrigins() throws Exception {
    // Turns on CORS for trusted services, then run() fetches Hub's trusted services; the test
    // expects build2.example.com among the fetched origins.
    option("teamcity.hubPlugin.enableCorsForTrustedServices", "true");
    ourStandIns.bean(RingTrustedServicesFetcherImpl.class).run();
    String origin = "http://build2.example.com";
    // An origin that was not fetched, on a GET without a session, gets 400.
    assertEquals(400, cors(new GetMethod(ourProxy), "http://evil.example.com"));
    OptionsMethod preflight = new OptionsMethod(ourProxy);
    preflight.setRequestHeader("Access-Control-Request-Method", "GET");
    // A preflight from a fetched origin answers 204 with that origin echoed, and the recorded
    // holder shows it was authorized as a CORS options request rather than as a user.
    assertEquals(204, cors(preflight, origin));
    assertEquals(origin, preflight.getResponseHeader(ORIGIN).getValue());
    assertSame(CorsOptionsRequestAuthorityHolder.INSTANCE, ourProxyHolder.get());
    // Called only so that ourSession holds a session whose user has a Hub token; the returned
    // browser is dropped.
    withToken("admin");
    GetMethod get = new GetMethod(ourProxy);
    get.setRequestHeader("Cookie", ourSession);
    // A real GET from the fetched origin with that session is proxied and also gets its origin
    // echoed.
    assertEquals(200, cors(get, origin));
    assertEquals(origin, get.getResponseHeader(ORIGIN).getValue());
  }

  @Test
  void jsonControllerParams() throws Exception {
    Browser browser = ourStandIns.browser();
    // The JSON body becomes params and Echo returns it unchanged.
    assertEquals("{\"a\":1}", browser.send("POST", ourHost + "/app/ring/echo", "{\"a\":1}", "Content-Type", "application/json").body);
    // A GET that passes params=1 in the query answers 400.
    assertEquals(400, browser.get(ourHost + "/app/ring/echo?params=1").status);
  }

  @Test
  void headerOnlyForQualifyingUserWhileOn() throws Exception {
    // Admin links the guest account to the Hub id "guest" through the edit-user form, so guest
    // qualifies for the header.
    login("admin").post(ourHost + "/admin/editUser.html?userId=" + ourStandIns.users().getGuestUser().getId(), RingConstants.RING_ID_PROPERTY.getKey(), "guest");
    Browser guest = login("guest");
    option("teamcity.hubPlugin.header.enabled", "true");
    // With the option on the header shows for guest, not for alice, and after the option is set to
    // false it is gone for guest too.
    assertTrue(overview(guest).contains("id=\"hubHeader\""));
    assertFalse(overview(login("alice")).contains("hubHeader"));
    option("teamcity.hubPlugin.header.enabled", "false");
    assertFalse(overview(guest).contains("hubHeader"));
  }

  @Test
  void publishesOtherServersAndOrigins() throws Exception {
    // Two extra TeamCity services are registered in Hub, the second with no home URL.
    HubData.Service other = register("http://127.0.0.1:1");
    register("http://127.0.0.1:2").homeUrl = null;
    HubData.Service own = ourStandIns.hub.getData().service(StandIns.SERVICE_ID);
    // Our own service takes the first one's application name and vendor; the assertions below
    // expect the first service to be the only server published.
    own.applicationName = other.applicationName;
    own.vendor = other.vendor;
    // Removes rest.cors.origins.fixed and sets a fixed origin list that the fetch must keep at the
    // front.
    option("rest.cors.origins.fixed", null);
    option("rest.cors.origins", "http://fixed.example.com");
    option("teamcity.hubPlugin.enableCorsForTrustedServices", "true");
    option("teamcity.hubPlugin.federation.enabled", "true");
    ourStandIns.bean(RingTrustedServicesFetcherImpl.class).run();
    List<String> servers = new ArrayList<String>();
    for (TeamCityServer server : ourStandIns.bean(FederationServersProvider.class).getServers()) servers.add(server.getUrl());
    assertEquals(Collections.singletonList(other.homeUrl), servers);
    Properties properties = PropertiesUtil.loadProperties(new File(ourStandIns.configDir, "internal.properties"));
    assertTrue(properties.getProperty("rest.cors.origins").matches("http://fixed.example.com,.*,http://127.0.0.1:1(,.*)?"), properties.toString());
    option("teamcity.hubPlugin.federation.enabled", "false");
    // With federation off the provider yields no servers, although the services still exist in
    // Hub.
    assertFalse(ourStandIns.bean(FederationServersProvider.class).getServers().iterator().hasNext());
  }

  @NotNull
  private static HubData.Service register(@NotNull String rootUrl) throws Exception {
    Object json = TeamCityHubServiceUtil.createNewTeamCityHubService(ourStandIns.bean(RingSettingsEx.class), rootUrl, Collections.<String>emptySet());
    return ourStandIns.hub.getData().service(((ServiceJSON)json).getId());
  }

  @NotNull
  private static Browser login(@NotNull String user) throws IOException {
    Browser browser = ourStandIns.browser();
    ourSession = browser.login(ourHost, user, user).connection.getHeaderField("Set-Cookie").split(";")[0];
    return browser;
  }

  @NotNull
  private static Browser withToken(@NotNull String user) throws IOException {
    Browser browser = login(user);
    // Following Hub's redirect back completes the flow and stores the user's token.
    browser.get(throughHub(browser, user, "/").location);
    return browser;
  }

  /** Starts the token flow and logs in on Hub's form; returns Hub's redirect back with code and state. */
  @NotNull
  private static Response throughHub(@NotNull Browser browser, @NotNull String user, @NotNull String callbackUrl) throws IOException {
    // The callback URL is URL-encoded because it travels inside a query parameter.
    Response toHub = browser.get(ourHost + AccessTokenController.PATH + "?action=obtainToken&callbackUrl=" + URLEncoder.encode(callbackUrl, "UTF-8"));
    assertTrue(browser.get(toHub.location).body.contains("<form"));
    // Posts the user's credentials to Hub's login form, reached at the same location.
    return browser.post(toHub.location, "login", user, "password", user);
  }

  @NotNull
  private static String overview(@NotNull Browser browser) throws IOException {
    return browser.get(ourHost + "/overview.html").body;
  }

  /**
   * Uses a fresh HttpClient with no cookies and returns the status code; callers read response
   * headers from the method afterwards.
   */
  private static int cors(@NotNull HttpMethodBase method, @NotNull String origin) throws IOException {
    method.setRequestHeader("Origin", origin);
    return new HttpClient().executeMethod(method);
  }

  /**
   * Read-modify-write of internal.properties: other keys are kept, a null value removes the key,
   * and the file is rewritten whole.
   */
  private static void option(@NotNull String key, @Nullable String value) throws IOException {
    File file = new File(ourStandIns.configDir, "internal.properties");
    Properties properties = file.isFile() ? PropertiesUtil.loadProperties(file) : new Properties();
    if (value == null) properties.remove(key);
    else properties.setProperty(key, value);
    try (OutputStream out = new FileOutputStream(file)) {
      properties.store(out, null);
    }
  }

  /**
   * JSON controller whose answer is exactly the parsed request params, used to check how
   * BaseJsonController reads them.
   */
  private static class Echo extends BaseJsonController {
    Echo(@NotNull RingControllerContext context) {
      super(context, "echo");
    }

    @NotNull
    @Override
    protected JsonObject handle(@NotNull HttpServletRequest request, @Nullable JsonObject params) {
      return params;
    }
  }
}
