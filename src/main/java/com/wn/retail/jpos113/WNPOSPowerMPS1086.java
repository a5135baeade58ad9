package com.wn.retail.jpos113;

import com.wn.retail.jpos113.ups1086.UPSAccess;
import com.wn.retail.jpos113.ups1086.UPSAccessConst;
import com.wn.retail.jpos113.ups1086.UPSAccessGenericResponse;
import com.wn.retail.jpos113.ups1086.UPSAccessInfoData;
import com.wn.retail.jpos113base.comm.SemClaimer;
import com.wn.retail.jpos113base.utils.StringHelper;
import com.wn.retail.jpos113base.utils.WNManifestReader;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPowerConst;

/**
 * POSPower service for UPS MPS1086.
 */
public final class WNPOSPowerMPS1086
                           extends WNBaseServiceWNLoggerBased
                           implements jpos.services.POSPowerService113, Runnable {
  /** The SVN revision. */
  public static final String SVN_REVISION   = "$Revision: 12100 $";

  /** The SVN date. */
  public static final String SVN_DATE       = "$LastChangedDate:: 2013-07-09 14:03:58#$";

  /** Common section of configure key in Registry / jpos.xml. */
  private String serviceConfSubkey            = "service.POSPower.";

  /** Persistant service configuration (Registry entries or jpos.xml). */
  private OSServiceConfiguration serviceConfiguration;

  /** Trace module identification as used when calling a WNLogger. */
  private static final String traceModule = "DS-WNPOSPowerMPS1086";

  /**
   * Read once at class load. It is true only when the system property equals "true", ignoring
   * case.
   */
  private static boolean debug = Boolean.getBoolean( "WNJavaPOS.debug.ds.POSPowerMPS1086");

  private String UPSManHost = "localhost";
  private int    UPSManPort = 5769;

  private volatile boolean  threadStopped;
  private volatile boolean  threadRunning;
  private boolean   capFanAlarm;      //!< does the hardware recognizes it?
  private boolean   capHeatAlarm;     //!< does the hardware recognizes it?
  private boolean   capQuickCharge;   //!< does the hardware recognizes it?
  private boolean   capShutdownPOS;   //!< is permitted to switch off the POS?
  private int       capUPSChargeState; //!< bit mask of the supported UPS charge states
  // ----- no restart() and suspend() available with MPS1086 !

  private int    lastPowerSUEValue = -1; //!< last value used in Power SUE		


  private int    internalPowerState = -1; //!< last internal power state, independent of powerNotify

  private int    lastUPSChargeState = -1; //!< last UPS charge state reported by an event

  private int			enforcedShutdownDelayTime; //variable for timing

  private int       powerFailDelayTime;
  
  /**
   * One worker per service object, kept across enable and disable cycles.
   */
  private final EnforcedShutdownThread enforcedShutdownThread = new EnforcedShutdownThread(this);
  
  private boolean   quickChargeMode;
  private int       quickChargeTime;
  private int       upsChargeState;

  //---------------------------------------------------------------------------
  // MPS1086 static constants
  //---------------------------------------------------------------------------
  private static final double PWR_FULL_VAL      = (90); // percent
  private static final double PWR_WARNING_VAL   = (50); // percent
  private static final double PWR_WARNING_DELTA = (2);  // percent 
  private static final double PWR_WARNING_MAX   = (PWR_WARNING_VAL + PWR_WARNING_DELTA); // percent
  private static final double PWR_WARNING_MIN   = (PWR_WARNING_VAL - PWR_WARNING_DELTA); // percent
  private static final double PWR_CRITICAL      = (3);  // percent

  /**
   * This interval is also the fastest reaction to a change of mains or charge state.
   */
  private static final int POWERFAIL_REACTION_TIME = 1500; // 1.5s polling interval of the UPS

  private static final int SHUTDOWN_REACTION_TIME = 1000; // check cancelling shutdown at least every s.

  /** object for claiming */
  private SemClaimer semClaimer = null;

  private Thread myThread = null;

  private UPSAccess UPS = new UPSAccess(debug);



  /** Constructor. */
  public WNPOSPowerMPS1086() {
    super(traceModule, true);
    logger.trace("Constructor of WNPOSPowerMPS1086 called");
    initializeMembers();
  }

  /** Constructor.
   *  @param logger actual hierarchical logger of device
   *  */
  public WNPOSPowerMPS1086(com.wn.log.WNLogger logger) {
    super(logger, true);
    logger.trace("Constructor of WNPOSPowerMPS1086 called");
    initializeMembers();
  }

  private void initializeMembers() {
    checkHealthText   = "";
    claimed           = false;
    deviceEnabled     = false;
    freezeEvents      = false;
    physicalDeviceDescription = "[physicalDeviceDescription]";
    physicalDeviceName = "[physicalDeviceName]";
    state             = JposConst.JPOS_S_CLOSED;
    super.capPowerReporting = JposConst.JPOS_PR_ADVANCED;
    powerNotify       = JposConst.JPOS_PN_DISABLED;
    powerState        = JposConst.JPOS_PS_UNKNOWN;
    capFanAlarm       = false;
    capHeatAlarm      = false;
    capQuickCharge    = false;
    capShutdownPOS    = true;
    capUPSChargeState = 15; // all four charge states 1 | 2 | 4 | 8
    powerFailDelayTime = 0;
    quickChargeMode   = false;
    quickChargeTime   = 0;
    upsChargeState    = 0;
    threadStopped     = true;
    threadRunning     = false;
    callbacks         = null;
    semClaimer        = null; 
  }

  public void claim(int timeout) throws JposException {
    logger.debug("claim(timeout = %d)", timeout);

    if (claimed) {
      // nothing to do.
      return;
    }

    // error checks as described by JavaPOS

    if (timeout < 0 && timeout != JposConst.JPOS_FOREVER) {
      // Negative timeouts other than JPOS_FOREVER are rejected; 0 and positive values go to the
      // semaphore.
      traceAndThrowJposException( 
          new JposException( 
              JposConst.JPOS_E_ILLEGAL, 
              "claim: illegal timeout value " + timeout)
          );
    }    		

    try {
      semClaimer = new SemClaimer(WNPOSPowerMPS1086.class.getSimpleName());
    } catch( Exception e ) {
        traceAndThrowJposException( 
            new JposException (JposConst.JPOS_E_FAILURE, 
                "claim: create semaphore of POSPowerMPS1086 is failure: " + e.getMessage()));
    }
    // Class, calling thread and current time make each claim attempt register a distinct holder
    // name, which shutdownPOS reports when it refuses.
    String applName = WNPOSPowerMPS1086.class.getName() 
                    + "_" 
                    + Thread.currentThread().getName()
                    + "_"
                    + System.currentTimeMillis();
    // A negative result means the semaphore was not obtained within the timeout. The semaphore is
    // then closed, so a failed claim holds nothing.
    int retClaim = semClaimer.claim(timeout, applName);
    if ( retClaim >= 0 ) { // claiming is successful
      claimed = true;
    } else { 
      semClaimer.close();
      semClaimer = null;
      traceAndThrowJposException( new JposException( JposConst.JPOS_E_TIMEOUT, "claim() timed out, device is possibly already claimed by another instance") );
    }
    claimed = true;
    logger.debug("claim() returns");
  }   // end of claim

  @SuppressWarnings("deprecation")
  public void close() throws JposException {
    logger.debug("close()");
    // Error checks not defined for this method

    // if still enabled, disable the device
    if (deviceEnabled) {
      // Order matters: disabling stops the poll thread and closes the UPS connection before the
      // claim is released and the members are reset.
      setDeviceEnabled(false);
    }

    // if still claimed, release the device
    if (claimed) {
      release();
    }

    // stop event thread of base class
    super.stopEventThread();

    // reset all members to their pre-open state.
    // --- This does crucial things such as reset 'freezeEvents' et.al.!
    initializeMembers();

    logger.debug("close() returns");
  }   // end of close


  /**
   * Checks the condition of the device. The result text is stored in checkHealthText.
   * 
   * @param level
   *            the level of checkhealth to use. One of:
   *            <table summary="levels of checkhealth">
   *            <tr>
   *            <td>JPOS_CH_INTERNAL = 1;</td>
   *            <td>{@link jpos.JposConst#JPOS_CH_INTERNAL JposConst}</td>
   *            <td>=Local test (if available)</td>
   *            </tr>
   *            <tr>
   *            <td>JPOS_CH_EXTERNAL = 2;</td>
   *            <td>{@link jpos.JposConst#JPOS_CH_EXTERNAL JposConst}</td>
   *            <td>Local and communications test</td>
   *            </tr>
   *            <tr>
   *            <td>JPOS_CH_INTERACTIVE = 3;</td>
   *            <td>{@link jpos.JposConst#JPOS_CH_INTERACTIVE JposConst}</td>
   *            <td>Local and communications test, with user interaction</td>
   *            </tr>
   *            </table>
   * @see jpos.services.POSPowerService113
   */
  public void checkHealth(int level) throws JposException {
    logger.debug("checkHealth(level = %d)", level);
    // error checks, if any, are defined and tested here

    if (!deviceEnabled) {
      traceAndThrowJposException(new JposException(JposConst.JPOS_E_DISABLED, "device not enabled"));
    }

    // if no error, do service specific stuff
    switch (level) {
    case JposConst.JPOS_CH_INTERNAL:
      // The internal check performs one live UPS_GET_INFO. That poll also updates the power and
      // charge state and may post events.
      checkHealthText = getMPS1086Info() == 0 ? "Internal HCheck: Successful" : "Internal HCheck: Failed";
      break;
    case JposConst.JPOS_CH_EXTERNAL:
    case JposConst.JPOS_CH_INTERACTIVE:
      checkHealthText = "this health check level for POSPowerMPS1086 is not supported";
      traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "checkHealth(): level not supported"));
    default:
      checkHealthText = "unknown level for health check";
      traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "checkHealth(): unknown level"));
    }
  }   // end of checkHealth

  public void directIO(int command, int[] data, Object object) throws JposException {
    logger.debug("directIO(command = %d, ...)", command);
    // error checks, if any, are defined and tested here
    traceAndThrowJposException(new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(): special commands not defined"));
  }   // end of directIO


  public void open(String logicalName, jpos.services.EventCallbacks cb) throws JposException {
    String loggerBaseName = loggerBaseName( logicalName );
    // The logger given to the constructor is replaced by one named after the logical name, e.g.
    // "POSPower.POSPower1.DS".
    logger = com.wn.log.liblogger.WNLibLoggerFactory.getLogger(loggerBaseName, WNPOSPowerMPS1086.class.getName() );
    logger.debug("open(logicalName = \"%s\", ...)", logicalName);

    if (state != JposConst.JPOS_S_CLOSED) {
      logger.warn("POSPowerMPS1086 already open.");
    }

    // Reopening without close only warns, then resets all members and replaces the event
    // callbacks.
    initializeMembers();

    callbacks = cb;

    // The configuration is relative to the logical service name = logicalName:
    //    serviceConfSubkey + logicalName
    //   ("service.POSPower." + "POSPower1", or ...)

    try {
      serviceConfiguration = new OSServiceConfiguration(serviceConfSubkey + logicalName);
    } catch(Exception e) {
      logger.error("can't create object: OSServiceConfiguration");
      JposException je = new JposException(JposConst.JPOS_E_ILLEGAL,"can't create object");
      traceAndThrowJposException(je);
    }

    getConfigurationStrings( logicalName );

    state = JposConst.JPOS_S_IDLE;

    // start event thread of base class
    super.startEventThread("MPS1086-EventThread");
    
    // The shutdown worker is created once with the service object and started here. Java allows
    // start only once per Thread object.
    enforcedShutdownThread.start();

    logger.debug("open() returns");
  }   // end of open

  private String loggerBaseName(String logicalName) {
    return String.format("POSPower.%s.DS", logicalName);
    }


/**
 * Frees the cross-process semaphore so another application or instance can claim the device.
 */
public void release() throws JposException
  {
    logger.debug("release()");

    if (!claimed) {
        traceAndThrowJposException (new JposException (JposConst.JPOS_E_NOTCLAIMED, "release(): device not claimed"));
    }

    semClaimer.release();
    semClaimer.close();
    semClaimer = null;
    
    claimed = false;	// release device to claim by another application/service

    logger.debug("release() returns");
  }

public void shutdownPOS() throws JposException
  {
    logger.debug("shutdownPOS()");

    // Note: no check for claimed here! JPOS_E_NOTCLAIMED must not be returned!

  	if( state == JposConst.JPOS_S_CLOSED ) {
    	traceAndThrowJposException (new JposException (JposConst.JPOS_E_CLOSED, "shutdownPOS: device closed" ));
  	}

  	// Without its own claim, the service opens a semaphore only to read the current holder, and
  	// closes it again right after reading.
  	if (!claimed)
  	{
  		boolean openSemClaimer = false;
  		if (semClaimer == null)
  		{
  			try {
    			semClaimer = new SemClaimer(WNPOSPowerMPS1086.class.getSimpleName());
    			openSemClaimer = true;
  			} catch ( Exception e ) {
    			traceAndThrowJposException (new JposException (JposConst.JPOS_E_FAILURE, "shutdownPOS: cannot query if device is claimed by another process" + e.getMessage()) );
  			}
  		}
      	String applName = semClaimer.getApplName();
  		if (openSemClaimer)
      	{
      		semClaimer.close();
      		semClaimer = null;
      	}
    	// Any non-empty holder name is taken as a claim by another application or instance, so the
    	// shutdown is refused.
    	if (applName.length() != 0  ) {
    		traceAndThrowJposException(new JposException (JposConst.JPOS_E_CLAIMED, "shutdownPOS: device claimed by another application or instance: " + applName));
    	}
  	}

  	if( !deviceEnabled ) {
  		traceAndThrowJposException( new JposException( JposConst.JPOS_E_DISABLED, "shutdownPOS: device not enabled" ) );
  	}

  	if( !capShutdownPOS ) {
  		traceAndThrowJposException( new JposException( JposConst.JPOS_E_ILLEGAL, "shutdownPOS: capShutdown is false" ) );
  	}

  	// The poll thread is stopped before SHUTDOWN_SYSTEM is sent. No UPS_GET_INFO then interleaves
  	// on the same UPSMan connection, and no further delayed shutdown is requested.
  	if ( !threadStopped )
  	{
  		// Thread has not yet stopped; try to stop it first
  		// and wait for Thread termination

  		if (debug)
  		{
  			System.out.println( "shutdownPOS() wants to stop myThread" );
  		}
  		threadRunning = false;	// signal Thread to stop

  		try
  		{
  			myThread.join();             // wait for Thread to terminate
  		}
  		catch( InterruptedException e )
  		{
  		}
  		if (debug)
  		{
  			System.out.println( "shutdownPOS(): myThread joined" );
  		}
  		myThread = null;                     // make thread GC-able
  	}

  	byte rsp_buf[] = new byte[100];
  	if (debug) {
  		System.out.println("shutdownPOS() sends SHUTDOWN command to MPS1086!");

  	}
  	// Waits up to 10000 ms for the reply. A negative result is reported as JPOS_E_NOSERVICE.
  	if ((UPS.ups_CmdRsp ("SHUTDOWN_SYSTEM", rsp_buf, 10000)) >= 0) {		
  		logger.debug("shutdownPOS succeeded, System Shutdown ok !");
  	} else {
  		traceAndThrowJposException( new JposException( JposConst.JPOS_E_NOSERVICE, "shutdownPOS failed (not possible)" ) );		
  	}

  	// after the shutdown command the device is disabled
  	if( deviceEnabled ) {
  		logger.debug("shutdownPOS() disables Device! (setDeviceEnabled(false))");
  		// Failures while disabling are only logged, since the shutdown command has already been
  		// accepted.
  		try {
  			setDeviceEnabled(false);
  		} catch( Exception e ) {
  			logger.warn("setDeviceEnabled(false) failed (ignored): %s", e.getMessage());
  		}
  	}
  }

  private void getConfigurationStrings(String logicalName) throws JposException {
    String value = null;

    // The product description string is taken from the configuration.
    physicalDeviceDescription = "Example Retail Power Supply MPS1086 at UPSMan, logicalName=" 
                              + logicalName 
                              + ", " 
                              + serviceConfiguration.getValue("productDescription");

    physicalDeviceName        = "Example Retail MPS1086 at UPSMan"; 

    // Integer.decode accepts decimal, 0x hex and leading-zero octal, so "1500", "0x5DC" and
    // "02734" all give 1500. Other text throws NumberFormatException. powerFailDelayTime is stored
    // without a range check.
    if (      (value = serviceConfiguration.getValue("powerFailDelayTime")) != null) {
      powerFailDelayTime = Integer.decode(value);
    }  
    logger.debug("getConfigurationStrings: powerFailDelayTime = %d", powerFailDelayTime );

    // If the key is absent the previous value is kept, since initializeMembers does not reset this
    // field. The value is in milliseconds, because it is added to System.currentTimeMillis.
    if( (value = serviceConfiguration.getValue("enforcedShutdownDelayTime")) != null) {
      enforcedShutdownDelayTime = Integer.decode(value);
    }  
    if ( enforcedShutdownDelayTime < 0 ) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "getConfigurationStrings: invalid configuration key enforcedShutdownDelayTime = " + enforcedShutdownDelayTime );
    }
    logger.debug("getConfigurationStrings: enforcedShutdownDelayTime = %d", enforcedShutdownDelayTime );
  }

  public String getDeviceServiceDescription() throws JposException {
    logger.debug("getDeviceServiceDescription()");

    String S;

    S = "Example Retail JavaPOS POSPowerMPS1086 Device Service, ";
    // The patch number is the version minus 1013000. For example 1013007 gives "version 1.13.7",
    // and the fallback 1013000 gives "1.13.0".
    S += "version 1.13." + (getDeviceServiceVersion() - 1013000) 
      + " (SVN rev=" + StringHelper.getVersionFromSVNRevision(SVN_REVISION) + ")";
    S += " from " + StringHelper.getDateFromSVNDate(SVN_DATE);
    S += ", \u00a9 Example Retail 1998-2009";

    logger.debug("returns deviceServiceDescription = \"%s\"", S);
    return S;
  }

  public int getDeviceServiceVersion() throws JposException {
    logger.debug("getDeviceServiceVersion()");
    int dsVersion = 0;

    // From the name of our current class, generate the MANIFEST.MF entry.

    dsVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());

    // just in case the build-process was not successful and the mechanism does
    // not return the version, used in older development environments.
    // set default value.
    if (dsVersion == 0) {
      dsVersion = 1013000;
    }

    logger.debug("returns deviceServiceVersion = %d", dsVersion);
    return dsVersion;
  }


  public void setDeviceEnabled(boolean deviceEnabled) throws jpos.JposException
  {
  	logger.debug("setDeviceEnabled(%b)", deviceEnabled);

  	// Error checks as described by JavaPOS

  	if( state == JposConst.JPOS_S_CLOSED ) {
  		traceAndThrowJposException (new JposException (JposConst.JPOS_E_CLOSED, "setDeviceEnabled: device closed" ));
  	}

  	if( this.deviceEnabled == deviceEnabled ) {
  		// Nothing to do!
  		return;
  	}

  	if( deviceEnabled ) {
  		// enabling of device
  		// (Re/init internal state and MPS1086)

  		lastPowerSUEValue = -1;
  		lastUPSChargeState = -1;

    	// open UPS. All UPS functions except ups_Open need a UPS connection!
  		if (UPS.ups_Open(UPSManHost, UPSManPort) != 0) {
  	  		traceAndThrowJposException( new JposException( JposConst.JPOS_E_FAILURE, "setDeviceEnable (true): could not open connection to UPSMan" ) );
    	} else {
  			// This first poll runs before this.deviceEnabled becomes true. handlePowerState
  			// therefore leaves powerState UNKNOWN and posts no power event, and the first power
  			// event comes from the poll thread. The charge state event is posted here, because
  			// lastUPSChargeState was just reset to -1.
  			getMPS1086Info();
    	}
  		
  		if( ! threadRunning )
  		{
  			threadRunning = true;
  			threadStopped = false;
  			myThread = new Thread(this);
  			myThread.start();				// create new myThread
  		}
  		this.deviceEnabled = true;
  	}
  	else { // (!deviceEnabled) - device is disabled

  		// Disable the MPS1086-thread if still running
  		if (!threadStopped)
  		{
  			// Thread has not yet stopped; try to stop it first
  			// and wait for Thread termination
  			if (debug) {
  				System.out.println("setDeviceEnable(false) wants to stop myThread");
  			}
  			threadRunning = false; // signal Thread to stop
  			try
  			{
  				// The join lasts until the loop notices threadRunning is false. That is up to one
  				// 1500 ms sleep plus one UPS_GET_INFO with its 10000 ms timeout, about 11.5 s in
  				// all.
  				myThread.join();  // wait for Thread to terminate
  			}
  			catch( InterruptedException e )
  			{
  			}
  			if (debug)
  			{
  				System.out.println( "setDeviceEnable(false): myThread joined" );
  			}
  			myThread = null;    // make thread GC-able
  		}
  		logger.debug("setDeviceEnabled(false): myThread = null");

  		// close UPS
  		int ret = UPS.ups_Close();
    	// The connection is closed only after the poll thread has ended, so no poll uses it while
    	// it closes.
    	if (ret != 0) {
  	  		traceAndThrowJposException( new JposException( JposConst.JPOS_E_FAILURE, "setDeviceEnable (false): could not close connection to UPSMan" ) );
    	}

  		this.deviceEnabled = false;
  	}   // end == false

  	logger.debug("setDeviceEnabled() returns");
  }	// end of deviceEnable

  public void setEnforcedShutdownDelayTime(int enforcedShutdownDelayTime) throws JposException {
    logger.debug("setEnforcedShutdownDelayTime(%d)", enforcedShutdownDelayTime);
    // error checks, if any, are defined and tested in this method

    if( state == JposConst.JPOS_S_CLOSED ) {
      traceAndThrowJposException (new JposException (JposConst.JPOS_E_CLOSED, "setEnforcedShutdownDelayTime(): device closed" ));
    }

    if (enforcedShutdownDelayTime < 0) {
    	traceAndThrowJposException( new JposException( JposConst.JPOS_E_ILLEGAL, "setEnforcedShutdownDelayTime(): timeout must not be negative" ) );
   	}

   	this.enforcedShutdownDelayTime = enforcedShutdownDelayTime;
  }   // end of setEnforcedShutdownDelay

  public void setFreezeEvents(boolean freezeEvents) throws JposException {
    logger.debug("setFreezeEvents(%b)", freezeEvents);

    if( state == JposConst.JPOS_S_CLOSED ) {
      traceAndThrowJposException (new JposException (JposConst.JPOS_E_CLOSED, "setFreezeEvents(): device closed" ));
    }

    if( this.freezeEvents == freezeEvents ) {
      // nothing to do
      return;
    }

    this.freezeEvents = freezeEvents;
    if( ! freezeEvents ) {
      // This will flush the events queue and deliver any queued StatusUpdateEvents
      checkEvents();
    }
  }   // end of setFreezeEvents

  public void setPowerNotify(int powerNotify) throws JposException {
    logger.debug("setPowerNotify(%d)", powerNotify);

    if( state == JposConst.JPOS_S_CLOSED ) {
      traceAndThrowJposException (new JposException (JposConst.JPOS_E_CLOSED, "setPowerNotify: device closed" ));
    }

    // PowerNotify may change only while disabled, and only to PN_ENABLED or PN_DISABLED. Enabling
    // it is refused when no power reporting is possible.
    if( deviceEnabled 
        || (capPowerReporting == JposConst.JPOS_PR_NONE && powerNotify == JposConst.JPOS_PN_ENABLED) // no power reporting possible
            || (powerNotify != JposConst.JPOS_PN_ENABLED && powerNotify != JposConst.JPOS_PN_DISABLED)
        ) {
      traceAndThrowJposException (new JposException (JposConst.JPOS_E_ILLEGAL, "setPowerNotify: illegal" ));
    }
    this.powerNotify = powerNotify;
  }   // end of setPowerNotify

  public boolean getCapFanAlarm() throws JposException
  {	return returnGetBooleanProperties("getCapFanAlarm()", capFanAlarm); }

  public boolean getCapHeatAlarm() throws JposException
  {	return returnGetBooleanProperties("getCapHeatAlarm()", capHeatAlarm); }

  public boolean getCapQuickCharge() throws JposException
  {	return returnGetBooleanProperties("getCapQuickCharge()", capQuickCharge); }

  public boolean getCapShutdownPOS() throws JposException
  {	return returnGetBooleanProperties("getCapShutdownPOS()", capShutdownPOS); }

  public int getCapUPSChargeState() throws JposException
  { return returnGetIntProperties("getCapUPSChargeState()", capUPSChargeState); }

  public int getEnforcedShutdownDelayTime() throws JposException
  {
    if( state == JposConst.JPOS_S_CLOSED ) {
      traceAndThrowJposException (new JposException (JposConst.JPOS_E_CLOSED, "getEnforcedShutdownDelayTime(): device closed" ));
    }
    return returnGetIntProperties("getEnforcedShutdownDelayTime()", enforcedShutdownDelayTime); 
  }

  public int getPowerFailDelayTime() throws JposException
  { return returnGetIntProperties("getPowerFailDelayTime()", powerFailDelayTime); }

  public boolean getQuickChargeMode() throws JposException
  { return returnGetBooleanProperties("getQuickChargeMode()", quickChargeMode); }

  public int getQuickChargeTime() throws JposException
  { return returnGetIntProperties("getQuickChargeTime()", quickChargeTime); }

  // MPS stands for micro Power Supply
  public int getPowerState() throws JposException
  { return returnGetIntProperties("getPowerState()", powerState); }

  public int getUPSChargeState()  throws JposException
  {
    // Unlike the other getters, the charge state is readable only while enabled.
    if( !deviceEnabled ) {
      traceAndThrowJposException (new JposException (JposConst.JPOS_E_DISABLED, "getUPSChargeState: device not enabled" ));
    }
    return returnGetIntProperties("getUPSChargeState()", upsChargeState);
  }

  public String getCheckHealthText() throws JposException {
    logger.debug("getCheckHealthText()");
    if( state == JposConst.JPOS_S_CLOSED ) {
      traceAndThrowJposException( new JposException( JposConst.JPOS_E_CLOSED, "getCheckHealthText: device closed" ) );
    }

    logger.debug("returns checkHealthText = \"%s\"", checkHealthText);
    return (checkHealthText);
  }

  /**
   * Gets the information from the UPS and updates the power state and the UPS charge state.
   * @return 0 on success, UPSERR_CMD_FAILURE (-3) on error
   */
  private int getMPS1086Info() {
    int rc = 0;

    byte rsp_buf[] = new byte[1000];

    if (debug)
    {
      System.out.println( "MPS1086_GetInfo() function starting" );
    }
    // Waits up to 10000 ms for the UPS reply. On stream error, timeout or a non-zero errCode, the
    // state fields keep their previous values.
    if ((UPS.ups_CmdRsp ("UPS_GET_INFO", rsp_buf, 10000)) >= 0) {
      UPSAccessInfoData usr = new UPSAccessInfoData(rsp_buf);
      UPSAccessGenericResponse rsp = new UPSAccessGenericResponse (usr);

      // Auswertung durchführen
      if ( rsp.errCode == 0) {
        rc = 0;
        if (debug) {
          System.out.println("UPS_GET_INFO succeeds");
        }
        // status auswerten und daraus den powerState setzen
        if ( debug ) {
          System.out.println( "MPS1086_GetInfo(): Status Flags (status) = " + rsp.status );
        }

        // bit 0x8: system runs on battery
        if( ( rsp.status & 0x8 ) != 0  ) {
        	handlePowerState( true);
        } else {
        	handlePowerState( false);
        }

        // Batteriekapazität und entsprechenden ChargeStatus auswerten
        if ( debug ) {
          System.out.println( "MPS1086_GetInfo(): Batteriekapazitaet battCap = " + rsp.battCap );
        }
        // charge states 1, 2, 4, 8 from full down to the lowest capacity
        int newState;
        // Bands from battCap in percent, with PWR_WARNING_MIN 48 and PWR_WARNING_MAX 52: 95 and 60
        // give FULL, 52 and 48 give WARNING, 47.5 and 4 give LOW, and 3 or less gives CRITICAL.
        // Both of the first two branches yield FULL, so every value above 52 reads as full.
        if (rsp.battCap >= PWR_FULL_VAL) {
            newState = POSPowerConst.PWR_UPS_FULL;
        }
        else if (rsp.battCap > PWR_WARNING_MAX) {
            newState = POSPowerConst.PWR_UPS_FULL;
        }
        else if (rsp.battCap >= PWR_WARNING_MIN) {
            newState = POSPowerConst.PWR_UPS_WARNING;
        }
        else if (rsp.battCap > PWR_CRITICAL) {
            newState = POSPowerConst.PWR_UPS_LOW;
        }
        else {
            newState = POSPowerConst.PWR_UPS_CRITICAL;
        }
        handleUPSChargeState(newState);
          
        if ( debug ) {
          System.out.println( "MPS1086_GetInfo(): property upsChargeState = " + upsChargeState);
        }
      }
      else
      {
        rc = UPSAccessConst.UPSERR_CMD_FAILURE;
        if (debug)
        {
          System.out.println("UPS_GET_INFO fails (Packet ErrCode not 0)");
        }
      }
    }
    else
    {
      logger.debug("MPS1086_GetInfo(): error during ups_CmdRsp");
      rc = UPSAccessConst.UPSERR_CMD_FAILURE;
      if (debug)
      {
        System.out.println("UPS_GET_INFO fails (Stream error or timeout)");
      }
    }
    if (debug)
    {
      System.out.println( "MPS1086_GetInfo() function returns rc = " + rc );
    }
    return( rc );
  }

  private void handlePowerState( boolean runsOnBattery) {
	  // internalPowerState always follows the UPS regardless of powerNotify, because the poll
	  // thread decides on enforced shutdown from it.
	  internalPowerState = runsOnBattery ? JposConst.JPOS_PS_OFF : JposConst.JPOS_PS_ONLINE;
	  // The public powerState and the power events are maintained only when power notification is
	  // enabled and the device is enabled. Otherwise powerState reads UNKNOWN.
	  if( powerNotify == JposConst.JPOS_PN_ENABLED && deviceEnabled) {
		  powerState = runsOnBattery ? JposConst.JPOS_PS_OFF : JposConst.JPOS_PS_ONLINE;
		  int currentPowerSUEValue = runsOnBattery ? JposConst.JPOS_SUE_POWER_OFF : JposConst.JPOS_SUE_POWER_ONLINE;
		  // No power event is posted once the worker has committed to shutting down.
		  if( lastPowerSUEValue != currentPowerSUEValue && !enforcedShutdownThread.isShuttingDown ) { // Only if internal state has changed or UPS PowerSUE has not been issued yet.
			  putEvent(
					  new jpos.events.StatusUpdateEvent(callbacks.getEventSource(),
							  currentPowerSUEValue), null);
			  lastPowerSUEValue = currentPowerSUEValue;
		  }
	  } else {
		  powerState = JposConst.JPOS_PS_UNKNOWN;
	  }

  }

  /**
   * Charge state events are posted on change, regardless of powerNotify. upsChargeState is updated
   * even for an unknown value.
   */
  private void handleUPSChargeState(int newState) {
    if (debug)
    {
      System.out.println( "NotifyUPSInfo() started" );
    }
	upsChargeState = newState;  // just set it, for any case
    if (newState != lastUPSChargeState) // signal only if different
    {
      switch( newState) { 
      case POSPowerConst.PWR_UPS_FULL: {
        putEvent( new jpos.events.StatusUpdateEvent(callbacks.getEventSource(), POSPowerConst.PWR_SUE_UPS_FULL), null );
        break;
      }
      case POSPowerConst.PWR_UPS_WARNING: {
        putEvent( new jpos.events.StatusUpdateEvent(callbacks.getEventSource(), POSPowerConst.PWR_SUE_UPS_WARNING), null );
        break;
      }        
      case POSPowerConst.PWR_UPS_LOW: {
        putEvent( new jpos.events.StatusUpdateEvent(callbacks.getEventSource(), POSPowerConst.PWR_SUE_UPS_LOW), null );
        break;
      }
      case POSPowerConst.PWR_UPS_CRITICAL: {
        putEvent( new jpos.events.StatusUpdateEvent(callbacks.getEventSource(), POSPowerConst.PWR_SUE_UPS_CRITICAL), null );
        break;
      }
      default:         
        logger.warn("WARNING NotifyUPSInfo(): unknown upsChargeState = %d", newState );
      }
    lastUPSChargeState = newState;
  }
  if (debug)
  {
    System.out.println( "NotifyUPSInfo() ends" );
  }
}

  /**
   * The run method, which will run until threadRunning == false.
   * Polls the UPS every POWERFAIL_REACTION_TIME ms.
   */
  public void run()
  {
    // Runs on myThread from enable until threadRunning is cleared. threadStopped tells the
    // disabling side whether a join is needed.
    logger.trace("POSPowerMPS1086 waitForPowerFail: Thread started...");
    threadStopped = false;


    while (threadRunning) {

      boolean bPowerFail = false;

      try {
        Thread.sleep(POWERFAIL_REACTION_TIME);
      }
      catch(  InterruptedException e) {
      }

      // Re-checking after the sleep ends the loop without another UPS command when a disable or
      // shutdownPOS cleared threadRunning during the 1.5 s sleep.
      if( ! threadRunning  ) {
        break;      // leave while() loop
      }

      // synchronize with JavaPOS application, check UPS status
      getMPS1086Info();

      // A failed poll leaves internalPowerState and upsChargeState unchanged, so the decision
      // below repeats on the last good values.
      if ( internalPowerState == JposConst.JPOS_PS_OFF ) {
        bPowerFail = true; // allow to reject/cancel shutdown if this is only a glitch
      }
      // A poll on mains power aborts any pending delayed shutdown, so an outage that ends before
      // the delay expires does not shut down the POS. A critical charge state skips the delay.
      if (bPowerFail) {
    	  if(upsChargeState == POSPowerConst.PWR_UPS_CRITICAL){
    		  logger.trace("Thread run(): Enforcing shutdown, delay = 0");
    		  enforcedShutdownThread.startDelayedShutDown(0);
    	  } else{
    		  logger.trace("Thread run(): Enforcing shutdown, delay = %d", enforcedShutdownDelayTime);
    	  enforcedShutdownThread.startDelayedShutDown(enforcedShutdownDelayTime);
    	  }
      }else{
    	  enforcedShutdownThread.abortDelayedShutDown();
      }

    }   // end while (threadRunning)

    threadStopped = true;
    logger.trace("POSPowerMPS1086 waitForPowerFail: leave Thread");
  }

  @Override
