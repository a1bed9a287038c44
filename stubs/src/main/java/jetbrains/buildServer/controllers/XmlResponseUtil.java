// Stand-in for the build server host API (not the real host): builds and writes XML responses.
package jetbrains.buildServer.controllers;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;

public class XmlResponseUtil {
  @NotNull
  public static Element newXmlResponse() {
    return new Element("response");
  }

  public static void writeXmlResponse(@NotNull Element xmlResponse, @NotNull HttpServletResponse response) throws IOException {
    response.setContentType("text/xml;charset=UTF-8");
    new XMLOutputter().output(xmlResponse, response.getWriter());
  }
}
