// Stand-in for the build server host API (not the real host): shows the health items of one report type.
package jetbrains.buildServer.web.openapi.healthStatus;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.serverSide.healthStatus.HealthStatusItem;
import jetbrains.buildServer.web.openapi.PagePlaces;
import jetbrains.buildServer.web.openapi.PlaceId;
import jetbrains.buildServer.web.openapi.SimplePageExtension;
import org.jetbrains.annotations.NotNull;

public class HealthStatusItemPageExtension extends SimplePageExtension {
  // the request attribute under which the host puts the item being shown
  @NotNull public static final String ITEM_ATTR = "healthStatusItem";
  @NotNull private final String myReportType;

  public HealthStatusItemPageExtension(@NotNull String reportType, @NotNull PagePlaces pagePlaces) {
    super(pagePlaces);
    myReportType = reportType;
    setPlaceId(PlaceId.HEALTH_STATUS_ITEM);
    setPluginName(reportType);
  }

  @NotNull
  public String getReportType() {
    return myReportType;
  }

  // the stand-in shows health items on one page only
  public void setVisibleOutsideAdminArea(boolean visible) {
  }

  @NotNull
  protected HealthStatusItem getStatusItem(@NotNull HttpServletRequest request) {
    return (HealthStatusItem)request.getAttribute(ITEM_ATTR);
  }
}
