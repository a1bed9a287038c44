// Stand-in for the build server host API (not the real host): one user group property shown in a profile section, with its link and validators.
package jetbrains.buildServer.serverSide;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserGroupPropertyInfo {
  public UserGroupPropertyInfo(@NotNull String key, @NotNull String name, @Nullable String defaultValue,
                               @Nullable UserGroupPropertyLinkProvider linkProvider, @NotNull UserGroupPropertyValidator[] validators) {
  }
}
