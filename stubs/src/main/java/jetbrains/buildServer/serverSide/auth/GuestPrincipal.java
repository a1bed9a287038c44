// Stand-in for the build server host API (not the real host): the principal of the guest user.
package jetbrains.buildServer.serverSide.auth;

public class GuestPrincipal extends ServerPrincipal {
  public GuestPrincipal() {
    super(null, "guest");
  }
}