public void deleteInstance() {		
	// Only sets the flag. The worker ends within about 1 s through its timed wait, unless it has
	// already committed to a shutdown.
	enforcedShutdownThread.shouldFinish = true;
}

/**
 * Worker that turns a pending power-fail deadline into one call to shutdownPOS. It starts at open
 * and ends on deleteInstance or after that call.
 */
private class EnforcedShutdownThread extends Thread{
	private volatile boolean shouldFinish = false;
	private volatile boolean isInDelayedShutDown = false;
	private volatile boolean isShuttingDown = false;
	private long stopTime = 0;
	private Object syncShutDown = new Object();
	
	WNPOSPowerMPS1086 base;
	
	public EnforcedShutdownThread( WNPOSPowerMPS1086 base) {
		this.base = base;		
	}

	
	public void startDelayedShutDown( int delay){
		synchronized (syncShutDown) {
			// A delay of 0 sets stopTime to 0, which any current time passes, so the worker shuts
			// down on its next wake. The notify makes that immediate, even if a longer deadline
			// was already pending.
			if ( delay == 0) {
				stopTime = 0;
				isInDelayedShutDown = true;
				syncShutDown.notify();						
			} else { 
				// A pending non-zero deadline is never moved later. While on battery the poll
				// thread calls this every 1.5 s, and without this return each call would push
				// stopTime out again so the shutdown would never fire. Example: a first call at
				// t=10000 ms with delay 30000 sets stopTime 40000, and later calls keep 40000.
				if( isInDelayedShutDown){
					return; // never shift timeout further away
				}
				stopTime = System.currentTimeMillis() + delay;
				isInDelayedShutDown = true;
				syncShutDown.notify();			
			}	
		}
	}
	
