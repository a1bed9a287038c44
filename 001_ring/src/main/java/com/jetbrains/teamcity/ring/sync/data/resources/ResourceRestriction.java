package com.jetbrains.teamcity.ring.sync.data.resources;

import com.jetbrains.teamcity.ring.RingId;

import jetbrains.buildServer.util.filters.Filter;
import jetbrains.jetpass.rest.dto.ResourceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Matches resources by exact type and, only when a service id is set, by service too.
 */
public class ResourceRestriction implements Filter<ResourceJSON> {
  @NotNull
  private final String myResourceType;
  @Nullable
  private final RingId myServiceId;

  public ResourceRestriction(@NotNull String resourceType, @Nullable RingId serviceId) {
    this.myResourceType = resourceType;
    this.myServiceId = serviceId;
  }

  @NotNull
  public String getResourceType() {
    return this.myResourceType;
  }

  @Nullable
  public RingId getServiceId() {
    return this.myServiceId;
  }

  public boolean accept(@NotNull ResourceJSON resourceJSON) {
    // Type match is case-sensitive, but services compare ignoring case through RingId; a null
    // service id accepts any service.
    return this.myResourceType.equals(resourceJSON.getType()) && (this.myServiceId == null || this.myServiceId.equals(RingId.createFrom(resourceJSON.getService())));
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (!(o instanceof ResourceRestriction)) {
      return false;
    } else {
      ResourceRestriction that = (ResourceRestriction)o;
      // Equality and hashCode cover both fields, so restrictions behave correctly in the sets
      // listeners return.
      return this.myResourceType.equals(that.myResourceType) && (this.myServiceId == null ? that.myServiceId == null : this.myServiceId.equals(that.myServiceId));
    }
  }

  public int hashCode() {
    int result = this.myResourceType.hashCode();
    result = 31 * result + (this.myServiceId != null ? this.myServiceId.hashCode() : 0);
    return result;
  }
}
