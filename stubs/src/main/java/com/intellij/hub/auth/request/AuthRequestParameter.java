// Stand-in for the Hub client library (not the real one): values of the authorization request's parameters.
package com.intellij.hub.auth.request;

public class AuthRequestParameter {
  /** request_credentials: REQUIRED shows Hub's login form even to a browser that has a Hub session. */
  public enum RequestCredentials {
    REQUIRED,
    DEFAULT
  }

  /** access_type: OFFLINE also asks for a refresh token. */
  public enum AccessType {
    OFFLINE,
    ONLINE
  }
}
