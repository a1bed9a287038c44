// Stand-in for the Hub client library (not the real one): the "error" and "error_description" of an OAuth answer.
package com.intellij.hub.auth.oauth2.error;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OAuthError {
  @NotNull private final String myError;
  @Nullable private final String myErrorDescription;

  public OAuthError(@NotNull String error, @Nullable String errorDescription) {
    myError = error;
    myErrorDescription = errorDescription;
  }

  @NotNull
  public String getError() {
    return myError;
  }

  @Nullable
  public String getErrorDescription() {
    return myErrorDescription;
  }
}
