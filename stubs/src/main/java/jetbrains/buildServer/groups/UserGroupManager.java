// Stand-in for the build server host API (not the real host): the user groups of the server.
package jetbrains.buildServer.groups;

import java.util.Collection;

import jetbrains.buildServer.users.PropertyKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UserGroupManager {
  @NotNull String ALL_USERS_GROUP_KEY = "ALL_USERS_GROUP";

  @Nullable
  SUserGroup findUserGroupByKey(@NotNull String key);

  @NotNull
  Collection<SUserGroup> getUserGroups();

  @NotNull
  SUserGroup createUserGroup(@Nullable SUserGroup parent, @NotNull String key, @NotNull String name, @Nullable String description);

  @NotNull
  Collection<SUserGroup> findUserGroupsByPropertyValue(@NotNull PropertyKey key, @NotNull String value, boolean caseSensitive);
}
