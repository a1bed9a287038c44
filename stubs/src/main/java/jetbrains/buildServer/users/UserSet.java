// Stand-in for the build server host API (not the real host): a set of users.
package jetbrains.buildServer.users;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface UserSet<T> {
  @NotNull
  Collection<T> getUsers();
}
