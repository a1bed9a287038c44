// Stand-in for the build server host API (not the real host): the user logged in to the HTTP session, and the auth module that logged them in.
package jetbrains.buildServer.web.util;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jetbrains.buildServer.serverSide.auth.AuthModule;
import jetbrains.buildServer.serverSide.auth.AuthModuleType;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.users.impl.UserImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SessionUser {
  @NotNull public static final String USER_KEY = "USER_KEY";
  @NotNull private static final String AUTH_MODULE_KEY = "USER_AUTH_MODULE_KEY";

  @Nullable
  public static SUser getUser(@NotNull HttpServletRequest request) {
    HttpSession session = request.getSession(false);
    return session == null ? null : (SUser)session.getAttribute(USER_KEY);
  }

  @Nullable
  @SuppressWarnings("unchecked")
  public static AuthModule<? extends AuthModuleType> getUserAuthModule(@NotNull HttpServletRequest request) {
    HttpSession session = request.getSession(false);
    return session == null ? null : (AuthModule<? extends AuthModuleType>)session.getAttribute(AUTH_MODULE_KEY);
  }

  // logs the user in to the session and notes the login time
  public static void setUser(@NotNull HttpServletRequest request, @NotNull SUser user, @Nullable AuthModule<? extends AuthModuleType> authModule) {
    HttpSession session = request.getSession();
    session.setAttribute(USER_KEY, user);
    session.setAttribute(AUTH_MODULE_KEY, authModule);
    if (user instanceof UserImpl) {
      ((UserImpl)user).setLastLoginTimestamp(new Date());
    }
  }
}
