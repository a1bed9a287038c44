// Stand-in for the Hub client library (not the real one): a token that fails verification.
package com.intellij.hub.auth;

import com.intellij.hub.auth.oauth2.error.OAuthError;
import com.intellij.hub.auth.oauth2.error.VerifyTokenErrorCode;
import org.jetbrains.annotations.NotNull;

public class InvalidTokenDataException extends OAuthException {
  public InvalidTokenDataException(@NotNull VerifyTokenErrorCode code, @NotNull String message) {
    super(new OAuthError("invalid_token", code + ": " + message));
  }
}
