// Stand-in for the build server host API (not the real host): the user accounts of the server.
package jetbrains.buildServer.users;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UserModel {
  @Nullable
  SUser findUserAccount(@Nullable String realm, @NotNull String username);

  @NotNull
  UserSet<SUser> findUsersByPropertyValue(@NotNull PropertyKey key, @NotNull String value, boolean caseSensitive);

  @NotNull
  SUser createUserAccount(@Nullable String realm, @NotNull String username) throws DuplicateUserAccountException;

  @Nullable
  SUser findUserById(long id);

  @NotNull
  UserSet<SUser> getAllUsers();

  @NotNull
  SUser getGuestUser();
}
