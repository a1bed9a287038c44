package com.jetbrains.teamcity.ring;

import com.jetbrains.teamcity.ring.resources.RingProjectSettingsProvider;
import com.jetbrains.teamcity.ring.web.healthReports.projects.NotMatchedProjectsReport;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import jetbrains.buildServer.groups.UserGroupManager;
import jetbrains.buildServer.serverSide.ProjectManager;
import jetbrains.buildServer.serverSide.SProject;
import jetbrains.buildServer.serverSide.healthStatus.HealthStatusItem;
import jetbrains.buildServer.serverSide.healthStatus.HealthStatusItemConsumer;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.hub.HubData;

import static org.junit.jupiter.api.Assertions.*;

public class HubProjectsTest {
  private static StandIns ourStandIns;
  private static String ourUrl;

  @BeforeAll
  static void start() throws Exception {
    ourStandIns = StandIns.start("teamcity.options.users.synchronize=false\n", StandIns.authConfig(false, "Default", "JetBrains-Hub"));
    ourUrl = ourStandIns.host.getUrl();
  }

  @AfterAll
  static void stop() throws Exception {
    ourStandIns.close();
  }

  @Test
  void tabSuggestsAndMatchCreatesUpdatesClearsAndResetsHubResources() throws Exception {
    StandIns.Browser su = superUser();
    String tab = su.get(ourUrl + "/admin/editProject.html?projectId=ProjectA_Backend&tab=hub").body;
    // The tab suggests project-backend, pre-checked, and also lists the other Hub projects.
    assertTrue(tab.contains("Suggested Hub project:") && tab.contains("value=\"project-backend\" checked"), tab);
    assertTrue(tab.contains("Web Frontend") && tab.contains("Mobile App"), tab);

    // An empty body means the match succeeded.
    assertEquals("", match(su, "ProjectA_Backend", "project-backend"));
    String id = resourceId("ProjectA_Backend");
    HubData.Resource resource = ourStandIns.hub.getData().resource(id);
    // The new Hub resource has the project's external id as key, the Hub project, and our service
    // id.
    assertEquals("ProjectA_Backend project-backend " + StandIns.SERVICE_ID, resource.key + " " + resource.project + " " + resource.service);
    // Rematching to another Hub project updates the same resource in place instead of making a new
    // one.
    assertEquals("", match(su, "ProjectA_Backend", "project-web"));
    assertEquals(id, resourceId("ProjectA_Backend"));
    assertEquals("project-web", resource.project);
    assertTrue(su.get(ourUrl + "/admin/editProject.html?projectId=ProjectA_Backend&tab=hub").body.contains("value=\"project-web\" checked"));

    // Matching the parent removes the child's match and deletes its Hub resource, and the child
    // can no longer be matched while the parent is.
    assertEquals("", match(su, "ProjectA", "project-backend"));
    assertNull(resourceId("ProjectA_Backend"));
    assertNull(ourStandIns.hub.getData().resource(id));
    assertTrue(match(su, "ProjectA_Backend", "project-web").contains("Parent project \"Project A\" is already matched"));

    String parentId = resourceId("ProjectA");
    // "NONE" clears the parent's match and deletes its resource.
    assertEquals("", match(su, "ProjectA", "NONE"));
    assertNull(resourceId("ProjectA"));
    assertNull(ourStandIns.hub.getData().resource(parentId));
  }

  @Test
  void matchIsRefusedForRootMissingIdsAndWithoutEditProject() throws Exception {
    StandIns.Browser su = superUser();
    // Refused: the root project, an unknown project, and a blank Hub project id.
    assertTrue(match(su, "_Root", "project-web").contains("Explicit root project match is not allowed"));
    assertTrue(match(su, "NoSuchProject", "project-web").contains("Project ID is not specified or project is not found"));
    assertTrue(match(su, "ProjectB", " ").contains("Hub project ID is not specified"));
    StandIns.Browser bob = ourStandIns.browser();
    bob.login(ourUrl, "bob", "bob");
    // bob, without edit rights on the project, gets 403 and the project stays unmatched.
    assertEquals(403, bob.post(ourUrl + "/hubPlugin/matchProject.html", "projectExternalId", "ProjectB", "ringProjectId", "project-web").status);
    assertNull(resourceId("ProjectB"));
  }

