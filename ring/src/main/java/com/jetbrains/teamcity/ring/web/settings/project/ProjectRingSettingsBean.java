/*
 * Gathers, at construction time, what the project's Hub settings tab shows. It loads every Hub
 * project that the user's accounts client can see, then reads the stored resource id and uses the
 * service's client to find that resource's Hub project. Only when nothing is matched does it ask
 * RingProjectMatcher for a suggestion among the user's projects. Matched and suggested projects
 * reuse the RingProject already loaded when the ids match, so the same object appears in the list
 * and in the field.
 */
package com.jetbrains.teamcity.ring.web.settings.project;

import com.jetbrains.teamcity.ring.RingId;
import com.jetbrains.teamcity.ring.resources.RingProjectSettingsProvider;
import com.jetbrains.teamcity.ring.sync.accounts.RingFetcherUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.serverSide.SProject;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.hub.HubURLBuilder;
import jetbrains.jetpass.rest.dto.ProjectJSON;
import jetbrains.jetpass.rest.dto.ResourceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the project "Hub Settings" tab shows: the Hub projects the user sees, the Hub project the
 * project is matched to, and a suggested one while it is not matched.
 */
public class ProjectRingSettingsBean {
  @NotNull private final SProject myProject;
  /**
   * Keyed by RingId in load order. A repeated id keeps its first position but takes the later
   * value.
   */
  @NotNull private final Map<RingId, RingProject> myRingProjects = new LinkedHashMap<RingId, RingProject>();
  @Nullable private final RingProject myMatchedRingProject;
  @Nullable private final RingProject mySuggestedRingProject;

  public ProjectRingSettingsBean(@NotNull SProject project,
                                 @NotNull BaseAccountsClient userAccountsClient,
                                 @NotNull BaseAccountsClient serviceAccountsClient,
                                 @NotNull HubURLBuilder urlBuilder,
                                 @NotNull RingProjectSettingsProvider ringProjectSettingsProvider) {
    myProject = project;
    // Every Hub call happens in this constructor, so building the bean makes several Hub requests,
    // and any exception from a client passes out of it.
    final Collection<ProjectJSON> ringProjects = loadRingProjects(userAccountsClient, null);
    for (ProjectJSON ringProject : ringProjects) {
      final RingProject item = toRingProject(ringProject, urlBuilder);
      myRingProjects.put(item.getId(), item);
    }

    ProjectJSON matched = null;
    final RingId resourceId = ringProjectSettingsProvider.getRingProjectSettings(project).getProjectResourceId();
    if (resourceId != null) {
      // The resource belongs to this server's service, so the server's client reads it
      final List<ResourceJSON> resources = serviceAccountsClient.getResourceClient()
                                                                .getResourcePage("id:" + resourceId.getId(), null, 0, 1).getItems();
      // No matching resource, or a resource whose project is null, leaves the project unmatched.
      matched = resources.isEmpty() ? null : resources.get(0).getProject();
    }
    // A matched project that the user cannot see is not in myRingProjects; a new RingProject is
    // built for it, and it stays out of getRingProjects.
    myMatchedRingProject = matched == null ? null : findOrCreate(matched, urlBuilder);

    // When a project is matched, no suggestion is computed; the matcher sees only the projects the
    // user can see.
    final ProjectJSON suggested = matched == null ? new RingProjectMatcher(ringProjects).matchRingProject(project) : null;
    mySuggestedRingProject = suggested == null ? null : findOrCreate(suggested, urlBuilder);
  }

  @NotNull
  public static Collection<ProjectJSON> loadRingProjects(@NotNull BaseAccountsClient accountsClient, @Nullable Partial partial) {
    // partial is passed straight to getProjectPage; the constructor passes null.
    return RingFetcherUtil.loadAll((skip, top) -> accountsClient.getProjectClient().getProjectPage(null, partial, skip, top));
  }

  @NotNull
  private RingProject findOrCreate(@NotNull ProjectJSON ringProject, @NotNull HubURLBuilder urlBuilder) {
    final RingProject known = myRingProjects.get(RingId.createFrom(ringProject));
    return known != null ? known : toRingProject(ringProject, urlBuilder);
  }

  @NotNull
  private static RingProject toRingProject(@NotNull ProjectJSON ringProject, @NotNull HubURLBuilder urlBuilder) {
    final RingId id = RingId.createFrom(ringProject);
    final String name = ringProject.getName();
    // A Hub project with no name is shown under its id: id abc with a null name gives the name
    // abc.
    return new RingProject(id, name != null ? name : id.getId(), urlBuilder.getProjectURL(id.getId()));
  }

  @NotNull
  public SProject getProject() {
    return myProject;
  }

  @NotNull
  public Collection<RingProject> getRingProjects() {
    return myRingProjects.values();
  }

  @Nullable
  public RingProject getMatchedRingProject() {
    return myMatchedRingProject;
  }

  @Nullable
  public RingProject getSuggestedRingProject() {
    return mySuggestedRingProject;
  }

  @NotNull
  public String getNoneId() {
    return ProjectRingSettingsTab.NONE_ID.getId();
  }
}
