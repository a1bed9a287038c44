/*
 * Describes an option by key, default value and description, and also carries the PositionAware
 * contract it extends.
 */
package com.jetbrains.teamcity.ring.options;

import jetbrains.buildServer.UserImplemented;
import jetbrains.buildServer.util.positioning.PositionAware;

import org.jetbrains.annotations.NotNull;

@UserImplemented
public interface RingOptionDescriptor extends PositionAware {
  @NotNull
  String getKey();

  boolean getDefaultValue();

  @NotNull
  String getDescription();
}
