package com.wn.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the device services: formats its messages with String.format
 * and hands them on to java.util.logging.
 */
public class WNLogger {

  private final Logger logger;

  private final String sourceClass;

  /**
   * @param name        name of the java.util.logging logger
   * @param sourceClass class name logged as the source of the messages
   */
  public WNLogger(String name, String sourceClass) {
    this.logger = Logger.getLogger(name);
    this.sourceClass = sourceClass;
  }

  public void trace(String format, Object... args) {
    log(Level.FINER, format, args);
  }

  public void debug(String format, Object... args) {
    log(Level.FINE, format, args);
  }

  public void warn(String format, Object... args) {
    log(Level.WARNING, format, args);
  }

  public void error(String format, Object... args) {
    log(Level.SEVERE, format, args);
  }

  private void log(Level level, String format, Object... args) {
    if (logger.isLoggable(level)) {
      logger.logp(level, sourceClass, null, String.format(format, args));
    }
  }
}
