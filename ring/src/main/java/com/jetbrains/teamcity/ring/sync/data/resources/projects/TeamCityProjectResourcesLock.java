package com.jetbrains.teamcity.ring.sync.data.resources.projects;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

/**
 * Runs one action that creates project resources in Hub at a time, so no resource is created twice.
 */
public class TeamCityProjectResourcesLock {
  public synchronized <T> T runResourceCreatingAction(@NotNull Callable<T> action) throws Exception {
    return action.call();
  }
}
