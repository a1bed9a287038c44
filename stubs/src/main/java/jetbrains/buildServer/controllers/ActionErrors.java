// Stand-in for the build server host API (not the real host): errors of a form action, written into an XML response.
package jetbrains.buildServer.controllers;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class ActionErrors {
  @NotNull private final Map<String, String> myErrors = new LinkedHashMap<String, String>();

  public void addError(@NotNull String id, @NotNull String message) {
    myErrors.put(id, message);
  }

  public boolean hasErrors() {
    return !myErrors.isEmpty();
  }

  public void serialize(@NotNull Element xmlResponse) {
    Element errors = new Element("errors");
    for (Map.Entry<String, String> error : myErrors.entrySet()) {
      errors.addContent(new Element("error").setAttribute("id", error.getKey()).setText(error.getValue()));
    }
    xmlResponse.addContent(errors);
  }
}
