// Stand-in for the Hub client library (not the real one): OAuth flows against Hub.
package jetbrains.jetpass.client.oauth2;

import java.util.Map;

import javax.ws.rs.core.MediaType;

import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.client.oauth2.auth.OAuth2CodeFlow;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OAuth2Client {
  @NotNull private final HubClient myHubClient;
  @Nullable private volatile String myHubScope;

  public OAuth2Client(@NotNull HubClient hubClient) {
    myHubClient = hubClient;
  }

  /** Hub's own service id, asked once; a RuntimeException when no Hub answers. */
  @NotNull
  public String getHubScope() {
    if (myHubScope == null) {
      Map<?, ?> answer = myHubClient.target("api/rest/oauth2/hubScope").request(MediaType.APPLICATION_JSON_TYPE).get(Map.class);
      Object scope = answer.get("scope");
      if (scope == null) throw new IllegalStateException("The answer names no Hub service id");
      myHubScope = scope.toString();
    }
    return myHubScope;
  }

  /** Builds the URI that sends a browser to Hub's login. */
  @NotNull
  public OAuth2CodeFlow.Builder codeFlow() {
    return new OAuth2CodeFlow.Builder(myHubClient.getBaseUrl());
  }

  /** Grant "refresh_token": clientId, clientSecret, addScope, token (the refresh token). */
  @NotNull
  public OAuth2TokenFlow.Builder refreshTokenFlow() {
    return new OAuth2TokenFlow.Builder(myHubClient, "refresh_token");
  }

  /** Grant "password": clientId, clientSecret, username, password, scope. */
  @NotNull
  public OAuth2TokenFlow.Builder resourceOwnerFlow() {
    return new OAuth2TokenFlow.Builder(myHubClient, "password");
  }

  /** Grant "authorization_code": clientId, clientSecret, redirectUri, code. */
  @NotNull
  public OAuth2TokenFlow.Builder authCodeTokenFlow() {
    return new OAuth2TokenFlow.Builder(myHubClient, "authorization_code");
  }
}
