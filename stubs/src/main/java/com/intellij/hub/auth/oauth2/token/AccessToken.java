// Stand-in for the Hub client library (not the real one): an OAuth access token issued by Hub.
package com.intellij.hub.auth.oauth2.token;

import com.intellij.hub.auth.AuthToken;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AccessToken extends AuthToken {
  @Nullable private final String myUser;
  private final int myExpiresIn;
  @NotNull private final String myScope;
  private final long myIssuedAt = System.currentTimeMillis();

  public AccessToken(@NotNull String accessToken, @Nullable String user, int expiresIn, @NotNull String scope) {
    super(accessToken);
    myUser = user;
    myExpiresIn = expiresIn;
    myScope = scope;
  }

  /** Hub id of the user the token was issued to; null for a service's own token. */
  @Nullable
  public String getUser() {
    return myUser;
  }

  /** Space-separated scope. */
  @NotNull
  public String getScope() {
    return myScope;
  }

  public boolean isExpired() {
    return System.currentTimeMillis() >= myIssuedAt + myExpiresIn * 1000L;
  }
}
