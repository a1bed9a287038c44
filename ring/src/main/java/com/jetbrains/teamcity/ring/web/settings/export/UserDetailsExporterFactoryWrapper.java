/*
 * Wraps an exporter factory and uses its class name as its id, which the export controller uses to
 * build request parameter names.
 */
package com.jetbrains.teamcity.ring.web.settings.export;

import org.jetbrains.annotations.NotNull;

public class UserDetailsExporterFactoryWrapper {
  @NotNull private final UserDetailsExporterFactory myFactory;

  public UserDetailsExporterFactoryWrapper(@NotNull UserDetailsExporterFactory factory) {
    myFactory = factory;
  }

  @NotNull
  public UserDetailsExporterFactory getFactory() {
    return myFactory;
  }

  @NotNull
  public String getFactoryId() {
    // Two factories of the same class get the same id.
    return myFactory.getClass().getName();
  }
}
