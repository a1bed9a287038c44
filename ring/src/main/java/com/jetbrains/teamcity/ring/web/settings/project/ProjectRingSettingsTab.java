/*
 * Adds a "Hub Settings" tab to project administration and registers a POST endpoint that matches a
 * TeamCity project to a Hub project. When the request carries the NONE id, the endpoint deletes
 * the project's Hub resource. Otherwise, inside the resources lock, it rejects the match if any
 * non-root ancestor is already matched, resets every subproject, and then creates or updates the
 * project's own resource, saving the resource id in the project settings. A permission checker
 * runs before the controller, and failures are returned as an XML error list. isAvailable shows
 * the tab only when fillModel's preconditions hold.
 */
package com.jetbrains.teamcity.ring.web.settings.project;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.teamcity.ring.RingAccountsClientProvider;
import com.jetbrains.teamcity.ring.RingConstants;
import com.jetbrains.teamcity.ring.RingId;
import com.jetbrains.teamcity.ring.RingSettings;
import com.jetbrains.teamcity.ring.RingUtil;
import com.jetbrains.teamcity.ring.resources.RingProjectSettings;
import com.jetbrains.teamcity.ring.resources.RingProjectSettingsProvider;
import com.jetbrains.teamcity.ring.sync.data.resources.projects.TeamCityProjectResourceFactory;
import com.jetbrains.teamcity.ring.sync.data.resources.projects.TeamCityProjectResourcesLock;
import com.jetbrains.teamcity.ring.web.settings.RingSettingsPageContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;

