// Stand-in for the Hub client library (not the real one): resources (a service's part of a Hub project).
package jetbrains.jetpass.client.accounts;

import javax.ws.rs.core.GenericType;

import jetbrains.jetpass.rest.dto.ResourceJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ResourceClient {
  @NotNull private final BaseAccountsClient myClient;

  ResourceClient(@NotNull BaseAccountsClient client) {
    myClient = client;
  }

  @NotNull
  public ResourceJSON createResource(@NotNull ResourceJSON resource, @Nullable Partial partial) {
    return myClient.call("POST", myClient.target("resources", partial), resource, new GenericType<ResourceJSON>(ResourceJSON.class));
  }

  /** Sets the fields that are not null. */
  public void updateResource(@NotNull String id, @NotNull ResourceJSON resource) {
    myClient.call("POST", myClient.target("resources/" + id, null), resource, null);
  }

  public void deleteResource(@NotNull String id) {
    myClient.call("DELETE", myClient.target("resources/" + id, null), null, null);
  }

  @NotNull
  public Page<ResourceJSON> getResourcePage(@Nullable String query, @Nullable Partial partial, int skip, int top) {
    return myClient.call("GET", myClient.pageTarget("resources", query, partial, skip, top), null, new GenericType<Page<ResourceJSON>>() {});
  }
}
