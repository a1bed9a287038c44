/*
 * Checked exception that carries a message describing a refused access.
 */
package com.jetbrains.teamcity.ring;

import org.jetbrains.annotations.NotNull;

public class AccessForbiddenException extends Exception {
  public AccessForbiddenException(@NotNull String message) {
    super(message);
  }
}
