// Stand-in for the build server host API (not the real host): one user property shown in a profile section, with its link and validators.
package jetbrains.buildServer.serverSide;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserPropertyInfo {
  @Nullable private final UserPropertyLinkProvider myLinkProvider;
  @NotNull private final UserPropertyValidator[] myValidators;

  public UserPropertyInfo(@NotNull String key, @NotNull String name, @Nullable String defaultValue,
                          @Nullable UserPropertyLinkProvider linkProvider, @NotNull UserPropertyValidator[] validators) {
    myLinkProvider = linkProvider;
    myValidators = validators;
  }

  @Nullable
  public UserPropertyLinkProvider getLinkProvider() {
    return myLinkProvider;
  }

  @NotNull
  public UserPropertyValidator[] getValidators() {
    return myValidators;
  }
}
