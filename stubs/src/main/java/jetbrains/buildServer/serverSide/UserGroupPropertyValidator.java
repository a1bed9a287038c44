// Stand-in for the build server host API (not the real host): checks a value entered for a user group property.
package jetbrains.buildServer.serverSide;

public interface UserGroupPropertyValidator {
}
