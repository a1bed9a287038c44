/*
 * Tells how to authenticate an outgoing HTTP method: whether basic auth applies, which credentials
 * it uses, and what to set on the method itself.
 */
package com.jetbrains.teamcity.ring.auth.http;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HttpAuthenticator {
  boolean isBasicAuth();

  @Nullable
  Credentials getCredentials();

  void applyAuthScheme(@NotNull HttpMethod method);
}
