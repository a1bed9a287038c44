// Stand-in for the build server host API (not the real host): a user account.
package jetbrains.buildServer.users;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface User extends PropertyHolder {
  long getId();

  @NotNull
  String getUsername();

  @Nullable
  String getName();

  @Nullable
  String getEmail();

  @NotNull
  String getDescriptiveName();
}
