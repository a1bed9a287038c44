// Stand-in for the build server host API (not the real host): one user group property shown in a profile section, with its link and validators.
package jetbrains.buildServer.serverSide;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserGroupPropertyInfo {
  @NotNull private final String myKey;
  @NotNull private final String myName;
  @Nullable private final UserGroupPropertyLinkProvider myLinkProvider;
  @NotNull private final UserGroupPropertyValidator[] myValidators;

  public UserGroupPropertyInfo(@NotNull String key, @NotNull String name, @Nullable String defaultValue,
                               @Nullable UserGroupPropertyLinkProvider linkProvider, @NotNull UserGroupPropertyValidator[] validators) {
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
  public UserGroupPropertyLinkProvider getLinkProvider() {
    return myLinkProvider;
  }

  @NotNull
  public UserGroupPropertyValidator[] getValidators() {
    return myValidators;
  }
}
