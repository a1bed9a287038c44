// Stand-in for the build server host API (not the real host): a page extension that includes a JSP at a page place.
package jetbrains.buildServer.web.openapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.util.positioning.PositionAware;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimplePageExtension implements PageExtension, PositionAware {
  @NotNull private final PagePlaces myPagePlaces;
  private PlaceId myPlaceId;
  private String myPluginName;
  private String myIncludeUrl;
  @Nullable private PositionConstraint myPosition;
  @NotNull private final List<String> myJsPaths = new ArrayList<String>();

  public SimplePageExtension(@NotNull PagePlaces pagePlaces) {
    myPagePlaces = pagePlaces;
  }

  public SimplePageExtension(@NotNull PagePlaces pagePlaces, @NotNull PlaceId placeId, @NotNull String pluginName, @NotNull String includeUrl) {
    this(pagePlaces);
    myPlaceId = placeId;
    myPluginName = pluginName;
    myIncludeUrl = includeUrl;
  }

  public void setPlaceId(@NotNull PlaceId placeId) {
    myPlaceId = placeId;
  }

  @NotNull
  public String getPluginName() {
    return myPluginName;
  }

  public void setPluginName(@NotNull String pluginName) {
    myPluginName = pluginName;
  }

  @NotNull
  @Override
  public String getIncludeUrl() {
    return myIncludeUrl;
  }

  public void setIncludeUrl(@NotNull String includeUrl) {
    myIncludeUrl = includeUrl;
  }

  public void setPosition(@Nullable PositionConstraint position) {
    myPosition = position;
  }

  @NotNull
  @Override
  public String getOrderId() {
    return myPluginName;
  }

  @Nullable
  @Override
  public PositionConstraint getConstraint() {
    return myPosition;
  }

  public void addJsFile(@NotNull String path) {
    myJsPaths.add(path);
  }

  @NotNull
  public List<String> getJsPaths() {
    return myJsPaths;
  }

  public void register() {
    myPagePlaces.getPlaceById(myPlaceId).addExtension(this);
  }

  @Override
  public boolean isAvailable(@NotNull HttpServletRequest request) {
    return true;
  }

  @Override
  public void fillModel(@NotNull Map<String, Object> model, @NotNull HttpServletRequest request) {
  }
}
