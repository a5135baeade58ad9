/*
 * Exercises the POSPower service through the JavaPOS control on logical name POSPower1, talking to
 * a UPSMan server that each test starts on its default port. open() registers every control for
 * cleanup and routes all status events into one shared queue. Tests set the server's status flags
 * and battery capacity, then wait for the matching event, property value or count of shutdown
 * requests. The service polls on its own schedule, so every check waits against a deadline instead
 * of expecting an immediate result.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.wn.retail.jpos113.ups1086.UPSAccessGenericResponse;
import com.wn.retail.jpos113.ups1086.UPSAccessStandardData;
import com.wn.retail.jpos113.ups1086.UPSAccessValueData;
import com.wn.retail.jpos113.ups1086.UPSAccessVitalData;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPower;
import jpos.POSPowerConst;
import upsman.UPSMan;

/**
 * The service as an application uses it: the control POSPower opened on
 * POSPower1 of jpos.xml, against the UPSMan stand-in on port 5769.
 */
public class WNPOSPowerMPS1086Test {

  /** the service polls the UPS every 1.5 s */
  private static final long EVENT_WAIT_MS = 5000;

  /**
   * Fresh for each test; its public status and battCap fields are what the tests change to
   * simulate the UPS.
   */
  private UPSMan ups;

  /**
   * Holds every control a test opened, so closeAll can close the ones the test left open.
   */
  private final List<POSPower> controls = new ArrayList<POSPower>();

  /**
   * Status codes from every control's listener, in arrival order; awaitStatus consumes them.
   */
  private final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<Integer>();

  /**
   * Lets a lambda throw the checked JposException so assertJposError can run it.
   */
  private interface JposCall {
    void run() throws JposException;
  }

  @Before
  public void startUPSMan() throws Exception {
    // Binding fails if the port is still taken; closeAll's ups.close() frees it before the next
    // test.
    ups = new UPSMan(UPSMan.DEFAULT_PORT);
  }

  @After
  public void closeAll() throws Exception {
    // Closing an already closed control throws, which is ignored so that every remaining control
    // and the server still get closed.
    for (POSPower control : controls) {
      try {
        control.close();
      } catch (JposException e) {
        // closed already, or UPSMan was stopped while enabled
      }
    }
    ups.close();
  }

  private POSPower open() throws JposException {
    POSPower control = new POSPower();
    control.open("POSPower1");
    controls.add(control);
    control.addStatusUpdateListener(e -> statuses.add(e.getStatus()));
    return control;
  }

  /**
   * PowerNotify and the shutdown delay go in before enabling, because powerStateFollowsTheUPS
   * shows setPowerNotify is illegal once the device is enabled.
   */
  private POSPower openEnabled(int enforcedShutdownDelayTime) throws JposException {
    POSPower control = open();
    control.setPowerNotify(JposConst.JPOS_PN_ENABLED);
    control.setEnforcedShutdownDelayTime(enforcedShutdownDelayTime);
    control.setDeviceEnabled(true);
    return control;
  }

  /**
   * Statuses other than the wanted one are taken off the queue and dropped, so a later awaitStatus
   * cannot see them.
   */
  private void awaitStatus(int status) throws InterruptedException {
    long end = System.currentTimeMillis() + EVENT_WAIT_MS;
    Integer next;
    // Each poll waits only for the time left: three seconds into the 5000 ms window it waits at
    // most 2000 ms, and once the deadline passes, poll returns null and the test fails.
    while ((next = statuses.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
      if (next == status) {
        return;
      }
    }
    fail("no status " + status);
  }

  /**
   * Checks the server's counter every 100 ms until it reaches count or waitMs runs out; it never
   * fails by itself, so callers assert the count afterwards.
   */
  private void awaitShutdownRequests(int count, long waitMs) throws InterruptedException {
    long end = System.currentTimeMillis() + waitMs;
    while (ups.shutdownRequests() < count && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
  }

  /**
   * The AssertionError from fail is not a JposException, so it passes through the catch and fails
   * the test when nothing was thrown.
   */
  private static void assertJposError(int errorCode, JposCall call) {
    try {
      call.run();
      fail("no JposException " + errorCode);
    } catch (JposException e) {
      assertEquals(e.getMessage(), errorCode, e.getErrorCode());
    }
  }

  @Test
  public void openShowsConfigurationAndCloseEndsThreads() throws Exception {
    // Threads that exist before opening are excluded, so only threads started by the service are
    // checked.
    Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
    POSPower power = openEnabled(60000);
    assertTrue(power.getPhysicalDeviceDescription().endsWith("UPS MPS1086"));
    assertTrue(power.getDeviceServiceDescription().contains("(SVN rev=12100) from 2013-07-09"));
    power.close();
    // Each new thread except the UPSMan server's gets up to 3000 ms to end.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (!before.contains(t) && !t.getName().startsWith("UPSMan")) {
        t.join(3000);
        assertFalse(t.getName() + " outlives close", t.isAlive());
      }
    }
  }

