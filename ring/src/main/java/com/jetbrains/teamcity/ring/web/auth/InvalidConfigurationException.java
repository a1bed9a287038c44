/*
 * A checked exception that carries only a message about a configuration problem.
 */
package com.jetbrains.teamcity.ring.web.auth;

import org.jetbrains.annotations.NotNull;

public class InvalidConfigurationException extends Exception {
  public InvalidConfigurationException(@NotNull String message) {
    super(message);
  }
}
