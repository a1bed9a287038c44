// Stand-in for the build server host API (not the real host): gives the link shown for a user group property value.
package jetbrains.buildServer.serverSide;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UserGroupPropertyLinkProvider {
  @Nullable
  String getLink(@NotNull String propertyValue);
}
