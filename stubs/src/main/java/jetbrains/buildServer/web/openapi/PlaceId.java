// Stand-in for the build server host API (not the real host): a place on the host's pages where plugins add content.
package jetbrains.buildServer.web.openapi;

import org.jetbrains.annotations.NotNull;

public class PlaceId {
  public static final PlaceId LOGIN_PAGE = new PlaceId("LOGIN_PAGE");
  public static final PlaceId ALL_PAGES_HEADER = new PlaceId("ALL_PAGES_HEADER");
  public static final PlaceId EDIT_PROJECT_PAGE_TAB = new PlaceId("EDIT_PROJECT_PAGE_TAB");
  public static final PlaceId HEALTH_STATUS_ITEM = new PlaceId("HEALTH_STATUS_ITEM");

  @NotNull private final String myName;

  private PlaceId(@NotNull String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
