// Stand-in for the build server host API (not the real host): a kind of auth module that can be configured.
package jetbrains.buildServer.serverSide.auth;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AuthModuleType {
  @NotNull
  String getName();

  @NotNull
  String getDisplayName();

  @NotNull
  String getDescription();

  @Nullable
  String getEditPropertiesJspFilePath();

  @NotNull
  Map<String, String> getDefaultProperties();
}
