// Stand-in for the Hub client library (not the real one): a token that authorizes Hub requests.
package com.intellij.hub.auth;

import org.jetbrains.annotations.NotNull;

public class AuthToken {
  @NotNull private final String myAccessToken;

  public AuthToken(@NotNull String accessToken) {
    myAccessToken = accessToken;
  }

  @NotNull
  public String getAccessToken() {
    return myAccessToken;
  }
}
