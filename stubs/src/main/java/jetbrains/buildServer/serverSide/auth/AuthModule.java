// Stand-in for the build server host API (not the real host): a configured auth module: its type and its properties.
package jetbrains.buildServer.serverSide.auth;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AuthModule<T extends AuthModuleType> {
  @NotNull private final T myType;
  @NotNull private final Map<String, String> myProperties;

  public AuthModule(@NotNull T type, @NotNull Map<String, String> properties) {
    myType = type;
    myProperties = properties;
  }

  @NotNull
  public T getType() {
    return myType;
  }

  @NotNull
  public Map<String, String> getProperties() {
    return myProperties;
  }
}