import jetbrains.buildServer.controllers.ActionErrors;
import jetbrains.buildServer.controllers.BaseController;
import jetbrains.buildServer.controllers.RequestPermissionsChecker;
import jetbrains.buildServer.controllers.XmlResponseUtil;
import jetbrains.buildServer.controllers.admin.projects.EditProjectTab;
import jetbrains.buildServer.serverSide.ProjectManager;
import jetbrains.buildServer.serverSide.SProject;
import jetbrains.buildServer.serverSide.auth.AccessDeniedException;
import jetbrains.buildServer.serverSide.auth.AuthorityHolder;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.web.openapi.PositionConstraint;
import jetbrains.buildServer.web.util.SessionUser;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.Partial;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class ProjectRingSettingsTab extends EditProjectTab {
  @NotNull
  private static final Logger LOG = RingConstants.LOG;
  @NotNull
  public static final String ITEM_ID = "hub";
  // Hub project id meaning "reset the match"
  @NotNull
  public static final RingId NONE_ID = RingId.createFrom("NONE");
  @NotNull
  private static final String TAB_NAME = "Hub Settings";

  @NotNull
  private final RingSettings myRingSettings;
  @NotNull
  private final RingAccountsClientProvider myRingAccountsClientProvider;
  @NotNull
  private final RingProjectSettingsProvider myRingProjectSettingsProvider;
  @NotNull
  private final ProjectManager myProjectManager;
  @NotNull
  private final TeamCityProjectResourceFactory myProjectResourceFactory;
  @NotNull
  private final TeamCityProjectResourcesLock myProjectResourcesLock;

  public ProjectRingSettingsTab(@NotNull RingSettingsPageContext context,
                                @NotNull RingSettings ringSettings,
                                @NotNull RingAccountsClientProvider ringAccountsClientProvider,
                                @NotNull RingProjectSettingsProvider ringProjectSettingsProvider,
                                @NotNull ProjectManager projectManager,
                                @NotNull TeamCityProjectResourceFactory projectResourceFactory,
                                @NotNull TeamCityProjectResourcesLock projectResourcesLock) {
    // The JSP path and the tab id are passed to the base tab, which shows the page under TAB_NAME.
    super(context.getPagePlaces(), ITEM_ID, context.getResourcePath("settings/project/projectRingSettings.jsp"), TAB_NAME);

    myRingSettings = ringSettings;
    myRingAccountsClientProvider = ringAccountsClientProvider;
    myRingProjectSettingsProvider = ringProjectSettingsProvider;
    myProjectManager = projectManager;
    myProjectResourceFactory = projectResourceFactory;
    myProjectResourcesLock = projectResourcesLock;

    // The endpoint reads the request parameters projectExternalId and ringProjectId, and a null
    // result means success with no rendered body.
    registerAction(context, "/hubPlugin/matchProject.html", new BaseAction("match project") {
      @Override
      @Nullable
      protected ModelAndView doDoHandle(@NotNull HttpServletRequest request,
                                        @NotNull HttpServletResponse response) throws Exception {
        SProject project = getActionProject(request);
        if (project == null) {
          return error("Project ID is not specified or project is not found", response);
        }
        // The root is refused here, and checkParentsHaveNoResources also stops before the root, so
        // the root never takes part in matching.
        if (project.isRootProject()) {
          return error("Explicit root project match is not allowed", response);
        }

        // A null id from createFrom is reported as an unspecified Hub project rather than failing
        // later.
        final RingId ringProjectId = RingId.createFrom(request.getParameter("ringProjectId"));
        if (ringProjectId == null) {
          return error("Hub project ID is not specified", response);
        }

        // Hub resources are changed with the server's accounts client from settings, not with the
        // requesting user's client.
        final BaseAccountsClient serviceAccountsClient = myRingSettings.getAccountsClient();

        // A reset runs outside the resources lock, unlike the match branch.
        if (ringProjectId.equals(NONE_ID)) {
          doResetProjectMatch(project, serviceAccountsClient);
        } else {
          myProjectResourcesLock.runResourceCreatingAction(new Callable<Void>() {
            @Override
            @Nullable
            public Void call() throws Exception {
              // The ancestor check comes before the child cleanup, so a rejected match leaves the
              // subprojects' resources untouched.
              checkParentsHaveNoResources(project);

              removeChildResources(project, serviceAccountsClient);

              final RingProjectSettings ringProjectSettings = myRingProjectSettingsProvider.getRingProjectSettings(project);
              RingId resourceId = ringProjectSettings.getProjectResourceId();
              // A first match creates the resource and asks Hub to return only its ID field, then
              // persists the project so the new id survives. A later match keeps the same resource
              // id and rewrites the resource to point at the new Hub project.
              if (resourceId == null) {
                resourceId = RingId.createFrom(serviceAccountsClient.getResourceClient()
                                                 .createResource(myProjectResourceFactory.createProjectResource(project, ringProjectId),
                                                                 Partial.resource(Partial.Resource.ID)));
                ringProjectSettings.setProjectResourceId(resourceId);
                project.persist();
              } else {
                serviceAccountsClient.getResourceClient()
                  .updateResource(resourceId.getId(), myProjectResourceFactory.createProjectResource(project, ringProjectId));
              }

              return null;
            }
          });
        }

        return null;
      }
    });

    addJsFile(context.getResourcePath("settings/project/projectRingSettings.js"));

    setPosition(PositionConstraint.between(Collections.singletonList("projectParams"),
                                           Arrays.asList("BuildsSchedule", "issueTrackers", "metaRunner")));

    register();
  }

  /**
   * Walks up the ancestors and throws on the first one that has a resource id; for Root/A/B/C
   * matching C it checks B, then A, and stops at Root.
   */
  private void checkParentsHaveNoResources(@NotNull SProject project) {
    SProject parent = project.getParentProject();
    while (parent != null && !parent.isRootProject()) {
      final RingProjectSettings settings = myRingProjectSettingsProvider.getRingProjectSettings(parent);
      if (settings.getProjectResourceId() != null) {
        throw new IllegalStateException("Parent project \"" + parent.getFullName() + "\" is already matched to Hub project");
      }
      parent = parent.getParentProject();
    }
  }

  /**
   * Each subproject's match is cleared, so after a match no subproject from getProjects keeps its
   * own Hub resource.
   */
  private void removeChildResources(@NotNull SProject project, @NotNull BaseAccountsClient serviceAccountsClient) {
    for (SProject child : project.getProjects()) {
      doResetProjectMatch(child, serviceAccountsClient);
    }
  }

  /**
   * Does nothing for an unmatched project. The remote delete runs before the local id is cleared,
   * so if the delete throws, the stored id remains and a retry can delete it again.
   */
  private void doResetProjectMatch(@NotNull SProject project, @NotNull BaseAccountsClient serviceAccountsClient) {
    final RingProjectSettings ringProjectSettings = myRingProjectSettingsProvider.getRingProjectSettings(project);
    final RingId rootResourceId = ringProjectSettings.getProjectResourceId();
    if (rootResourceId == null) {
      return;
    }

    serviceAccountsClient.getResourceClient().deleteResource(rootResourceId.getId());
    ringProjectSettings.setProjectResourceId(null);
    project.persist();
  }

  /**
   * Base controller for the tab's actions: it allows only POST and turns any exception from
   * doDoHandle into an XML error that names the action.
   */
  private abstract static class BaseAction extends BaseController {
    @NotNull
    private final String myActionName;

    protected BaseAction(@NotNull String actionName) {
      myActionName = actionName;
    }

    @Nullable
    @Override
    protected ModelAndView doHandle(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws Exception {
      // This check sits outside the try, so a non-POST request is not turned into an XML error and
      // the exception leaves doHandle.
      if (!isPost(request)) {
        throw new UnsupportedOperationException("Method is not supported: " + request.getMethod());
      }

      try {
        return doDoHandle(request, response);
      } catch (WebApplicationException e) {
        return error(RingUtil.buildWebApplicationErrorLogMessage("Failed to " + myActionName + ": ", e), e, response);
      } catch (Exception e) {
        return error(getErrorMessage(e, true), e, response);
      }
    }

    @Nullable
    private ModelAndView error(@NotNull String logMessage, @NotNull Exception e, @NotNull HttpServletResponse response) throws IOException {
      // The warning carries no stack trace, and the debug entry repeats the message with the
      // exception for detailed logs.
      LOG.warn(logMessage);
      LOG.debug(logMessage, e);

      return error(getErrorMessage(e, false), response);
    }

    /**
     * Writes the message under the "match" error key into the XML response, then returns null
     * because the response is already written.
     */
    @Nullable
    protected ModelAndView error(@NotNull String message, @NotNull HttpServletResponse response) throws IOException {
      Element xmlResponse = XmlResponseUtil.newXmlResponse();
      ActionErrors errors = new ActionErrors();
      errors.addError("match", message);
      errors.serialize(xmlResponse);
      XmlResponseUtil.writeXmlResponse(xmlResponse, response);
      return null;
    }

    @NotNull
    private String getErrorMessage(@NotNull Exception e, boolean isFull) {
      return "Failed to " + myActionName + ": " + (isFull ? e.toString() : e.getMessage());
    }

    @Nullable
    protected abstract ModelAndView doDoHandle(@NotNull HttpServletRequest request,
                                               @NotNull HttpServletResponse response) throws Exception;
  }

  private void registerAction(@NotNull RingSettingsPageContext context, @NotNull String url, @NotNull Controller controller) {
    context.registerController(url, new RequestPermissionsChecker() {
      @Override
      public void checkPermissions(@NotNull AuthorityHolder authorityHolder,
                                   @NotNull HttpServletRequest request) throws AccessDeniedException {
        SProject project = getActionProject(request);
        // An unknown or missing project passes this check, and doDoHandle then reports it as not
        // found.
        if (project != null && !RingUtil.canChangeProjectRingSettings(project, authorityHolder)) {
          throw new AccessDeniedException(authorityHolder, "You do not have permissions to change this project Hub settings");
        }
      }
    }, controller);
  }

  @Nullable
  private SProject getActionProject(@NotNull HttpServletRequest request) {
    return myProjectManager.findProjectByExternalId(request.getParameter("projectExternalId"));
  }

  @Override
  public boolean isAvailable(@NotNull HttpServletRequest request) {
    // The conditions are evaluated left to right and stop at the first false one, so the user's
    // accounts client is fetched only after the permission check passes.
    final SProject project = getProject(request);
    final SUser user = SessionUser.getUser(request);
    return super.isAvailable(request) &&
           myRingSettings.isRingIntegrationEnabled() &&
           project != null &&
           user != null &&
           RingUtil.canChangeProjectRingSettings(project, user) &&
           myRingAccountsClientProvider.getAccountsClient(user) != null;
  }

  @Override
  public void fillModel(@NotNull Map<String, Object> model, @NotNull HttpServletRequest request) {
    SProject project = getProject(request);
    BaseAccountsClient userAccountsClient = myRingAccountsClientProvider.getAccountsClient(SessionUser.getUser(request));
    // This relies on isAvailable having returned true; with assertions disabled, null values would
    // reach the bean unchecked.
    assert project != null && userAccountsClient != null;

    model.put("projectRingSettingsBean",
              new ProjectRingSettingsBean(project, userAccountsClient, myRingSettings.getAccountsClient(),
                                          myRingSettings.getHubClient().getURLBuilder(), myRingProjectSettingsProvider));
  }

}
