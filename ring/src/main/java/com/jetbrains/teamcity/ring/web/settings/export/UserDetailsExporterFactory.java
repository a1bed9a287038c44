/*
 * Describes an export option: a factory builds an exporter from an HTTP request and an
 * ActionErrors holder, and supplies a description, a default-enabled flag, an optional JSP path
 * and a position.
 */
package com.jetbrains.teamcity.ring.web.settings.export;

import com.jetbrains.teamcity.ring.sync.accounts.export.UserDetailsExporter;

import javax.servlet.http.HttpServletRequest;

import jetbrains.buildServer.UserImplemented;
import jetbrains.buildServer.controllers.ActionErrors;
import jetbrains.buildServer.util.positioning.PositionAware;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@UserImplemented
public interface UserDetailsExporterFactory extends PositionAware {
  /**
   * May return null, so callers must cope with no exporter being built.
   */
  @Nullable
  UserDetailsExporter createExporter(@NotNull HttpServletRequest request, @NotNull ActionErrors errors);

  boolean isEnabledByDefault();

  @NotNull
  String getDescription();

  @Nullable
  String getSettingsJspPath();
}
