/*
 * Turns a Hub API call into a JSON-in, JSON-out exchange for subclasses. For POST requests the
 * parameters are read from the request body; for other methods they come from the "params" query
 * parameter. The result of handle is written back as a UTF-8 JSON response.
 */
package com.jetbrains.teamcity.ring.web.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.servlet.ModelAndView;

public abstract class BaseJsonController extends BaseRingController {
  protected BaseJsonController(@NotNull RingControllerContext context, @NotNull String methodName) {
    super(context, methodName);
  }

  @Override
  @Nullable
  protected ModelAndView doDoHandle(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception {
    final JsonObject params;
    if (isPost(request)) {
      // Only a declared length of exactly 0 skips parsing. An unknown length (-1) still reads and
      // parses the body.
      params = request.getContentLength() == 0 ? null :
               new JsonParser().parse(request.getReader()).getAsJsonObject();
    } else {
      String paramsStr = request.getParameter("params");
      // If the JSON is valid but is not an object, Gson's getAsJsonObject throws
      // IllegalStateException, and the base class answers that with HTTP 400.
      params = paramsStr == null ? null :
               new JsonParser().parse(paramsStr).getAsJsonObject();
    }
    JsonObject result = handle(request, params);

    response.setContentType("application/json");
    response.setCharacterEncoding("UTF-8");
    PrintWriter writer = response.getWriter();
    writer.write(result.toString());
    writer.flush();

    // The response has already been written here, so no view is returned for rendering.
    return null;
  }

  @NotNull
  protected abstract JsonObject handle(@NotNull HttpServletRequest request, @Nullable JsonObject params) throws Exception;
}
