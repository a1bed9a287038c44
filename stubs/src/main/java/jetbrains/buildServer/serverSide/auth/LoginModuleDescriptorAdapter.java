// Stand-in for the build server host API (not the real host): the base of login module descriptors.
package jetbrains.buildServer.serverSide.auth;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LoginModuleDescriptorAdapter implements LoginModuleDescriptor {
  @Nullable
  @Override
  public Map<String, ?> getJAASOptions(@NotNull Map<String, String> properties) {
    return new HashMap<String, Object>(properties);
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return getName();
  }

  @Nullable
  @Override
  public String getEditPropertiesJspFilePath() {
    return null;
  }

  @NotNull
  @Override
  public Map<String, String> getDefaultProperties() {
    return Collections.emptyMap();
  }
}
