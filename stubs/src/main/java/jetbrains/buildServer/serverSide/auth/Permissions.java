// Stand-in for the build server host API (not the real host): a set of permissions.
package jetbrains.buildServer.serverSide.auth;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class Permissions {
  @NotNull private final Set<Permission> myPermissions = EnumSet.noneOf(Permission.class);

  public Permissions(@NotNull Permission... permissions) {
    this(Arrays.asList(permissions));
  }

  public Permissions(@NotNull Collection<Permission> permissions) {
    myPermissions.addAll(permissions);
  }

  public boolean contains(@NotNull Permission permission) {
    return myPermissions.contains(permission);
  }

  @Override
  public String toString() {
    return myPermissions.toString();
  }
}
