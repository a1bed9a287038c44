// Stand-in for the Hub client library (not the real one): links to Hub's pages.
package jetbrains.jetpass.client.hub;

import org.jetbrains.annotations.NotNull;

public class HubURLBuilder {
  @NotNull private final String myBaseUrl;

  HubURLBuilder(@NotNull String baseUrl) {
    myBaseUrl = baseUrl;
  }

  @NotNull
  public String getUserProfileURL(@NotNull String userId) {
    return myBaseUrl + "/users/" + userId;
  }

  @NotNull
  public String getGroupURL(@NotNull String groupId) {
    return myBaseUrl + "/groups/" + groupId;
  }

  @NotNull
  public String getProjectURL(@NotNull String projectId) {
    return myBaseUrl + "/projects/" + projectId;
  }
}
