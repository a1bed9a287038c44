// Stand-in for the Hub client library (not the real one): Hub's users.
package jetbrains.jetpass.client.accounts;

import java.util.List;

import javax.ws.rs.core.GenericType;

import jetbrains.jetpass.rest.dto.UserJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserClient {
  @NotNull private final BaseAccountsClient myClient;

  UserClient(@NotNull BaseAccountsClient client) {
    myClient = client;
  }

  @NotNull
  public static Filter filter() {
    return new Filter();
  }

  /** Null when Hub has no such user. */
  @Nullable
  public UserJSON getUser(@NotNull String id, @Nullable Partial partial) {
    return myClient.call("GET", myClient.target("users/" + id, partial), null, new GenericType<UserJSON>(UserJSON.class));
  }

  /** All users that match. */
  @NotNull
  public Page<UserJSON> getUserPage(@NotNull Filter filter, @Nullable Partial partial) {
    return getUserPage(filter, partial, 0, -1);
  }

  @NotNull
  public Page<UserJSON> getUserPage(@NotNull Filter filter, @Nullable Partial partial, int skip, int top) {
    return myClient.call("GET", myClient.pageTarget("users", filter.myQuery, partial, skip, top), null, new GenericType<Page<UserJSON>>() {});
  }

  @NotNull
  public UserJSON getGuestUser() {
    return myClient.call("GET", myClient.target("users/guest", null), null, new GenericType<UserJSON>(UserJSON.class));
  }

  /** Creates the users; returns them with their new ids, in the same order. */
  @NotNull
  public List<UserJSON> importUsers(@NotNull List<UserJSON> users) {
    return myClient.call("POST", myClient.target("users/import", null), users, new GenericType<List<UserJSON>>() {});
  }

  public static class Filter {
    @Nullable private String myQuery;

    @NotNull
    public Filter query(@Nullable String query) {
      myQuery = query;
      return this;
    }
  }
}
