// Stand-in for the build server host API (not the real host): logs the current request in as an authority holder.
package jetbrains.buildServer.serverSide.auth;

import jetbrains.buildServer.serverSide.impl.auth.SecurityContextImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerLoginModel {
  @NotNull private final SecurityContextImpl mySecurityContext;

  public ServerLoginModel(@NotNull SecurityContextImpl securityContext) {
    mySecurityContext = securityContext;
  }

  // null clears the current thread's holder
  public void updateSecurityContext(@Nullable AuthorityHolder authorityHolder) {
    mySecurityContext.setAuthorityHolder(authorityHolder);
  }
}
