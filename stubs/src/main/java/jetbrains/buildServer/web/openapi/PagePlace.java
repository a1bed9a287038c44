// Stand-in for the build server host API (not the real host): the extensions registered at one page place, in their positions.
package jetbrains.buildServer.web.openapi;

import java.util.ArrayList;
import java.util.List;

import jetbrains.buildServer.util.positioning.PositionAwareCollection;
import org.jetbrains.annotations.NotNull;

public class PagePlace {
  @NotNull private final PositionAwareCollection<PageExtension> myExtensions = new PositionAwareCollection<PageExtension>();

  public void addExtension(@NotNull SimplePageExtension extension) {
    myExtensions.add(extension, extension);
  }

  @NotNull
  public List<PageExtension> getExtensions() {
    return new ArrayList<PageExtension>(myExtensions.getAllSorted());
  }
}
