// Stand-in for the build server host API (not the real host): the principal a login module or HTTP scheme found: a realm and a username.
package jetbrains.buildServer.serverSide.auth;

import java.security.Principal;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerPrincipal implements Principal {
  @Nullable private final String myRealm;
  @NotNull private final String myName;
  @NotNull private final Map<String, String> myProperties;

  public ServerPrincipal(@Nullable String realm, @NotNull String name) {
    this(realm, name, null, false, Collections.<String, String>emptyMap());
  }

  public ServerPrincipal(@Nullable String realm, @NotNull String name, @Nullable String password,
                         boolean creatingNewUserAllowed, @NotNull Map<String, String> properties) {
    myRealm = realm;
    myName = name;
    myProperties = properties;
  }

  @Nullable
  public String getRealm() {
    return myRealm;
  }

  @NotNull
  @Override
  public String getName() {
    return myName;
  }

  @NotNull
  public Map<String, String> getProperties() {
    return myProperties;
  }

  @Override
  public String toString() {
    return "principal " + myName;
  }
}
