// Stand-in for the Hub client library (not the real one): an OAuth error answered by Hub.
package com.intellij.hub.auth;

import com.intellij.hub.auth.oauth2.error.OAuthError;
import org.jetbrains.annotations.NotNull;

public class OAuthException extends RuntimeException {
  @NotNull private final OAuthError myOAuthError;

  public OAuthException(@NotNull OAuthError oAuthError) {
    super(oAuthError.getError() + (oAuthError.getErrorDescription() == null ? "" : ": " + oAuthError.getErrorDescription()));
    myOAuthError = oAuthError;
  }

  @NotNull
  public OAuthError getOAuthError() {
    return myOAuthError;
  }
}
