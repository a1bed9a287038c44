/*
 * Indexes resources two ways: resources of the key type map to the Ring project that holds them,
 * and each Ring project maps to all its resources of the value type. A lookup first resolves a
 * service id plus either a key or a TeamCity project to a Ring project, then returns that
 * project's value-type resources. For a TeamCity project, the lookup climbs the parent chain until
 * some ancestor is mapped.
 */
package com.jetbrains.teamcity.ring.sync.data.util;

import com.jetbrains.teamcity.ring.RingId;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import jetbrains.buildServer.serverSide.SProject;
import jetbrains.buildServer.util.MultiMap;
import jetbrains.jetpass.rest.dto.ResourceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectMap {
  @NotNull private final Map<ResourceId, RingId> myKeyProjectMap;
  @NotNull private final MultiMap<RingId, ResourceId> myValueProjectMap;

  public ProjectMap(@NotNull final Collection<ResourceJSON> resources,
                    @NotNull final String keyProjectType,
                    @NotNull final String valueProjectType) {
    myKeyProjectMap = new HashMap<ResourceId, RingId>();
    myValueProjectMap = new MultiMap<RingId, ResourceId>();
    for (final ResourceJSON resource : resources) {
      final RingId serviceId = RingId.createFrom(resource.getService());
      final RingId projectId = RingId.createFrom(resource.getProject());
      final String key = resource.getKey();
      // Resources without a service, key or project are skipped. Types other than the two given
      // are ignored. If both types are equal, only the key map is filled because of the else-if.
      if (serviceId != null && key != null && projectId != null) {
        final ResourceId resourceId = new ResourceId(serviceId, key);
        final String type = resource.getType();
        if (keyProjectType.equals(type)) {
          // A later resource with the same service and key overwrites the earlier project.
          myKeyProjectMap.put(resourceId, projectId);
        } else if (valueProjectType.equals(type)) {
          myValueProjectMap.putValue(projectId, resourceId);
        }
      }
    }
  }

  @NotNull
  public Collection<ResourceId> mapProjectResource(@NotNull final RingId serviceId,
                                                   @NotNull final String key) {
    return myValueProjectMap.get(mapProject(serviceId, key));
  }

  @NotNull
  public Collection<ResourceId> mapProjectResource(@NotNull final RingId serviceId,
                                                   @NotNull final SProject project) {
    return myValueProjectMap.get(mapProject(serviceId, project));
  }

  @Nullable
  private RingId mapProject(@NotNull final RingId serviceId, @NotNull final SProject _project) {
    SProject project = _project;
    // Example: B's parent is A, whose parent is root. If B is unmapped but A is mapped, A's Ring
    // project is returned. The root project itself is never looked up, and null results when no
    // ancestor matches.
    do {
      final RingId ringProjectId = mapProject(serviceId, project.getExternalId());
      if (ringProjectId != null) {
        return ringProjectId;
      }
      project = project.getParentProject();
      if (project == null || project.isRootProject()) {
        return null;
      }
    } while (true);
  }

  @Nullable
  private RingId mapProject(@NotNull final RingId serviceId, @NotNull final String key) {
    return myKeyProjectMap.get(new ResourceId(serviceId, key));
  }
}
