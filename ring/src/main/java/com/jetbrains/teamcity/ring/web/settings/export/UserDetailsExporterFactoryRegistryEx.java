/*
 * Adds a list of all registered factory wrappers to the exporter factory registry;
 * ExtensionPointsTest expects that list in position order.
 */
package com.jetbrains.teamcity.ring.web.settings.export;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface UserDetailsExporterFactoryRegistryEx extends UserDetailsExporterFactoryRegistry {
  @NotNull
  List<UserDetailsExporterFactoryWrapper> getAllFactoryWrappers();
}
