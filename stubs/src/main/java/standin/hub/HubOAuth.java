// Stand-in Hub server for local runs and tests (not Hub): the login form, authorization codes and tokens.
package standin.hub;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import standin.hub.HubData.Service;
import standin.hub.HubData.User;
import standin.hub.HubStandIn.Failure;

/**
 * {@code oauth2/auth}: GET shows a login form (skipped when the browser has a Hub session and
 * request_credentials is not "required"); POST checks login and password and redirects to
 * redirect_uri with code and state, or with error=access_denied. {@code oauth2/token}: grants
 * password, refresh_token, authorization_code, client_credentials; the client by basic auth or
 * client_id/client_secret; answers access_token, token_type, expires_in, scope, user, refresh_token.
 */
final class HubOAuth {
  private static final String SESSION_COOKIE = "HUBSESSION";

  /** What a token, refresh token or code was issued for. */
  static final class Grant {
    @Nullable final String myUser;
    @NotNull final String myClient;
    @NotNull final String myScope;
    @Nullable final String myRedirectUri;
    final boolean myOffline;
    final long myExpiresAt;

    Grant(@Nullable String user, @NotNull String client, @NotNull String scope, @Nullable String redirectUri, boolean offline, long lifetimeMillis) {
      myUser = user;
      myClient = client;
      myScope = scope;
      myRedirectUri = redirectUri;
      myOffline = offline;
      myExpiresAt = System.currentTimeMillis() + lifetimeMillis;
    }
  }

  @NotNull private final HubStandIn myHub;
  @NotNull private final Map<String, Grant> myTokens = new HashMap<String, Grant>();
  @NotNull private final Map<String, Grant> myRefreshTokens = new HashMap<String, Grant>();
  @NotNull private final Map<String, Grant> myCodes = new HashMap<String, Grant>();
  /** Hub session cookie → user id. */
  @NotNull private final Map<String, String> mySessions = new HashMap<String, String>();

  HubOAuth(@NotNull HubStandIn hub) {
    myHub = hub;
  }

  /** The grant of a live access token, or null. */
  @Nullable
  Grant accessToken(@NotNull String token) {
    Grant grant = myTokens.get(token);
    return grant == null || grant.myExpiresAt < System.currentTimeMillis() ? null : grant;
  }

