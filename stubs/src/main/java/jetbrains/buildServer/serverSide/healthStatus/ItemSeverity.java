// Stand-in for the build server host API (not the real host): how serious a health item is.
package jetbrains.buildServer.serverSide.healthStatus;

public enum ItemSeverity {
  WARN
}
