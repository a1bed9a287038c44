// Stand-in for the Hub client library (not the real one): Hub's projects.
package jetbrains.jetpass.client.accounts;

import javax.ws.rs.core.GenericType;

import jetbrains.jetpass.rest.dto.ProjectJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectClient {
  @NotNull private final BaseAccountsClient myClient;

  ProjectClient(@NotNull BaseAccountsClient client) {
    myClient = client;
  }

  @NotNull
  public Page<ProjectJSON> getProjectPage(@Nullable String query, @Nullable Partial partial, int skip, int top) {
    return myClient.call("GET", myClient.pageTarget("projects", query, partial, skip, top), null, new GenericType<Page<ProjectJSON>>() {});
  }
}
