package com.jetbrains.teamcity.ring.resources;

import jetbrains.buildServer.serverSide.SProject;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the Hub settings kept in a project's own settings; callers save them with project.persist().
 */
public class RingProjectSettingsProvider {
  @NotNull private static final String STORAGE_ID = "hubPlugin";

  @NotNull
  public RingProjectSettings getRingProjectSettings(@NotNull SProject project) {
    return new RingProjectSettings(project.getCustomDataStorage(STORAGE_ID));
  }
}
