/*
 * Filters Hub resource DTOs by resource type and, optionally, by owning service id. With a null
 * service id, resources of the type from any service match. Otherwise the resource's service
 * string is turned into a RingId and compared ignoring case. equals and hashCode use the same two
 * fields, so restrictions behave as values in hash-based collections.
 */
package com.jetbrains.teamcity.ring.sync.data.resources;

import com.jetbrains.teamcity.ring.RingId;

import jetbrains.buildServer.util.filters.Filter;
import jetbrains.jetpass.rest.dto.ResourceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ResourceRestriction implements Filter<ResourceJSON> {

  @NotNull
  private final String myResourceType;
  @Nullable
  private final RingId myServiceId;

  public ResourceRestriction(@NotNull String resourceType, @Nullable RingId serviceId) {
    myResourceType = resourceType;
    myServiceId = serviceId;
  }

  @NotNull
  public String getResourceType() {
    return myResourceType;
  }

  @Nullable
  public RingId getServiceId() {
    return myServiceId;
  }

  @Override
  public boolean accept(@NotNull ResourceJSON resourceJSON) {
    // The type comparison is exact and case-sensitive. A resource whose service is null or blank
    // yields a null RingId, which fails the comparison whenever a service id is set.
    return myResourceType.equals(resourceJSON.getType())
           && (myServiceId == null || myServiceId.equals(RingId.createFrom(resourceJSON.getService())));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ResourceRestriction)) return false;

    ResourceRestriction that = (ResourceRestriction)o;

    return myResourceType.equals(that.myResourceType) &&
           (myServiceId == null ? that.myServiceId == null : myServiceId.equals(that.myServiceId));

  }

  @Override
  public int hashCode() {
    int result = myResourceType.hashCode();
    result = 31 * result + (myServiceId != null ? myServiceId.hashCode() : 0);
    return result;
  }
}
