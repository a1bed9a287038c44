// Stand-in for the build server host API (not the real host): the principal a login module or HTTP scheme found, named by the username.
package jetbrains.buildServer.serverSide.auth;

import java.security.Principal;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerPrincipal implements Principal {
  @NotNull private final String myName;

  public ServerPrincipal(@Nullable String realm, @NotNull String name) {
    myName = name;
  }

  public ServerPrincipal(@Nullable String realm, @NotNull String name, @Nullable String password,
                         boolean creatingNewUserAllowed, @NotNull Map<String, String> properties) {
    this(realm, name);
  }

  @NotNull
  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return "principal " + myName;
  }
}