	public void abortDelayedShutDown( ){
		synchronized (syncShutDown) {                            
			// After the worker has committed to shutting down, an abort is ignored.
			if( isShuttingDown ){
				return; // already started shutdown
			}
			isInDelayedShutDown = false;				
			syncShutDown.notify();
		}
	}
	
	public void run(){
		 while( ! shouldFinish &&  ! isShuttingDown ){			 
				synchronized (syncShutDown) {
					// isShuttingDown is set under the same lock that abortDelayedShutDown checks.
					// Once the deadline is reached, a later return of mains power can no longer
					// cancel the shutdown.
					if( isInDelayedShutDown && System.currentTimeMillis() >= stopTime ){
						isShuttingDown = true;
						break;
					}else{
						try {
							// The timed wait re-checks the deadline at least once per second even
							// without a notify, so shutdown fires no more than about 1 s after
							// stopTime.
							syncShutDown.wait( SHUTDOWN_REACTION_TIME );
						} catch (InterruptedException e) {							
						}					
					}					
				}				
			}	
       // shutdownPOS is attempted once. If it throws, for example because the device is disabled
       // or claimed elsewhere, the trace is printed and the thread ends without a second attempt.
       if( isShuttingDown){
			try {			
			base.shutdownPOS();
			} catch ( Exception e){			
				e.printStackTrace();
			}
		}
	}
	
}

