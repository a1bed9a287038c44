// Stand-in for the Hub client library (not the real one): Hub's user groups.
package jetbrains.jetpass.client.accounts;

import javax.ws.rs.core.GenericType;

import jetbrains.jetpass.rest.dto.UserGroupJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserGroupClient {
  @NotNull private final BaseAccountsClient myClient;

  UserGroupClient(@NotNull BaseAccountsClient client) {
    myClient = client;
  }

  /** Groups come with the ids of their users and subgroups. */
  @NotNull
  public Page<UserGroupJSON> getUserGroupPage(@Nullable String query, @Nullable Partial partial, int skip, int top) {
    return myClient.call("GET", myClient.pageTarget("usergroups", query, partial, skip, top), null, new GenericType<Page<UserGroupJSON>>() {});
  }

  /** The ids in its users, subgroups and parent link them. */
  @NotNull
  public UserGroupJSON createUserGroup(@NotNull UserGroupJSON group, @Nullable Partial partial) {
    return myClient.call("POST", myClient.target("usergroups", partial), group, new GenericType<UserGroupJSON>(UserGroupJSON.class));
  }
}
