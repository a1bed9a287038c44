/*
 * Maps a Hub user group ID to the matching server user group and redirects the browser to that
 * group's edit page. The constructor registers this one controller under two paths, so both
 * resolve to the same handler. doHandle reads the "id" request parameter and looks up the group
 * through RingIdManager. If the ID is missing or no group matches, it answers with a plain text
 * view.
 */
package com.jetbrains.teamcity.ring.web;

import com.jetbrains.teamcity.ring.RingId;
import com.jetbrains.teamcity.ring.sync.accounts.RingIdManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.buildServer.controllers.BaseController;
import jetbrains.buildServer.groups.SUserGroup;
import jetbrains.buildServer.serverSide.SBuildServer;
import jetbrains.buildServer.web.openapi.WebControllerManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class RingUserGroupPageController extends BaseController {
  @NotNull private static final String PATH = "/hubPlugin/group.html";
  /**
   * The older path is still registered so links built with it keep resolving to this same handler.
   */
  @NotNull private static final String DEPRECATED_PATH = "/ring/group.html";
  @NotNull private static final String ID_PARAM = "id";
  @NotNull private final RingIdManager myRingIdManager;

  public RingUserGroupPageController(@NotNull final SBuildServer server,
                                     @NotNull final WebControllerManager webControllerManager,
                                     @NotNull final RingIdManager ringIdManager) {
    super(server);
    myRingIdManager = ringIdManager;

    webControllerManager.registerController(PATH, this);
    webControllerManager.registerController(DEPRECATED_PATH, this);
  }

  @NotNull
  public static String getRingUserGroupUriPattern() {
    // Yields "/hubPlugin/group.html?id=:id", a template whose ":id" placeholder is meant to be
    // replaced with a concrete Hub group ID.
    return PATH + "?" + ID_PARAM + "=:" + ID_PARAM;
  }

  @Nullable
  @Override
  protected ModelAndView doHandle(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception {
    RingId ringGroupId = RingId.createFrom(request.getParameter(ID_PARAM));
    // A null RingId is treated as a missing or unusable ID, and no lookup is attempted.
    if (ringGroupId == null) {
      return simpleView("Hub user group ID is not specified");
    }
    SUserGroup userGroup = myRingIdManager.findUserGroupByRingId(ringGroupId);
    if (userGroup == null) {
      return simpleView("User group not found");
    }
    // The redirect uses the group's key rather than the Hub ID, and it is prefixed with the
    // context path so it still works when the server is deployed under a sub-path.
    return new ModelAndView(new RedirectView(request.getContextPath() + "/admin/editGroup.html?init=1&groupCode=" + userGroup.getKey()));
  }
}
