// Stand-in for the build server host API (not the real host): the base of the host's web controllers.
package jetbrains.buildServer.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.buildServer.serverSide.SBuildServer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public abstract class BaseController extends AbstractController {
  public BaseController() {
  }

  public BaseController(@NotNull SBuildServer server) {
  }

  // unlike Spring's, this passes an OPTIONS request to doHandle when the controller supports the method
  @Override
  public ModelAndView handleRequest(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception {
    checkRequest(request);
    return doHandle(request, response);
  }

  @Override
  protected ModelAndView handleRequestInternal(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception {
    return doHandle(request, response);
  }

  @Nullable
  protected abstract ModelAndView doHandle(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception;

  @NotNull
  protected ModelAndView simpleView(@NotNull String text) {
    return SimpleView.createTextView(text);
  }

  protected static boolean isGet(@NotNull HttpServletRequest request) {
    return METHOD_GET.equals(request.getMethod());
  }

  protected static boolean isPost(@NotNull HttpServletRequest request) {
    return METHOD_POST.equals(request.getMethod());
  }
}
