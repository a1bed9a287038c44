// Stand-in for the build server host API (not the real host): a controller that shows a form on GET and answers a POST with XML.
package jetbrains.buildServer.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.buildServer.serverSide.SBuildServer;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.servlet.ModelAndView;

public abstract class BaseFormXmlController extends BaseController {
  public BaseFormXmlController(@NotNull SBuildServer server) {
    super(server);
  }

  @Nullable
  @Override
  protected ModelAndView doHandle(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception {
    if (!isPost(request)) {
      return doGet(request, response);
    }
    Element xmlResponse = XmlResponseUtil.newXmlResponse();
    doPost(request, response, xmlResponse);
    XmlResponseUtil.writeXmlResponse(xmlResponse, response);
    return null;
  }

  @Nullable
  protected abstract ModelAndView doGet(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response);

  protected abstract void doPost(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response, @NotNull Element xmlResponse);
}
