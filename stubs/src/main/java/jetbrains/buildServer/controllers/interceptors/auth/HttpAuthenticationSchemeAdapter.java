// Stand-in for the build server host API (not the real host): the base of HTTP authentication schemes.
package jetbrains.buildServer.controllers.interceptors.auth;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class HttpAuthenticationSchemeAdapter implements HttpAuthenticationScheme {
  @NotNull
  @Override
  public String getDisplayName() {
    return getName();
  }

  @NotNull
  @Override
  public Map<String, String> getDefaultProperties() {
    return Collections.emptyMap();
  }

  @Nullable
  @Override
  public String getEditPropertiesJspFilePath() {
    return null;
  }
}
