// Stand-in for the build server host API (not the real host): a login with wrong credentials.
package jetbrains.buildServer.serverSide.auth;

public class TeamCityFailedLoginException extends TeamCityLoginException {
  public TeamCityFailedLoginException() {
    super("Incorrect username or password");
  }
}
