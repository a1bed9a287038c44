// Stand-in for the util library (not the real one): a logger on java.util.logging.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

public class Logger {
  private final java.util.logging.Logger myLogger;

  private Logger(java.util.logging.Logger logger) {
    myLogger = logger;
  }

  public static Logger getInstance(String category) {
    return new Logger(java.util.logging.Logger.getLogger(category));
  }

  public void debug(String message) {
    myLogger.log(Level.FINE, message);
  }

  public void debug(String message, Throwable t) {
    myLogger.log(Level.FINE, message, t);
  }

  public void info(String message) {
    myLogger.log(Level.INFO, message);
  }

  public void warn(String message) {
    myLogger.log(Level.WARNING, message);
  }

  public void warn(String message, Throwable t) {
    myLogger.log(Level.WARNING, message, t);
  }

  public void warnAndDebugDetails(String message, Throwable t) {
    // The warning carries t.toString(), with the exception's class name, where IntelliJ's logger
    // puts only t.getMessage() in it.
    myLogger.log(Level.WARNING, message + ": " + t);
    myLogger.log(Level.FINE, message, t);
  }

  public void error(String message, Throwable t) {
    myLogger.log(Level.SEVERE, message, t);
  }
}