  @Test
  public void secondInstanceWaitsForTheClaim() throws Exception {
    POSPower first = open();
    POSPower second = open();
    first.claim(0);
    // The claim holds across instances, so the second control times out even though both run in
    // one process.
    assertJposError(JposConst.JPOS_E_TIMEOUT, () -> second.claim(0));
    first.release();
    second.claim(0);
    assertTrue(second.getClaimed());
    // A negative timeout other than JPOS_FOREVER, here -5, is rejected; the first control holds no
    // claim, so release reports JPOS_E_NOTCLAIMED.
    assertJposError(JposConst.JPOS_E_ILLEGAL, () -> first.claim(-5));
    assertJposError(JposConst.JPOS_E_NOTCLAIMED, () -> first.release());
  }

  @Test(timeout = 30000)
  public void enableConnectsToUPSMan() throws Exception {
    POSPower power = open();
    power.setDeviceEnabled(true);
    assertTrue(power.getDeviceEnabled());
    power.setDeviceEnabled(false);
    assertFalse(power.getDeviceEnabled());
    // No thread may still be inside the service's run method once the device is disabled, which
    // means polling has stopped.
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement frame : stack) {
        assertFalse("polls after disable", frame.getClassName().equals(WNPOSPowerMPS1086.class.getName())
            && frame.getMethodName().equals("run"));
      }
    }
    ups.close();
    assertJposError(JposConst.JPOS_E_FAILURE, () -> power.setDeviceEnabled(true));
    // The socket's backlog accepts the connection but nothing ever answers, so enabling must give
    // up on its own; the 30 s test timeout bounds how long that may take.
    try (ServerSocket silent = new ServerSocket(UPSMan.DEFAULT_PORT, 50, InetAddress.getLoopbackAddress())) {
      assertJposError(JposConst.JPOS_E_FAILURE, () -> power.setDeviceEnabled(true));
    }
  }

  @Test
  public void repliesAreReadFieldByField() {
    // Replies are '|'-terminated fields: in "0|6|0|" the second field is errCode 6; the value
    // reply carries upsCode 3 and the data "42"; the vital reply has status 8 in its fourth field,
    // an empty field, outLoad "1:2:3" (index 2 is 3) and battCap 75.
    UPSAccessGenericResponse logon = new UPSAccessGenericResponse(new UPSAccessStandardData("0|6|0|".getBytes()));
    assertEquals(6, logon.errCode);
    UPSAccessGenericResponse value = new UPSAccessGenericResponse(new UPSAccessValueData("0|0|3|42|".getBytes()));
    assertEquals(3, value.upsCode);
    assertEquals("42", new String(value.data));
    UPSAccessGenericResponse vital = new UPSAccessGenericResponse(new UPSAccessVitalData("0|0|0|8||1:2:3|75|".getBytes()));
    assertEquals(8, vital.status);
    assertEquals(3, vital.outLoad[2], 0);
    assertEquals(75, vital.battCap, 0);
  }

  @Test
  public void powerStateFollowsTheUPS() throws Exception {
    POSPower power = openEnabled(60000);
    awaitStatus(JposConst.JPOS_SUE_POWER_ONLINE);
    // Flag 0x8 means running on battery, reported as JPOS_SUE_POWER_OFF.
    ups.status = 0x8;
    awaitStatus(JposConst.JPOS_SUE_POWER_OFF);
    assertEquals(JposConst.JPOS_PS_OFF, power.getPowerState());
    ups.status = 0;
    awaitStatus(JposConst.JPOS_SUE_POWER_ONLINE);
    assertEquals(JposConst.JPOS_PS_ONLINE, power.getPowerState());
    assertJposError(JposConst.JPOS_E_ILLEGAL, () -> power.setPowerNotify(JposConst.JPOS_PN_DISABLED));

    // While events are frozen the power state still follows the UPS, but no event may arrive;
    // unfreezing then delivers the held POWER_OFF.
    power.setFreezeEvents(true);
    ups.status = 0x8;
    long end = System.currentTimeMillis() + EVENT_WAIT_MS;
    while (power.getPowerState() != JposConst.JPOS_PS_OFF && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    assertNull("event while frozen", statuses.poll(500, TimeUnit.MILLISECONDS));
    power.setFreezeEvents(false);
    awaitStatus(JposConst.JPOS_SUE_POWER_OFF);
  }

  @Test
  public void upsChargeStateFollowsBatteryCapacity() throws Exception {
    POSPower power = openEnabled(60000);
    // Battery capacities of 100, 50, 10 and 2 percent give FULL, WARNING, LOW and CRITICAL in that
    // order.
    awaitStatus(POSPowerConst.PWR_SUE_UPS_FULL);
    assertEquals(POSPowerConst.PWR_UPS_FULL, power.getUPSChargeState());
    ups.battCap = 50;
    awaitStatus(POSPowerConst.PWR_SUE_UPS_WARNING);
    assertEquals(POSPowerConst.PWR_UPS_WARNING, power.getUPSChargeState());
    ups.battCap = 10;
    awaitStatus(POSPowerConst.PWR_SUE_UPS_LOW);
    ups.battCap = 2;
    awaitStatus(POSPowerConst.PWR_SUE_UPS_CRITICAL);
    assertEquals(POSPowerConst.PWR_UPS_CRITICAL, power.getUPSChargeState());
    power.setDeviceEnabled(false);
    assertJposError(JposConst.JPOS_E_DISABLED, () -> power.getUPSChargeState());
  }

  @Test
  public void powerFailEnforcesShutdownAfterTheDelay() throws Exception {
    // 3000 ms is the enforced shutdown delay; -1 is rejected.
    POSPower power = openEnabled(3000);
    assertJposError(JposConst.JPOS_E_ILLEGAL, () -> power.setEnforcedShutdownDelayTime(-1));
    ups.status = 0x8;
    awaitStatus(JposConst.JPOS_SUE_POWER_OFF);
    ups.status = 0;
    awaitStatus(JposConst.JPOS_SUE_POWER_ONLINE);
    // Power returned before the 3000 ms delay ran out, so no shutdown request may follow.
    Thread.sleep(3000);
    assertEquals("power came back in time", 0, ups.shutdownRequests());

    ups.status = 0x8;
    // Allows the delay plus two polling windows for the shutdown request to arrive.
    awaitShutdownRequests(1, 3000 + 2 * EVENT_WAIT_MS);
    assertEquals(1, ups.shutdownRequests());
    // Gives the service time to disable the device after it requested the shutdown.
    Thread.sleep(200);
    assertFalse(power.getDeviceEnabled());

    ups.battCap = 2;
    // A new control with a 60 s delay still asks for shutdown within one polling window, because
    // the battery is critical.
    openEnabled(60000);
    awaitShutdownRequests(2, EVENT_WAIT_MS);
    assertEquals("critical battery: at once", 2, ups.shutdownRequests());
  }

  @Test
  public void shutdownPOSAsksUPSMan() throws Exception {
    POSPower power = open();
    assertJposError(JposConst.JPOS_E_DISABLED, () -> power.shutdownPOS());
    POSPower other = open();
    other.claim(0);
    // The control is still disabled, yet another control's claim is reported first as
    // JPOS_E_CLAIMED.
    assertJposError(JposConst.JPOS_E_CLAIMED, () -> power.shutdownPOS());
    other.release();

    power.setDeviceEnabled(true);
    // One request reaches the server, and the service then disables the device.
    power.shutdownPOS();
    assertEquals(1, ups.shutdownRequests());
    assertFalse(power.getDeviceEnabled());
  }

  @Test
  public void checkHealthAsksTheUPS() throws Exception {
    POSPower power = open();
    assertJposError(JposConst.JPOS_E_DISABLED, () -> power.checkHealth(JposConst.JPOS_CH_INTERNAL));
    power.setDeviceEnabled(true);
    power.checkHealth(JposConst.JPOS_CH_INTERNAL);
    assertEquals("Internal HCheck: Successful", power.getCheckHealthText());
    assertJposError(JposConst.JPOS_E_ILLEGAL, () -> power.checkHealth(JposConst.JPOS_CH_EXTERNAL));
    assertTrue(power.getCheckHealthText().contains("not supported"));
    // With the server gone, the internal check does not throw but reports failure in its text.
    ups.close();
    power.checkHealth(JposConst.JPOS_CH_INTERNAL);
    assertEquals("Internal HCheck: Failed", power.getCheckHealthText());
  }

  @Test
  public void unsupportedOperationsAreIllegal() throws Exception {
    POSPower power = open();
    // The device is claimed and enabled, so the only reason left for each call to fail is that the
    // service does not support it.
    power.claim(0);
    power.setDeviceEnabled(true);
    JposCall[] calls = {
        () -> power.directIO(0, new int[1], null),
        () -> power.compareFirmwareVersion("fw", new int[1]),
        () -> power.updateFirmware("fw"),
        () -> power.resetStatistics(""),
        () -> power.retrieveStatistics(new String[1]),
        () -> power.updateStatistics(""),
        () -> power.restartPOS(),
        () -> power.standbyPOS(POSPowerConst.PWR_REASON_REQUEST),
        () -> power.suspendPOS(POSPowerConst.PWR_REASON_REQUEST),
        () -> power.setBatteryLowThreshold(10),
        () -> power.setBatteryCriticallyLowThreshold(5),
    };
    for (JposCall call : calls) {
      assertJposError(JposConst.JPOS_E_ILLEGAL, call);
    }
  }
}
