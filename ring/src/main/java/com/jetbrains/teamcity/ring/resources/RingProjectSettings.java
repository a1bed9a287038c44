package com.jetbrains.teamcity.ring.resources;

import com.jetbrains.teamcity.ring.RingId;

import jetbrains.buildServer.serverSide.CustomDataStorage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RingProjectSettings {
  @NotNull private static final String PROJECT_RESOURCE_ID_KEY = "projectResourceId";
  @NotNull private final CustomDataStorage myStorage;

  RingProjectSettings(@NotNull CustomDataStorage storage) {
    myStorage = storage;
  }

  /**
   * The id of the Hub resource that matches the project to a Hub project, or null when not matched.
   */
  @Nullable
  public RingId getProjectResourceId() {
    return RingId.createFrom(myStorage.getValue(PROJECT_RESOURCE_ID_KEY));
  }

  public void setProjectResourceId(@Nullable RingId resourceId) {
    myStorage.putValue(PROJECT_RESOURCE_ID_KEY, resourceId == null ? null : resourceId.getId());
  }
}