/**
 * Like the other unsupported optional methods, this runs the closed, claimed and enabled checks
 * first. A caller gets the state error before the capability error.
 */
public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
	if (getState() == JposConst.JPOS_S_CLOSED)
	{
		throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
	}

	if (!getClaimed())
	{
		throw new JposException(JposConst.JPOS_E_CLAIMED, "Device is not claimed");
	}

	if (!getDeviceEnabled())
	{
		throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
	}

	throw new JposException(JposConst.JPOS_E_ILLEGAL, "capCompareFirmwareVersion is false!");
}

public void updateFirmware(String firmwareFileName) throws JposException {
	if (getState() == JposConst.JPOS_S_CLOSED)
	{
		throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
	}

	if (!getClaimed())
	{
		throw new JposException(JposConst.JPOS_E_CLAIMED, "Device is not claimed");
	}

	if (!getDeviceEnabled())
	{
		throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
	}

	throw new JposException(JposConst.JPOS_E_ILLEGAL, "capUpdateFirmware is false!");
}

public void resetStatistics(String statisticsBuffer) throws JposException {
	if (getState() == JposConst.JPOS_S_CLOSED)
	{
		throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
	}

	if (!getClaimed())
	{
		throw new JposException(JposConst.JPOS_E_CLAIMED, "Device is not claimed");
	}

	if (!getDeviceEnabled())
	{
		throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
	}

	throw new JposException(JposConst.JPOS_E_ILLEGAL, "capStatisticsReporting or capUpdateStatistics is false!");
}

