// Stand-in for the Hub client library (not the real one): why a token failed verification.
package com.intellij.hub.auth.oauth2.error;

public enum VerifyTokenErrorCode {
  TOKEN_MALFORMED,
  TOKEN_EXPIRED,
  TOKEN_WRONG_SCOPE
}
