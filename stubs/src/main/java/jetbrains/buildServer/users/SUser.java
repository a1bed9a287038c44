// Stand-in for the build server host API (not the real host): a user account on the server, which also holds the user's permissions.
package jetbrains.buildServer.users;

import java.util.Date;
import java.util.Map;

import jetbrains.buildServer.serverSide.auth.AuthorityHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SUser extends User, AuthorityHolder {
  void setUserProperty(@NotNull PropertyKey key, @NotNull String value);

  void deleteUserProperty(@NotNull PropertyKey key);

  void setUserProperties(@NotNull Map<PropertyKey, String> properties);

  void updateUserAccount(@NotNull String username, @Nullable String name, @Nullable String email);

  @NotNull
  String describe(boolean verbose);

  @Nullable
  Date getLastLoginTimestamp();
}