  @Test
  void healthPageShowsAliasAccountsAndTopmostUnmatchedProjects() throws Exception {
    // bob and QA hold alias ids of alice and developers, so the page must show each main account
    // with its alias.
    ourStandIns.users().findUserAccount(null, "alice").setUserProperty(RingConstants.RING_ID_PROPERTY, "user-alice");
    ourStandIns.users().findUserAccount(null, "bob").setUserProperty(RingConstants.RING_ID_PROPERTY, "user-alice-old");
    UserGroupManager groups = ourStandIns.bean(UserGroupManager.class);
    groups.findUserGroupByKey("DEVELOPERS").setGroupProperty(RingConstants.RING_ID_PROPERTY, "group-developers");
    groups.findUserGroupByKey("QA").setGroupProperty(RingConstants.RING_ID_PROPERTY, "group-devs-old");
    // A Hub project named like ProjectB, so the report can suggest it.
    HubData.Project hubProject = new HubData.Project();
    hubProject.id = "project-b";
    hubProject.name = "Project B";
    ourStandIns.hub.getData().projects.add(hubProject);

    StandIns.Browser su = superUser();
    String page = su.get(ourUrl + "/admin/health.html").body;
    assertTrue(page.contains("main: Alice Smith") && page.contains("alias: Bob Jones"), page);
    assertTrue(page.contains("main: Developers") && page.contains("alias: QA"), page);
    // The unmatched-projects report is off by default.
    assertFalse(page.contains("ring-not-matched-project"), page);

    // Overwrites the whole internal.properties with just this key.
    StandIns.write(new File(ourStandIns.configDir, "internal.properties"), "teamcity.hubPlugin.notMatchedProjectsHealthReport.enabled=true");
    page = su.get(ourUrl + "/admin/health.html").body;
    // project1 and project3 are reported and project2 is not.
    assertTrue(page.contains("ring-not-matched-project-project1") && page.contains("ring-not-matched-project-project3"), page);
    assertFalse(page.contains("ring-not-matched-project-project2"), page);
    Map<String, Object> suggested = new TreeMap<>();
    // Calls the report directly to collect each project's suggestedRingProjectId; the TreeMap
    // sorts by external id so the string below is stable.
    ourStandIns.bean(NotMatchedProjectsReport.class).report(() -> ourStandIns.bean(ProjectManager.class).getProjects(), new HealthStatusItemConsumer() {
      @Override
      public void consumeForProject(@NotNull SProject project, @NotNull HealthStatusItem item) {
        suggested.put(project.getExternalId(), item.getAdditionalData().get("suggestedRingProjectId"));
      }

      @Override
      public void consumeGlobal(@NotNull HealthStatusItem item) {
      }
    });
    // ProjectA gets no suggestion, ProjectB gets the Hub project added above.
    assertEquals("{ProjectA=null, ProjectB=project-b}", suggested.toString());
  }

  @NotNull
  private static StandIns.Browser superUser() throws Exception {
    StandIns.Browser browser = ourStandIns.browser();
    // Empty username with the super-user token as password; success is checked by the redirect to
    // the overview page.
    assertEquals(ourUrl + "/overview.html", browser.login(ourUrl, "", ourStandIns.host.getSuperUserToken()).location);
    return browser;
  }

  @NotNull
  private static String match(@NotNull StandIns.Browser browser, @NotNull String project, @NotNull String ringProjectId) throws Exception {
    return browser.post(ourUrl + "/hubPlugin/matchProject.html", "projectExternalId", project, "ringProjectId", ringProjectId).body;
  }

  private static String resourceId(@NotNull String project) {
    RingId id = ourStandIns.bean(RingProjectSettingsProvider.class)
      .getRingProjectSettings(ourStandIns.bean(ProjectManager.class).findProjectByExternalId(project)).getProjectResourceId();
    return id == null ? null : id.getId();
  }
}
