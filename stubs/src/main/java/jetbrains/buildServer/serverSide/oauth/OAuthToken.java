// Stand-in for the build server host API (not the real host): an OAuth access token kept for a user.
package jetbrains.buildServer.serverSide.oauth;

import org.jetbrains.annotations.NotNull;

public class OAuthToken {
  @NotNull private final String myAccessToken;
  private final long myExpiresAt;

  public OAuthToken(@NotNull String accessToken, @NotNull String scope, long expiresAt) {
    myAccessToken = accessToken;
    myExpiresAt = expiresAt;
  }

  @NotNull
  public String getAccessToken() {
    return myAccessToken;
  }

  public boolean isExpired() {
    return System.currentTimeMillis() >= myExpiresAt;
  }
}
