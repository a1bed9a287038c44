// Stand-in for the build server host API (not the real host): marks an extension interface that the host provides.
package jetbrains.buildServer;

public @interface SystemProvided {
}
