// Stand-in for the build server host API (not the real host): a tab on the edit project page.
package jetbrains.buildServer.controllers.admin.projects;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.serverSide.SProject;
import jetbrains.buildServer.web.openapi.PagePlaces;
import jetbrains.buildServer.web.openapi.PlaceId;
import jetbrains.buildServer.web.openapi.SimplePageExtension;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditProjectTab extends SimplePageExtension {
  // the request attribute under which the host puts the project being edited
  @NotNull public static final String PROJECT_ATTR = "currentProject";
  @NotNull private final String myTitle;

  public EditProjectTab(@NotNull PagePlaces pagePlaces, @NotNull String tabId, @NotNull String includeUrl, @NotNull String title) {
    super(pagePlaces, PlaceId.EDIT_PROJECT_PAGE_TAB, tabId, includeUrl);
    myTitle = title;
  }

  @NotNull
  public String getTabId() {
    return getPluginName();
  }

  @NotNull
  public String getTabTitle() {
    return myTitle;
  }

  @Nullable
  protected SProject getProject(@NotNull HttpServletRequest request) {
    return (SProject)request.getAttribute(PROJECT_ATTR);
  }
}
