// Stand-in for the Hub client library (not the real one): gives the token an accounts client sends.
package com.intellij.hub.auth.oauth2.consumer;

import com.intellij.hub.auth.AuthToken;
import org.jetbrains.annotations.NotNull;

public interface AuthTokenHolder {
  @NotNull
  AuthToken getToken();
}
