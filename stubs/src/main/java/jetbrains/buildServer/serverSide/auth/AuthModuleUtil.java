// Stand-in for the build server host API (not the real host): reads common auth module properties.
package jetbrains.buildServer.serverSide.auth;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AuthModuleUtil {
  public static boolean allowCreatingNewUsersByLogin(@NotNull Map<String, ?> properties, boolean defaultValue) {
    Object value = properties.get("allowCreatingNewUsersByLogin");
    return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
  }
}
