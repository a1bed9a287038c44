package com.jetbrains.teamcity.ring.web.settings.export;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * What the export dialog shows: the exporter factories and the groups with something to export.
 */
public class ExportBean {
  @NotNull private final List<UserDetailsExporterFactoryWrapper> myFactoryWrappers;
  @NotNull private final List<ExportRoot> myExportRoots;

  public ExportBean(@NotNull List<UserDetailsExporterFactoryWrapper> factoryWrappers, @NotNull List<ExportRoot> exportRoots) {
    myFactoryWrappers = factoryWrappers;
    myExportRoots = exportRoots;
  }

  @NotNull
  public List<UserDetailsExporterFactoryWrapper> getFactoryWrappers() {
    return myFactoryWrappers;
  }

  @NotNull
  public List<ExportRoot> getExportRoots() {
    return myExportRoots;
  }
}
