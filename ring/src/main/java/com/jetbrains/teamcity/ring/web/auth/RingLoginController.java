/*
 * Handles the OAuth2 redirect back from the hub at PATH and sends the browser on to a page of this
 * server. The target is the state parameter when it points at this server and not at PATH itself;
 * otherwise it is the remembered URL, and failing that the overview page. The static helpers pass
 * login state through the request: setErrorFlag marks the request so that getForceLoginUrl adds a
 * relogin parameter.
 */
package com.jetbrains.teamcity.ring.web.auth;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.buildServer.controllers.BaseController;
import jetbrains.buildServer.controllers.login.RememberUrl;
import jetbrains.buildServer.controllers.overview.OverviewController;
import jetbrains.buildServer.serverSide.SBuildServer;
import jetbrains.buildServer.web.openapi.WebControllerManager;
import jetbrains.buildServer.web.util.WebUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class RingLoginController extends BaseController {
  @NotNull
  public static final String PATH = "/hubPlugin/login.html";
  @NotNull public static final String CODE_PARAM = "code";
  @NotNull public static final String STATE_PARAM = "state";
  @NotNull
  public static final String ERROR_PARAM = "error";
  @NotNull
  public static final String ERROR_URI_PARAM = "error_uri";
  @NotNull
  public static final String ERROR_DESCRIPTION_PARAM = "error_description";
  @NotNull
  protected static final String BASE_FORCE_LOGIN_URL = PATH + "?force=true";
  @NotNull private static final String RING_ERROR_FLAG = "ringError";

  public RingLoginController(@NotNull SBuildServer server, @NotNull WebControllerManager webControllerManager) {
    super(server);
    webControllerManager.registerController(PATH, this);
  }

  @Nullable
  @Override
  protected ModelAndView doHandle(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception {
    String redirectUrl = request.getParameter(STATE_PARAM);
    // Rejecting the controller's own path keeps the redirect from landing back here and looping.
    if (redirectUrl == null || !isLocalUrl(request, redirectUrl) || isOwnPath(request, redirectUrl)) {
      redirectUrl = RememberUrl.readAndForget(request);
      if (redirectUrl == null) {
        redirectUrl = OverviewController.getOverviewPageUrl(request);
      }
    }
    return new ModelAndView(new RedirectView(redirectUrl));
  }

  private static boolean isLocalUrl(@NotNull HttpServletRequest request, @NotNull String redirectUrl) {
    // Any backslash makes the value count as non-local, whatever else it contains.
    if (redirectUrl.indexOf('\\') >= 0) {
      return false;
    }
    try {
      URI uri = new URI(redirectUrl);
      // A value with neither a scheme nor an authority, such as /overview.html, is local. A value
      // starting with // is still refused.
      if (uri.getScheme() == null && uri.getRawAuthority() == null) {
        return !redirectUrl.startsWith("//");
      }
      URI root = new URI(WebUtil.getRootUrl(request));
      return root.getScheme() != null && root.getScheme().equalsIgnoreCase(uri.getScheme()) &&
             root.getHost() != null && root.getHost().equalsIgnoreCase(uri.getHost()) &&
             root.getPort() == uri.getPort();
    }
    catch (URISyntaxException e) {
      // A value that does not parse as a URI counts as non-local.
      return false;
    }
  }

  private static boolean isOwnPath(@NotNull HttpServletRequest request, @NotNull String redirectUrl) {
    String path = WebUtil.getPathWithoutContext(request, redirectUrl);
    return path.equals(PATH);
  }

  protected static void setErrorFlag(@NotNull HttpServletRequest request) {
    request.setAttribute(RING_ERROR_FLAG, true);
  }

  @NotNull
  protected static String getForceLoginUrl(@NotNull HttpServletRequest request) {
    // With the flag set this returns /hubPlugin/login.html?force=true&relogin=true; without it,
    // /hubPlugin/login.html?force=true.
    return BASE_FORCE_LOGIN_URL + (request.getAttribute(RING_ERROR_FLAG) == null ? "" : "&relogin=true");
  }

  protected static boolean isForceLogin(@NotNull HttpServletRequest request) {
    // Boolean.parseBoolean gives false for a missing parameter or for any value other than true,
    // in any letter case.
    return Boolean.parseBoolean(request.getParameter("force"));
  }

  protected static boolean isRelogin(@NotNull HttpServletRequest request) {
    return Boolean.parseBoolean(request.getParameter("relogin"));
  }
}
