/*
 * Hands out Hub accounts clients that act with different credentials: the client held by the
 * settings, one built around a single supplied token, or one chosen per TeamCity user. For a user,
 * null gives null, a guest gets a client with no token, a super user gets the settings' client,
 * and anyone else gets a client from an OAuth2 refresh-token flow using their stored refresh token
 * and the service id and secret.
 */
package com.jetbrains.teamcity.ring;

import com.intellij.hub.auth.AuthToken;
import com.intellij.hub.auth.oauth2.consumer.OneTimeTokenHolder;
import com.jetbrains.teamcity.ring.auth.RefreshTokenProvider;

import jetbrains.buildServer.users.SUser;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.oauth2.OAuth2Client;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RingAccountsClientProviderImpl implements RingAccountsClientProvider {

  @NotNull
  private final RingSettingsEx myRingSettings;

  @NotNull
  private final RefreshTokenProvider myRefreshTokenProvider;

  public RingAccountsClientProviderImpl(@NotNull RingSettingsEx ringSettings, @NotNull RefreshTokenProvider refreshTokenProvider) {
    myRingSettings = ringSettings;
    myRefreshTokenProvider = refreshTokenProvider;
  }

  @NotNull
  public BaseAccountsClient getAccountsClient() {
    return myRingSettings.getAccountsClient();
  }

  @NotNull
  public BaseAccountsClient getAccountsClient(@NotNull final AuthToken authToken) {
    // The supplied token is wrapped directly in a holder rather than obtained through any flow.
    return myRingSettings.getHubClient().getAccountsClient(new OneTimeTokenHolder(authToken));
  }

  @Nullable
  @Override
  public BaseAccountsClient getAccountsClient(@Nullable SUser user) {
    if (user == null) {
      return null;
    }
    if (RingUtil.isGuestUser(user)) {
      // Guests get a client built with a null token holder instead of user credentials.
      return myRingSettings.getHubClient().getAccountsClient(null);
    }
    if (RingUtil.isSuperUser(user)) {
      // Super users share the same client as the no-argument getAccountsClient().
      return getAccountsClient();
    }
    final String refreshToken = myRefreshTokenProvider.getRefreshToken(user);
    // A user with no stored refresh token gets no client at all, with no fallback to the service
    // client.
    if (refreshToken == null) {
      return null;
    }
    final OAuth2Client oAuthClient = myRingSettings.getHubClient().getOAuthClient();
    // The flow is built anew on each call, using the service id and secret as client credentials
    // and the Hub scope from the OAuth client.
    return myRingSettings.getHubClient().getAccountsClient(oAuthClient.refreshTokenFlow()
                                                                      .clientId(myRingSettings.getServiceId().getId())
                                                                      .clientSecret(myRingSettings.getServiceSecret())
                                                                      .addScope(oAuthClient.getHubScope())
                                                                      .token(refreshToken)
                                                                      .build());
  }
}
