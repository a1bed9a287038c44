// Stand-in for the build server host API (not the real host): the authority holder of the current thread; one with no permissions when none is set.
package jetbrains.buildServer.serverSide.impl.auth;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import jetbrains.buildServer.serverSide.SecurityContextEx;
import jetbrains.buildServer.serverSide.auth.AuthorityHolder;
import jetbrains.buildServer.serverSide.auth.Permission;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SecurityContextImpl implements SecurityContextEx {
  @NotNull private static final AuthorityHolder NOBODY = new BaseAuthorityHolder() {
    @NotNull
    @Override
    protected Set<Permission> getPermissions(@Nullable String projectId) {
      return Collections.emptySet();
    }

    @NotNull
    @Override
    protected Collection<String> getProjectIds() {
      return Collections.emptyList();
    }
  };

  @NotNull private final ThreadLocal<AuthorityHolder> myHolder = new ThreadLocal<AuthorityHolder>();

  @NotNull
  @Override
  public AuthorityHolder getAuthorityHolder() {
    AuthorityHolder holder = myHolder.get();
    return holder == null ? NOBODY : holder;
  }

  // null clears the current thread's holder
  public void setAuthorityHolder(@Nullable AuthorityHolder holder) {
    if (holder == null) {
      myHolder.remove();
    } else {
      myHolder.set(holder);
    }
  }
}