public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
	if (getState() == JposConst.JPOS_S_CLOSED)
	{
		throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
	}

	if (!getClaimed())
	{
		throw new JposException(JposConst.JPOS_E_CLAIMED, "Device is not claimed");
	}

	if (!getDeviceEnabled())
	{
		throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
	}

	throw new JposException(JposConst.JPOS_E_ILLEGAL, "capStatisticsReporting is false!");
}

public void updateStatistics(String statisticsBuffer) throws JposException {
	if (getState() == JposConst.JPOS_S_CLOSED)
	{
		throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
	}

	if (!getClaimed())
	{
		throw new JposException(JposConst.JPOS_E_CLAIMED, "Device is not claimed");
	}

	if (!getDeviceEnabled())
	{
		throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
	}

	throw new JposException(JposConst.JPOS_E_ILLEGAL, "capStatisticsReporting or capUpdateStatistics is false!");
}

public boolean getCapBatteryCapacityRemaining() throws JposException {
	return false;
}

public boolean getCapRestartPOS() throws JposException {
	return false;
}

public boolean getCapStandbyPOS() throws JposException {
	return false;
}

public boolean getCapSuspendPOS() throws JposException {
	return false;
}

public boolean getCapVariableBatteryCriticallyLowThreshold() throws JposException {
	return false;
}