  /**
   * The service authenticated by a basic Authorization header, else by client_id/client_secret;
   * 401 with "reason" not_registered or wrong_secret.
   */
  @NotNull
  Service service(@Nullable String authorization, @Nullable String clientId, @Nullable String clientSecret) {
    if (authorization != null && authorization.startsWith("Basic ")) {
      // The id and secret from the Basic header are used as they are, with no form-decoding,
      // whereas RFC 6749 has clients form-encode both before Basic encoding; a Base64 decoding
      // error is thrown here as IllegalArgumentException rather than answered as invalid_client.
      String credentials = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()), StandardCharsets.UTF_8);
      int colon = credentials.indexOf(':');
      clientId = colon < 0 ? credentials : credentials.substring(0, colon);
      clientSecret = colon < 0 ? "" : credentials.substring(colon + 1);
    }
    Service service = myHub.getData().service(clientId);
    if (service == null) throw new Failure(401, "invalid_client", "Service " + clientId + " is not registered").with("reason", "not_registered");
    if (!service.secret.equals(clientSecret)) throw new Failure(401, "invalid_client", "Wrong secret for service " + clientId).with("reason", "wrong_secret");
    return service;
  }

  void auth(@NotNull HttpExchange ex, @NotNull Map<String, String> params) throws IOException {
    Service service = myHub.getData().service(params.get("client_id"));
    String redirectUri = params.get("redirect_uri");
    if (service == null || redirectUri == null ||
        !service.redirectUris.contains(redirectUri) && (service.homeUrl == null || !redirectUri.startsWith(service.homeUrl + "/"))) {
      HubStandIn.send(ex, 400, "text/plain", "Unknown client_id, or redirect_uri not registered for it");
      return;
    }
    String state = params.get("state");
    String user;
    if (ex.getRequestMethod().equals("POST")) {
      User found = myHub.getData().userByLogin(params.get("login"));
      if (found == null || found.banned || found.password == null || !found.password.equals(params.get("password"))) {
        redirect(ex, redirectUri, "error", "access_denied", state);
        return;
      }
      user = found.id;
      String session = UUID.randomUUID().toString();
      mySessions.put(session, user);
      ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/; HttpOnly");
    } else {
      user = mySessions.get(cookie(ex));
      if (user == null || "required".equals(params.get("request_credentials"))) {
        String action = "/api/rest/oauth2/auth?" + ex.getRequestURI().getRawQuery();
        HubStandIn.send(ex, 200, "text/html", "<html><head><title>Hub stand-in: log in</title></head><body>" +
                                              "<h1>Log in to " + escape(service.name) + "</h1>" +
                                              "<form method=\"post\" action=\"" + escape(action) + "\">" +
                                              "<p>Login <input name=\"login\"></p><p>Password <input type=\"password\" name=\"password\"></p>" +
                                              "<p><input type=\"submit\" value=\"Log in\"></p></form></body></html>");
        return;
      }
    }
    String code = UUID.randomUUID().toString();
    myCodes.put(code, new Grant(user, service.id, params.getOrDefault("scope", service.id), redirectUri, "offline".equals(params.get("access_type")), 60000));
    redirect(ex, redirectUri, "code", code, state);
  }

  void token(@NotNull HttpExchange ex, @NotNull Map<String, String> params) throws IOException {
    Service service = service(ex.getRequestHeaders().getFirst("Authorization"), params.get("client_id"), params.get("client_secret"));
    String scope = params.get("scope");
    String grantType = String.valueOf(params.get("grant_type"));
    Grant grant;
    switch (grantType) {
      case "password":
        User user = myHub.getData().userByLogin(params.get("username"));
        if (user == null || user.password == null || !user.password.equals(params.get("password"))) throw invalidGrant("Wrong login or password");
        grant = new Grant(user.id, service.id, scope == null ? service.id : scope, null, true, 0);
        break;
      case "refresh_token":
        Grant refresh = myRefreshTokens.get(params.get("refresh_token"));
        if (refresh == null || !refresh.myClient.equals(service.id)) throw invalidGrant("Unknown refresh token");
        grant = new Grant(refresh.myUser, service.id, scope == null ? refresh.myScope : scope, null, false, 0);
        break;
      case "authorization_code":
        Grant code = myCodes.remove(params.get("code"));
        if (code == null || code.myExpiresAt < System.currentTimeMillis() || !code.myClient.equals(service.id) ||
            !code.myRedirectUri.equals(params.get("redirect_uri"))) {
          throw invalidGrant("Unknown or used code, or another redirect_uri");
        }
        grant = code;
        break;
      case "client_credentials":
        grant = new Grant(null, service.id, scope == null ? service.id : scope, null, false, 0);
        break;
      default:
        throw new Failure(400, "unsupported_grant_type", "Unsupported grant_type " + grantType);
    }
    User user = myHub.getData().user(grant.myUser);
    if (user != null && user.banned) throw invalidGrant("User " + user.login + " is banned");
    int lifetime = myHub.getData().tokenLifetimeSeconds;
    String token = UUID.randomUUID().toString();
    myTokens.put(token, new Grant(grant.myUser, grant.myClient, grant.myScope, null, false, lifetime * 1000L));
    Map<String, Object> answer = new LinkedHashMap<String, Object>();
    answer.put("access_token", token);
    answer.put("token_type", "Bearer");
    answer.put("expires_in", lifetime);
    answer.put("scope", grant.myScope);
    if (grant.myUser != null) answer.put("user", grant.myUser);
    if (grant.myOffline) {
      String refreshToken = UUID.randomUUID().toString();
      myRefreshTokens.put(refreshToken, grant);
      answer.put("refresh_token", refreshToken);
    }
    myHub.json(ex, 200, answer);
  }

  @NotNull
  private static Failure invalidGrant(@NotNull String description) {
    return new Failure(400, "invalid_grant", description);
  }

  @Nullable
  private static String cookie(@NotNull HttpExchange ex) {
    String header = ex.getRequestHeaders().getFirst("Cookie");
    if (header == null) return null;
    for (String cookie : header.split(";")) {
      if (cookie.trim().startsWith(SESSION_COOKIE + "=")) return cookie.trim().substring(SESSION_COOKIE.length() + 1);
    }
    return null;
  }

  private static void redirect(@NotNull HttpExchange ex, @NotNull String uri, @NotNull String key, @NotNull String value, @Nullable String state) throws IOException {
    String location = uri + (uri.contains("?") ? "&" : "?") + key + "=" + encode(value) + (state == null ? "" : "&state=" + encode(state));
    ex.getResponseHeaders().set("Location", location);
    HubStandIn.send(ex, 302, "text/plain", "");
  }

  @NotNull
  private static String encode(@NotNull String value) throws UnsupportedEncodingException {
    return URLEncoder.encode(value, "UTF-8");
  }

  @NotNull
  private static String escape(@Nullable String text) {
    return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }
}
