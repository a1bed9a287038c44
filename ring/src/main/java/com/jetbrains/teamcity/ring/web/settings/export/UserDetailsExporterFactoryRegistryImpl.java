/*
 * Holds user-details exporter factories in a position-aware collection and returns them in sorted
 * order, each wrapped in a new wrapper on every call.
 */
package com.jetbrains.teamcity.ring.web.settings.export;

import java.util.ArrayList;
import java.util.List;

import jetbrains.buildServer.util.positioning.PositionAwareCollection;

import org.jetbrains.annotations.NotNull;

public class UserDetailsExporterFactoryRegistryImpl implements UserDetailsExporterFactoryRegistryEx {
  @NotNull private final PositionAwareCollection<UserDetailsExporterFactory> myFactories = new PositionAwareCollection<UserDetailsExporterFactory>();

  public void register(@NotNull UserDetailsExporterFactory factory) {
    // Each factory is stored with itself as its key.
    myFactories.add(factory, factory);
  }

  @NotNull
  public List<UserDetailsExporterFactoryWrapper> getAllFactoryWrappers() {
    final ArrayList<UserDetailsExporterFactoryWrapper> result = new ArrayList<UserDetailsExporterFactoryWrapper>();
    for (UserDetailsExporterFactory factory: myFactories.getAllSorted()) {
      result.add(new UserDetailsExporterFactoryWrapper(factory));
    }
    return result;
  }
}
