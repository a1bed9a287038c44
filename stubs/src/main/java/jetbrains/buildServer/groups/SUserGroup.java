// Stand-in for the build server host API (not the real host): a user group on the server, with its members and properties.
package jetbrains.buildServer.groups;

import java.util.Collection;
import java.util.List;

import jetbrains.buildServer.users.PropertyKey;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.users.User;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SUserGroup extends UserGroup {
  @NotNull
  List<SUser> getDirectUsers();

  @NotNull
  List<SUserGroup> getDirectSubgroups();

  @NotNull
  Collection<SUser> getAllUsers();

  void setGroupProperty(@NotNull PropertyKey key, @Nullable String value);

  void addUser(@NotNull User user);

  void removeUser(@NotNull User user);

  void addSubgroup(@NotNull SUserGroup group);

  void removeSubgroup(@NotNull SUserGroup group);
}
