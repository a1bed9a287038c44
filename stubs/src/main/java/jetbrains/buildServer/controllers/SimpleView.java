// Stand-in for the build server host API (not the real host): a view that writes plain text.
package jetbrains.buildServer.controllers;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

public class SimpleView implements View {
  @NotNull private final String myText;

  private SimpleView(@NotNull String text) {
    myText = text;
  }

  @NotNull
  public static ModelAndView createTextView(@NotNull String text) {
    return new ModelAndView(new SimpleView(text));
  }

  @Override
  public String getContentType() {
    return "text/plain;charset=UTF-8";
  }

  @Override
  public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
    response.setContentType(getContentType());
    response.getWriter().print(myText);
  }
}
