/*
 * Maps a Hub user ID to the matching server user and redirects the browser to that user's admin
 * edit page. At construction it does two things: it registers an authorization check with the
 * interceptor for this controller's path, and it registers the controller itself. Because of that
 * check, doHandle only runs for callers who hold the required global permission. Inside doHandle,
 * a missing ID, a failed lookup and an unknown user each produce a plain text view instead of a
 * redirect.
 */
package com.jetbrains.teamcity.ring.web;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.teamcity.ring.RingConstants;
import com.jetbrains.teamcity.ring.RingId;
import com.jetbrains.teamcity.ring.sync.accounts.RingIdManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.buildServer.controllers.AuthorizationInterceptor;
import jetbrains.buildServer.controllers.BaseController;
import jetbrains.buildServer.controllers.RequestPermissionsChecker;
import jetbrains.buildServer.serverSide.SBuildServer;
import jetbrains.buildServer.serverSide.auth.AccessDeniedException;
import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.web.openapi.WebControllerManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class RingUserPageController extends BaseController {
  @NotNull private static final Logger LOG = RingConstants.LOG;
  @NotNull private static final String PATH = "/hubPlugin/user.html";
  @NotNull private static final String ID_PARAM = "id";
  @NotNull private final RingIdManager myRingIdManager;

  public RingUserPageController(@NotNull final SBuildServer server,
                                @NotNull final WebControllerManager webControllerManager,
                                @NotNull final RingIdManager ringIdManager,
                                @NotNull final AuthorizationInterceptor authorizationInterceptor) {
    super(server);
    myRingIdManager = ringIdManager;

    // accessing that URL requires global 'view user profile' permission
    RequestPermissionsChecker permissionsChecker = (authorityHolder, request) -> {
      if (!authorityHolder.isPermissionGrantedGlobally(Permission.VIEW_USER_PROFILE))
        throw new AccessDeniedException(authorityHolder, "You have no permissions to view user profile");
    };
    authorizationInterceptor.addPathBasedPermissionsChecker(PATH, permissionsChecker);

    webControllerManager.registerController(PATH, this);
  }

  @NotNull
  public static String getRingUserUriPattern() {
    // Yields "/hubPlugin/user.html?id=:id", where ":id" is a placeholder for a concrete Hub user
    // ID.
    return PATH + "?" + ID_PARAM + "=:" + ID_PARAM;
  }

  @Nullable
  @Override
  protected ModelAndView doHandle(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception {
    RingId userRingId = RingId.createFrom(request.getParameter(ID_PARAM));
    if (userRingId == null) {
      return simpleView("Hub user ID is not specified");
    }
    final SUser user;
    try {
      user = myRingIdManager.findUserByRingId(userRingId);
    } catch (Exception e) {
      String message = "Failed to get server principal: " + e;
      LOG.warn(message);
      LOG.debug(message, e);
      return simpleView("Some error occurred, see server logs for details");
    }
    if (user == null) {
      return simpleView("User not found");
    }
    // Unlike the group page, the redirect identifies the user by the server's internal user ID.
    return new ModelAndView(new RedirectView(request.getContextPath() + "/admin/editUser.html?init=1&userId=" + user.getId()));
  }
}
