package com.wn.log.liblogger;

import com.wn.log.WNLogger;

/**
 * Hands out the WNLoggers of the device services.
 */
public final class WNLibLoggerFactory {

  private WNLibLoggerFactory() {
  }

  /**
   * @param baseName  logger name, e.g. "POSPower.POSPower1.DS"
   * @param className class that writes through the logger
   * @return the logger of that name
   */
  public static WNLogger getLogger(String baseName, String className) {
    return new WNLogger(baseName, className);
  }
}
