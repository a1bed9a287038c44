// Stand-in for the Hub client library (not the real one): holds a token obtained elsewhere.
package com.intellij.hub.auth.oauth2.consumer;

import com.intellij.hub.auth.AuthToken;
import org.jetbrains.annotations.NotNull;

public class OneTimeTokenHolder implements AuthTokenHolder {
  @NotNull private final AuthToken myToken;

  public OneTimeTokenHolder(@NotNull AuthToken token) {
    myToken = token;
  }

  @NotNull
  @Override
  public AuthToken getToken() {
    return myToken;
  }
}
