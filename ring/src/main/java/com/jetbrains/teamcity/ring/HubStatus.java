/*
 * Declares a Hub status value: boolean checks, non-null message texts, nullable custom data and
 * error message, and a warning list that addWarning appends to.
 */
package com.jetbrains.teamcity.ring;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HubStatus {
  void addWarning(@NotNull String warning);

  @NotNull
  List<String> getWarnings();

  @Nullable
  String getCustomData();

  @NotNull
  String getMessage();

  @NotNull
  String getStatusMessage();

  boolean isUrlDoesNotMatch();

  boolean isVerified();

  boolean isSecretValid();

  boolean isRegistered();

  boolean isConnected();

  @Nullable
  String getErrorMessage();
}
