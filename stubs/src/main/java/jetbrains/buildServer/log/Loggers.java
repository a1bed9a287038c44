// Stand-in for the build server host API (not the real host): the server's log categories.
package jetbrains.buildServer.log;

import com.intellij.openapi.diagnostic.Logger;

public class Loggers {
  public static final Logger AUTH = Logger.getInstance("jetbrains.buildServer.AUTH");
}
