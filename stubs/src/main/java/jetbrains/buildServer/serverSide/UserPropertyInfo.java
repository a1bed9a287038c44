// Stand-in for the build server host API (not the real host): one user property shown in a profile section, with its link and validators.
package jetbrains.buildServer.serverSide;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserPropertyInfo {
  @NotNull private final String myKey;
  @NotNull private final String myName;
  @Nullable private final UserPropertyLinkProvider myLinkProvider;
  @NotNull private final UserPropertyValidator[] myValidators;

  public UserPropertyInfo(@NotNull String key, @NotNull String name, @Nullable String defaultValue,
                          @Nullable UserPropertyLinkProvider linkProvider, @NotNull UserPropertyValidator[] validators) {
    myKey = key;
    myName = name;
    myLinkProvider = linkProvider;
    myValidators = validators;
  }

  @NotNull
  public String getKey() {
    return myKey;
  }

  @NotNull
  public String getName() {
    return myName;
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
