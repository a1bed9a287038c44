// Stand-in for the build server host API (not the real host): marks an extension interface that plugins implement.
package jetbrains.buildServer;

public @interface UserImplemented {
}
