/*
 * Reports a warning health item for each project in scope that has no Hub resource id on any
 * non-root ancestor or anywhere in its own subtree. It runs only when a server property and the
 * Hub integration are both on. report walks the scope and calls hasResource, which checks
 * ancestors first and then a memoized subtree search. Only the topmost unmatched project of a
 * chain gets an item; its unmatched children are skipped. Each item carries the project and a
 * suggested Hub project from a matcher that is loaded on first use and kept for the life of this
 * object.
 */
package com.jetbrains.teamcity.ring.web.healthReports.projects;

import com.jetbrains.teamcity.ring.RingId;
import com.jetbrains.teamcity.ring.RingSettings;
import com.jetbrains.teamcity.ring.resources.RingProjectSettingsProvider;
import com.jetbrains.teamcity.ring.web.settings.project.ProjectRingSettingsBean;
import com.jetbrains.teamcity.ring.web.settings.project.RingProjectMatcher;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jetbrains.buildServer.serverSide.SProject;
import jetbrains.buildServer.serverSide.TeamCityProperties;
import jetbrains.buildServer.serverSide.healthStatus.HealthStatusItem;
import jetbrains.buildServer.serverSide.healthStatus.HealthStatusItemConsumer;
import jetbrains.buildServer.serverSide.healthStatus.HealthStatusReport;
import jetbrains.buildServer.serverSide.healthStatus.HealthStatusScope;
import jetbrains.buildServer.serverSide.healthStatus.ItemCategory;
import jetbrains.buildServer.serverSide.healthStatus.ItemSeverity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NotMatchedProjectsReport extends HealthStatusReport {

  @NotNull
  public static final String PROJECT_KEY = "project";
  @NotNull
  private static final String SUGGESTED_RING_PROJECT_ID_KEY = "suggestedRingProjectId";
  @NotNull
  public static final String REPORT_TYPE = "jb.hub." + NotMatchedProjectsReport.class.getSimpleName();
  @NotNull
  private static final ItemCategory CATEGORY = new ItemCategory(REPORT_TYPE + ".category",
                                                                         "Projects without match in Hub", ItemSeverity.WARN);

  @NotNull
  private final RingSettings myRingSettings;
  @NotNull
  private final RingProjectSettingsProvider myRingProjectSettingsProvider;

  /**
   * Null until the first health item is created; getOrCreateRingProjectMatcher fills it once and
   * every later report call reuses it, so Hub projects loaded then are not loaded again.
   */
  @Nullable
  private RingProjectMatcher myRingProjectMatcher;

  public NotMatchedProjectsReport(@NotNull RingSettings ringSettings,
                                  @NotNull RingProjectSettingsProvider ringProjectSettingsProvider) {
    myRingSettings = ringSettings;
    myRingProjectSettingsProvider = ringProjectSettingsProvider;
  }

  @Override
  @NotNull
  public String getType() {
    return REPORT_TYPE;
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "Projects without match in Hub report";
  }

  @NotNull
  @Override
  public Collection<ItemCategory> getCategories() {
    return Collections.singleton(CATEGORY);
  }

  @Override
  public boolean canReportItemsFor(@NotNull HealthStatusScope scope) {
    // Both conditions must hold: the property must read as true, and a scope without projects has
    // nothing for this report to check.
    return TeamCityProperties.getBoolean("teamcity.hubPlugin.notMatchedProjectsHealthReport.enabled") &&
           (!scope.getProjects().isEmpty());
  }

  @Override
  public void report(@NotNull HealthStatusScope scope, @NotNull HealthStatusItemConsumer resultConsumer) {
    if (!myRingSettings.isRingIntegrationEnabled()) {
      return;
    }
    // Maps a project id to whether that project or any descendant has a resource id; it is shared
    // by the whole loop, so each subtree is searched at most once per report call.
    Map<String, Boolean> subTreeCache = new HashMap<>();
    for (SProject project : scope.getProjects()) {
      // Root projects are never reported; a project qualifies only when no non-root ancestor and
      // nothing in its own subtree has a resource id.
      if (!project.isRootProject() && !hasResource(project, subTreeCache)) {
        //ignore a project if it has a reportable parent or does not have a resource in sub-projects
        //to avoid flooding the user with identical messages
        SProject parentProject = project.getParentProject();
        // Example: Root > A > B with no resource ids anywhere. For B the parent A is non-root with
        // an empty subtree, so B is skipped. For A the parent is the root, so only A is reported.
        // If the parent's subtree did hold a resource elsewhere, the child is reported on its own.
        if (parentProject != null && !parentProject.isRootProject() && !hasResourceInSubTree(parentProject, subTreeCache)) {
          continue;
        }
        resultConsumer.consumeForProject(project, createHealthItem(project));
      }
    }
  }

  private boolean hasResource(@NotNull SProject project, @NotNull Map<String, Boolean> subTreeCache) {
    //Parent-Child connection in the Hub:
    // * Any project without resourceId can be a parent,
    // so if any of the parents has resourceId, it's a settled project
    // * Any project with resourceId must have a resourceId in parent
    // So, if none of the parents has resourceId, it's not a settled project
    // And any project in sub-tree can be used as it's not a settled one
    for (SProject p = project.getParentProject(); p != null && !p.isRootProject(); p = p.getParentProject()) {
      if (myRingProjectSettingsProvider.getRingProjectSettings(p).getProjectResourceId() != null) {
        return true;
      }
    }
    // With no matched ancestor, a resource id on the project itself or on any descendant still
    // counts as matched.
    return hasResourceInSubTree(project, subTreeCache);
  }

  private boolean hasResourceInSubTree(@NotNull SProject project, @NotNull Map<String, Boolean> subTreeCache) {
    String projectId = project.getProjectId();
    // A null lookup means the answer is not yet computed; the stored value is always a non-null
    // Boolean.
    Boolean hasResourceInSubTree = subTreeCache.get(projectId);
    if (hasResourceInSubTree == null) {
      hasResourceInSubTree = doHasResourceInSubTree(project, subTreeCache);
      subTreeCache.put(projectId, hasResourceInSubTree);
    }
    return hasResourceInSubTree;
  }

  /**
   * Depth-first search that returns on the first resource id found; it recurses through the cached
   * hasResourceInSubTree, so subtrees already searched reuse earlier answers.
   */
  private boolean doHasResourceInSubTree(@NotNull SProject project, @NotNull Map<String, Boolean> subTreeCache) {
    if (myRingProjectSettingsProvider.getRingProjectSettings(project).getProjectResourceId() != null) {
      return true;
    }
    for (SProject subproject : project.getOwnProjects()) {
      if (hasResourceInSubTree(subproject, subTreeCache)) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  private HealthStatusItem createHealthItem(@NotNull SProject project) {
    // The matcher's answer is wrapped in a RingId and stored in the item data under
    // SUGGESTED_RING_PROJECT_ID_KEY next to the project itself.
    RingId suggestedRingProjectId = RingId.createFrom(getOrCreateRingProjectMatcher().matchRingProject(project));
    // The item id is per project, for example "ring-not-matched-project-MyProject" for project id
    // MyProject.
    return new HealthStatusItem("ring-not-matched-project-" + project.getProjectId(), CATEGORY,
                                new HashMap<String, Object>() {{
                                  put(PROJECT_KEY, project);
                                  put(SUGGESTED_RING_PROJECT_ID_KEY, suggestedRingProjectId);
                                }});
  }

  @NotNull
  private RingProjectMatcher getOrCreateRingProjectMatcher() {
    if (myRingProjectMatcher == null) {
      // Loads the Hub projects through the accounts client with a null second argument; this
      // happens when the first item is created, not at construction.
      myRingProjectMatcher = new RingProjectMatcher(ProjectRingSettingsBean.loadRingProjects(myRingSettings.getAccountsClient(), null));
    }
    return myRingProjectMatcher;
  }
}