public boolean getCapVariableBatteryLowThreshold() throws JposException {
	return false;
}

public int getBatteryCapacityRemaining() throws JposException {
	if (getState() == JposConst.JPOS_S_CLOSED)
	{
		throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
	}

	return 0;
}

public int getBatteryCriticallyLowThreshold() throws JposException {
	if (getState() == JposConst.JPOS_S_CLOSED)
	{
		throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
	}

	return 0;
}

public void setBatteryCriticallyLowThreshold(int threshold) throws JposException {
	throw new JposException(JposConst.JPOS_E_ILLEGAL, "capVariableBatteryCriticallyLowThreshold is false!");
}

public int getBatteryLowThreshold() throws JposException {
	if (getState() == JposConst.JPOS_S_CLOSED)
	{
		throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
	}

	return 0;
}

public void setBatteryLowThreshold(int threshold) throws JposException {
	if (getState() == JposConst.JPOS_S_CLOSED)
	{
		throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
	}

	throw new JposException(JposConst.JPOS_E_ILLEGAL, "capVariableBatteryLowThreshold is false!");
}

public int getPowerSource() throws JposException {
	return POSPowerConst.PWR_SOURCE_NA;
}

public void restartPOS() throws JposException {
	if (getState() == JposConst.JPOS_S_CLOSED)
	{
		throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
	}

	if (!getDeviceEnabled())
	{
		throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
	}

	throw new JposException(JposConst.JPOS_E_ILLEGAL, "capRestartPOS is false!");
}

public void standbyPOS(int reason) throws JposException {
	if (getState() == JposConst.JPOS_S_CLOSED)
	{
		throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
	}

	if (!getDeviceEnabled())
	{
		throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
	}

	throw new JposException(JposConst.JPOS_E_ILLEGAL, "capStandbyPOS is false!");
}

public void suspendPOS(int reason) throws JposException {
	if (getState() == JposConst.JPOS_S_CLOSED)
	{
		throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
	}

	if (!getDeviceEnabled())
	{
		throw new JposException(JposConst.JPOS_E_DISABLED, "Device is not enabled");
	}

	throw new JposException(JposConst.JPOS_E_ILLEGAL, "capSuspendPOS is false!");
}

  
}   // end of service implementation class POSPowerMPS1086
