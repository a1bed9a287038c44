/*
 * Serves as the base for Hub API controllers. It registers each controller under the "/app/ring/"
 * prefix, applies CORS checks before any handling, and converts argument, state and JAX-RS web
 * errors into HTTP 400. doHandle is final, so subclasses implement doDoHandle instead, which only
 * runs after the CORS check lets the request through. RingControllerContext supplies the server,
 * the controller registry, the Hub settings and the allowed origins.
 */
package com.jetbrains.teamcity.ring.web.api;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.teamcity.ring.RingConstants;
import com.jetbrains.teamcity.ring.RingUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;

import jetbrains.buildServer.controllers.BaseController;
import jetbrains.buildServer.util.StringUtil;
import jetbrains.buildServer.web.util.WebUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.servlet.ModelAndView;

public abstract class BaseRingController extends BaseController {
  @NotNull private static final Logger LOG = RingConstants.LOG;
  @NotNull public static final String METHOD_OPTIONS = "OPTIONS";
  @NotNull private static final String PATH_PREFIX = "/app/ring/";
  @NotNull private final RingControllerContext myContext;

  protected BaseRingController(@NotNull RingControllerContext context, @NotNull String... paths) {
    super(context.getServer());
    myContext = context;

    // Every controller must be reachable under at least one path, otherwise it would never receive
    // requests.
    if (paths.length == 0) {
      throw new IllegalArgumentException("At least one controller path must be specified");
    }

    for (String path : paths) {
      // For example, a path of "users" is registered as "/app/ring/users".
      context.getWebControllerManager().registerController(getFullPath(path), this);
    }

    // OPTIONS is allowed so that CORS preflight requests reach handleCorsRequest instead of being
    // rejected as an unsupported method.
    setSupportedMethods(new String[]{METHOD_GET, METHOD_HEAD, METHOD_POST, METHOD_OPTIONS});
  }

  @NotNull
  protected static String getFullPath(@NotNull String path) {
    return PATH_PREFIX + path;
  }

  @Nullable
  @Override
  protected final ModelAndView doHandle(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception {
    if (handleCorsRequest(request, response)) {
      return null;
    }
    try {
      return doDoHandle(request, response);
    } catch (IllegalStateException e) {
      return badRequest(request, response, e, e.toString());
    } catch (IllegalArgumentException e) {
      return badRequest(request, response, e, e.toString());
    } catch (WebApplicationException e) {
      return badRequest(request, response, e, RingUtil.buildWebApplicationErrorLogMessage("", e));
    }
  }

  @Nullable
  private ModelAndView badRequest(@NotNull HttpServletRequest request,
                                  @NotNull HttpServletResponse response,
                                  @NotNull Exception e,
                                  @NotNull String message) throws IOException {
    String fullMessage = "Failed to handle Hub API request: " + WebUtil.getRequestDump(request) + ". " + message;
    // The warning is logged only while Hub integration is enabled, but the 400 error is sent
    // either way.
    if (myContext.getRingSettings().isRingIntegrationEnabled()) {
      LOG.warn(fullMessage);
      LOG.debug(fullMessage, e);
    }
    response.sendError(HttpServletResponse.SC_BAD_REQUEST, fullMessage);
    return null;
  }

  @Nullable
  protected abstract ModelAndView doDoHandle(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception;

  /**
   * Checks whether a CORS request could be accepted; returns true if the response is already complete.
   */
  private boolean handleCorsRequest(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException {
    String origin = getOrigin(request);
    // Requests without an Origin header are not treated as CORS and go straight to normal
    // handling.
    if (StringUtil.isEmptyOrSpaces(origin)) {
      return false;
    }

    if (!myContext.getRingCorsOriginsProvider().isEnabled()) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "CORS requests are disabled in Hub settings");
      return true;
    }
    // only origins configured in Hub are accepted
    if (!myContext.getRingCorsOriginsProvider().getOrigins().contains(origin)) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Origin is not allowed: " + origin);
      return true;
    }

    response.addHeader("Access-Control-Allow-Origin", origin);
    // The requested method and headers are echoed back as allowed. Only the origin itself is
    // checked against the configured list.
    response.addHeader("Access-Control-Allow-Methods", request.getHeader("Access-Control-Request-Method"));
    response.addHeader("Access-Control-Allow-Headers", request.getHeader("Access-Control-Request-Headers"));
    response.addHeader("Access-Control-Allow-Credentials", "true"); // allow cookies
    
    // A preflight from an allowed origin is answered with 204 and never reaches doDoHandle.
    if (METHOD_OPTIONS.equalsIgnoreCase(request.getMethod())) {
      response.setStatus(HttpServletResponse.SC_NO_CONTENT);
      return true;
    }

    // An actual cross-origin request continues to doDoHandle, with the CORS headers already added
    // to the response.
    return false;
  }

  @Nullable
  public static String getOrigin(@NotNull HttpServletRequest request) {
    return request.getHeader("Origin");
  }
}
