// Stand-in for the build server host API (not the real host): a user group.
package jetbrains.buildServer.groups;

import jetbrains.buildServer.users.PropertyHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UserGroup extends PropertyHolder {
  @NotNull
  String getKey();

  @NotNull
  String getName();

  @Nullable
  String getDescription();
}
