// Stand-in for the build server host API (not the real host): the page places of the host.
package jetbrains.buildServer.web.openapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class PagePlaces {
  @NotNull private final Map<PlaceId, PagePlace> myPlaces = new ConcurrentHashMap<PlaceId, PagePlace>();

  @NotNull
  public PagePlace getPlaceById(@NotNull PlaceId placeId) {
    myPlaces.putIfAbsent(placeId, new PagePlace());
    return myPlaces.get(placeId);
  }
}
