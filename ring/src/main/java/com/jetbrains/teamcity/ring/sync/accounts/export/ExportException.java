package com.jetbrains.teamcity.ring.sync.accounts.export;

import org.jetbrains.annotations.NotNull;

/**
 * An export that Hub refused; the message is shown to the user.
 */
public class ExportException extends Exception {
  public ExportException(@NotNull String message) {
    super(message);
  }
}
