package com.wn.retail.jpos113;

import java.util.LinkedList;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;

import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * Base of the device services: the common properties, logging through a
 * WNLogger, and the event thread that delivers the StatusUpdateEvents.
 */
public abstract class WNBaseServiceWNLoggerBased implements jpos.loader.JposServiceInstance {

  protected WNLogger logger;

  protected String checkHealthText;
  protected boolean claimed;
  protected boolean deviceEnabled;
  protected volatile boolean freezeEvents;
  protected String physicalDeviceDescription;
  protected String physicalDeviceName;
  protected int state;
  protected int capPowerReporting;
  protected int powerNotify;
  protected int powerState;
  protected EventCallbacks callbacks;

  /** log the values returned by the property getters */
  private final boolean traceProperties;

  /** queued events, delivered in order by the event thread */
  private final LinkedList<StatusUpdateEvent> events = new LinkedList<StatusUpdateEvent>();

  private Thread eventThread;

  private boolean eventThreadRunning;

  /**
   * @param traceModule     name of the logger used until open()
   * @param traceProperties log the values returned by the property getters
   */
  protected WNBaseServiceWNLoggerBased(String traceModule, boolean traceProperties) {
    this(WNLibLoggerFactory.getLogger(traceModule, WNBaseServiceWNLoggerBased.class.getName()), traceProperties);
  }

  /**
   * @param logger          logger of the device
   * @param traceProperties log the values returned by the property getters
   */
  protected WNBaseServiceWNLoggerBased(WNLogger logger, boolean traceProperties) {
    this.logger = logger;
    this.traceProperties = traceProperties;
  }

  public int getState() throws JposException {
    return returnGetIntProperties("getState()", state);
  }

  public boolean getClaimed() throws JposException {
    return returnGetBooleanProperties("getClaimed()", claimed);
  }

  public boolean getDeviceEnabled() throws JposException {
    return returnGetBooleanProperties("getDeviceEnabled()", deviceEnabled);
  }

  public boolean getFreezeEvents() throws JposException {
    return returnGetBooleanProperties("getFreezeEvents()", freezeEvents);
  }

  public String getPhysicalDeviceDescription() throws JposException {
    logger.debug("returns physicalDeviceDescription = \"%s\"", physicalDeviceDescription);
    return physicalDeviceDescription;
  }

  public String getPhysicalDeviceName() throws JposException {
    logger.debug("returns physicalDeviceName = \"%s\"", physicalDeviceName);
    return physicalDeviceName;
  }

  public int getCapPowerReporting() throws JposException {
    return returnGetIntProperties("getCapPowerReporting()", capPowerReporting);
  }

  public int getPowerNotify() throws JposException {
    return returnGetIntProperties("getPowerNotify()", powerNotify);
  }

  public boolean getCapCompareFirmwareVersion() throws JposException {
    return returnGetBooleanProperties("getCapCompareFirmwareVersion()", false);
  }

  public boolean getCapUpdateFirmware() throws JposException {
    return returnGetBooleanProperties("getCapUpdateFirmware()", false);
  }

  public boolean getCapStatisticsReporting() throws JposException {
    return returnGetBooleanProperties("getCapStatisticsReporting()", false);
  }

  public boolean getCapUpdateStatistics() throws JposException {
    return returnGetBooleanProperties("getCapUpdateStatistics()", false);
  }

  /** Logs the exception and throws it. */
  protected void traceAndThrowJposException(JposException e) throws JposException {
    logger.error("throws JposException(errorCode = %d): %s", e.getErrorCode(), e.getMessage());
    throw e;
  }

  protected boolean returnGetBooleanProperties(String name, boolean value) {
    if (traceProperties) {
      logger.debug("%s returns %b", name, value);
    }
    return value;
  }

  protected int returnGetIntProperties(String name, int value) {
    if (traceProperties) {
      logger.debug("%s returns %d", name, value);
    }
    return value;
  }

  /** Starts the thread that delivers the queued events. */
  protected void startEventThread(String name) {
    synchronized (events) {
      eventThreadRunning = true;
    }
    eventThread = new Thread(new Runnable() {
      public void run() {
        deliverEvents();
      }
    }, name);
    eventThread.start();
  }

  /** Ends the event thread; events not yet delivered are dropped. */
  protected void stopEventThread() {
    synchronized (events) {
      eventThreadRunning = false;
      events.clear();
      events.notifyAll();
    }
    if (eventThread != null) {
      try {
        eventThread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      eventThread = null;
    }
  }

  /**
   * Queues an event for the event thread.
   * @param event   the event
   * @param context not used by the POSPower services, which pass null
   */
  protected void putEvent(StatusUpdateEvent event, Object context) {
    synchronized (events) {
      events.addLast(event);
      events.notifyAll();
    }
  }

  /** Lets the event thread deliver what it holds, once freezeEvents is false. */
  protected void checkEvents() {
    synchronized (events) {
      events.notifyAll();
    }
  }

  private void deliverEvents() {
    while (true) {
      StatusUpdateEvent event;
      synchronized (events) {
        while (eventThreadRunning && (freezeEvents || events.isEmpty())) {
          try {
            events.wait();
          } catch (InterruptedException e) {
            return;
          }
        }
        if (!eventThreadRunning) {
          return;
        }
        event = events.removeFirst();
      }
      callbacks.fireStatusUpdateEvent(event);
    }
  }
}
