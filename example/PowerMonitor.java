/*
 * Example application: watches the POS power supply through the JavaPOS
 * control POSPower, which loads the service named in jpos.xml.
 *
 *   java -cp "target/*:target/lib/*" example/PowerMonitor.java POSPower1 30 [shutdown]
 */
import jpos.JposConst;
import jpos.JposException;
import jpos.POSPower;
import jpos.POSPowerConst;

/**
 * Prints the POS power status through the JavaPOS control, optionally asks for a POS shutdown,
 * then gives the device back.
 */
public class PowerMonitor {

  /**
   * Every argument is optional: the logical name defaults to POSPower1 and the wait to 30 seconds,
   * and only a third argument equal to "shutdown" turns on the shutdown; a non-numeric second
   * argument ends the run with a NumberFormatException.
   */
  public static void main(String[] args) throws JposException, InterruptedException {
    String logicalName = args.length > 0 ? args[0] : "POSPower1";
    int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 30;
    boolean shutdown = args.length > 2 && args[2].equals("shutdown");

    POSPower power = new POSPower();
    // open runs before the try, so the finally closes only a control that actually opened.
    power.open(logicalName);
    try {
      // The listener is registered before the device is enabled, so status events raised as soon
      // as polling starts are not lost.
      power.addStatusUpdateListener(e -> System.out.println("status: " + describe(e.getStatus())));
      power.claim(1000);
      // PowerNotify is set while the device is still disabled, because the service rejects the
      // change once it is enabled.
      power.setPowerNotify(JposConst.JPOS_PN_ENABLED);
      power.setDeviceEnabled(true);

      System.out.println("service:     " + power.getDeviceServiceDescription());
      System.out.println("device:      " + power.getPhysicalDeviceDescription());
      System.out.println("power state: " + (power.getPowerState() == JposConst.JPOS_PS_ONLINE ? "online"
          : power.getPowerState() == JposConst.JPOS_PS_OFF ? "off" : "unknown"));
      System.out.println("UPS charge:  " + power.getUPSChargeState());

      // The long literal keeps the product out of int range trouble; 30 seconds gives 30000 ms.
      Thread.sleep(seconds * 1000L);
      if (shutdown) {
        System.out.println("shutting the POS down");
        power.shutdownPOS();
      }
      // shutdownPOS can leave the device already disabled, so disabling is done only when it is
      // still on.
      if (power.getDeviceEnabled()) {
        power.setDeviceEnabled(false);
      }
      power.release();
    } finally {
      power.close(); // also when UPSMan cannot be reached: the service's threads end
    }
  }

  /**
   * Unknown codes come back as their decimal number.
   */
  private static String describe(int status) {
    switch (status) {
      case JposConst.JPOS_SUE_POWER_ONLINE: return "power online";
      case JposConst.JPOS_SUE_POWER_OFF: return "power off";
      case POSPowerConst.PWR_SUE_UPS_FULL: return "UPS full";
      case POSPowerConst.PWR_SUE_UPS_WARNING: return "UPS warning";
      case POSPowerConst.PWR_SUE_UPS_LOW: return "UPS low";
      case POSPowerConst.PWR_SUE_UPS_CRITICAL: return "UPS critical";
      default: return Integer.toString(status);
    }
  }
}
