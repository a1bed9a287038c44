/*
 * Builds, on each call, a new ResourceJSON that links this server's Hub service to a Hub project
 * and names one host project by external id and full name.
 */
package com.jetbrains.teamcity.ring.sync.data.resources.projects;

import com.jetbrains.teamcity.ring.RingId;
import com.jetbrains.teamcity.ring.RingSettings;

import jetbrains.buildServer.serverSide.SProject;
import jetbrains.jetpass.rest.dto.ProjectJSON;
import jetbrains.jetpass.rest.dto.ResourceJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the Hub resource that matches a project of this server to a Hub project.
 */
public class TeamCityProjectResourceFactory {
  // The value type that TCProjectMap reads
  @NotNull private static final String RESOURCE_TYPE = "teamcity-project";
  @NotNull private final RingSettings myRingSettings;

  public TeamCityProjectResourceFactory(@NotNull RingSettings ringSettings) {
    myRingSettings = ringSettings;
  }

  @NotNull
  public ResourceJSON createProjectResource(@NotNull SProject project, @NotNull RingId ringProjectId) {
    final ServiceJSON service = new ServiceJSON();
    // The service and the Hub project are given by id only; their other fields stay unset.
    service.setId(myRingSettings.getServiceId().getId());
    final ProjectJSON ringProject = new ProjectJSON();
    ringProject.setId(ringProjectId.getId());

    final ResourceJSON resource = new ResourceJSON();
    resource.setType(RESOURCE_TYPE);
    // The external id is the resource key; the full name goes in as the resource name.
    resource.setKey(project.getExternalId());
    resource.setName(project.getFullName());
    resource.setService(service);
    resource.setProject(ringProject);
    return resource;
  }
}
