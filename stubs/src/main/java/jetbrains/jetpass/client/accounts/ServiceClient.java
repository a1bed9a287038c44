// Stand-in for the Hub client library (not the real one): services registered in Hub.
package jetbrains.jetpass.client.accounts;

import javax.ws.rs.core.GenericType;

import jetbrains.jetpass.rest.dto.ServiceJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServiceClient {
  @NotNull private final BaseAccountsClient myClient;

  ServiceClient(@NotNull BaseAccountsClient client) {
    myClient = client;
  }

  /** Null when Hub has no such service. */
  @Nullable
  public ServiceJSON getService(@NotNull String id, @Nullable Partial partial) {
    return myClient.call("GET", myClient.target("services/" + id, partial), null, new GenericType<ServiceJSON>(ServiceJSON.class));
  }

  /** Returns the new service with its id and secret. */
  @NotNull
  public ServiceJSON createService(@NotNull ServiceJSON service, @Nullable Partial partial) {
    return myClient.call("POST", myClient.target("services", partial), service, new GenericType<ServiceJSON>(ServiceJSON.class));
  }

  /** Sets the fields that are not null. */
  public void updateService(@NotNull String id, @NotNull ServiceJSON service) {
    myClient.call("POST", myClient.target("services/" + id, null), service, null);
  }

  @NotNull
  public Page<ServiceJSON> getServicePage(@Nullable String query, @Nullable Partial partial, int skip, int top) {
    return myClient.call("GET", myClient.pageTarget("services", query, partial, skip, top), null, new GenericType<Page<ServiceJSON>>() {});
  }
}
