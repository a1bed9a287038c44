// Stand-in for the build server host API (not the real host): an OAuth access token kept for a user.
package jetbrains.buildServer.serverSide.oauth;

import org.jetbrains.annotations.NotNull;

public class OAuthToken {
  @NotNull private final String myAccessToken;
  @NotNull private final String myScope;
  private final long myExpiresAt;

  public OAuthToken(@NotNull String accessToken, @NotNull String scope, long expiresAt) {
    myAccessToken = accessToken;
    myScope = scope;
    myExpiresAt = expiresAt;
  }

  @NotNull
  public String getAccessToken() {
    return myAccessToken;
  }

  @NotNull
  public String getScope() {
    return myScope;
  }

  public boolean isExpired() {
    return System.currentTimeMillis() >= myExpiresAt;
  }
}
