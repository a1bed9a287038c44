/*
 * getAuthenticator reads the user bound to the current security context, looks up that user's
 * stored Hub tokens, and wraps what it finds in a new TokenAuthenticator on each call. Both
 * outcomes return the same authenticator type; only the token it holds differs.
 */
package com.jetbrains.teamcity.ring.auth.http;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.teamcity.ring.RingConstants;
import com.jetbrains.teamcity.ring.RingId;
import com.jetbrains.teamcity.ring.web.oauth.AccessTokenController;

import jetbrains.buildServer.serverSide.auth.SecurityContext;
import jetbrains.buildServer.serverSide.oauth.OAuthToken;
import jetbrains.buildServer.serverSide.oauth.OAuthTokensStorage;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.users.User;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Authenticates requests to Hub as the current user: with the Hub access token that
 * AccessTokenController stored for that user, or, without one, with basic auth and no credentials.
 */
public class RingAuthProvider {
  @NotNull private static final Logger LOG = RingConstants.LOG;
  @NotNull private final SecurityContext mySecurityContext;
  @NotNull private final OAuthTokensStorage myTokensStorage;

  public RingAuthProvider(@NotNull SecurityContext securityContext, @NotNull OAuthTokensStorage tokensStorage) {
    mySecurityContext = securityContext;
    myTokensStorage = tokensStorage;
  }

  @NotNull
  public HttpAuthenticator getAuthenticator(@NotNull RingId serviceId, @NotNull String purpose) {
    final User user = mySecurityContext.getAuthorityHolder().getAssociatedUser();
    // Only an SUser can be looked up in the token storage; an anonymous request or any other User
    // gets no token.
    final String accessToken = user instanceof SUser ? findAccessToken((SUser)user) : null;
    if (accessToken == null) {
      LOG.debug(purpose + ": no Hub access token for " + (user == null ? "anonymous request" : "user " + user.getUsername()) +
                " to service " + serviceId + ", basic auth without credentials is used");
    } else {
      LOG.debug(purpose + ": Hub access token of user " + user.getUsername() + " is used for service " + serviceId);
    }
    // A null token makes the authenticator report basic auth and set no header.
    return new TokenAuthenticator(accessToken);
  }

  @Nullable
  private String findAccessToken(@NotNull SUser user) {
    String accessToken = null;
    // Every token stored under the plugin's connection id is scanned and the last unexpired one is
    // kept; e.g. tokens A valid, B expired, C valid give C's access token.
    for (OAuthToken token : myTokensStorage.getUserTokens(AccessTokenController.OAUTH_CONNECTION_ID, user)) {
      if (!token.isExpired()) {
        accessToken = token.getAccessToken();
      }
    }
    // Null when the user has no tokens or all of them have expired.
    return accessToken;
  }

  private static class TokenAuthenticator implements HttpAuthenticator {
    @Nullable private final String myAccessToken;

    private TokenAuthenticator(@Nullable String accessToken) {
      myAccessToken = accessToken;
    }

    @Override
    public boolean isBasicAuth() {
      return myAccessToken == null;
    }

    @Nullable
    @Override
    public Credentials getCredentials() {
      // Credentials are never given, so basic auth here carries none.
      return null;
    }

    @Override
    public void applyAuthScheme(@NotNull HttpMethod method) {
      if (myAccessToken != null) {
        // With a token the header reads "Bearer " followed by the token; without one the method is
        // left as it is.
        method.setRequestHeader("Authorization", "Bearer " + myAccessToken);
      }
    }
  }
}
