// Stand-in for the build server host API (not the real host): a report that finds health problems; the host finds reports among the plugin's beans.
package jetbrains.buildServer.serverSide.healthStatus;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public abstract class HealthStatusReport {
  @NotNull
  public abstract String getType();

  @NotNull
  public abstract String getDisplayName();

  @NotNull
  public abstract Collection<ItemCategory> getCategories();

  public abstract boolean canReportItemsFor(@NotNull HealthStatusScope scope);

  public abstract void report(@NotNull HealthStatusScope scope, @NotNull HealthStatusItemConsumer resultConsumer);
}
