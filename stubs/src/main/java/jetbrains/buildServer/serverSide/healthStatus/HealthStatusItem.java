// Stand-in for the build server host API (not the real host): one health problem found by a report.
package jetbrains.buildServer.serverSide.healthStatus;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HealthStatusItem {
  @NotNull private final String myIdentity;
  @NotNull private final ItemCategory myCategory;
  @NotNull private final Map<String, Object> myAdditionalData;

  public HealthStatusItem(@NotNull String identity, @NotNull ItemCategory category, @NotNull Map<String, Object> additionalData) {
    myIdentity = identity;
    myCategory = category;
    myAdditionalData = additionalData;
  }

  @NotNull
  public String getIdentity() {
    return myIdentity;
  }

  @NotNull
  public ItemCategory getCategory() {
    return myCategory;
  }

  @NotNull
  public Map<String, Object> getAdditionalData() {
    return myAdditionalData;
  }
}
