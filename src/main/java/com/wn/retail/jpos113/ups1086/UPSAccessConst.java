package com.wn.retail.jpos113.ups1086;

/**
 * Constants for the communication with the UPS server.
 */
public interface UPSAccessConst {
    /**
     * Client name sent with every command
     */
    String DEVICE_NAME = "WINCLIENT"; //!< windows client name

    /**
     * String constants for exchange commands between client and UPS server
     */
    String CMD_LOGON = "LOGON"; //!< command for UPS server logon
    /**
     * ups_CmdRsp appends the command name after the device name and the connection id.
     */
    String CMD_LOGOFF = "LOGOFF"; // !< command for UPS server logoff

    /**
     * Internal timeout values
     */
    int LOGON_TIMEOUT = 2000; //!< timeout value for LOGON to UPS server
    /**
     * Both timeouts are in milliseconds. ups_CmdRsp uses them as the socket read timeout and as
     * the deadline for the whole exchange.
     */
    int LOGOFF_TIMEOUT = 2000; //!< timeout value for LOGOFF from UPS server

    /**
     * Element sizes
     */
    int TIME_ZONE_SIZ = 32; //!< length of time zone string incl. terminating
                            //!< zero
    int SERVER_NAME_SIZ = 32; //!< length of server name string incl.
                              //!< terminating zero
    int UPS_MODEL_SIZ = 32; //!< length of UPS model string incl. terminating
                            //!< zero
    int LOCATION_SIZ = 80; //!< length of location string incl. terminating zero
    int PASSWORT_SIZ = 128; //!< length of password string incl. terminating
                            //!< zero
    int BATT_INST_SIZ = 11; //!< length of battery installation date incl.
                            //!< terminating zero
    int BATT_TEST_SIZ = 11; //!< length of battery test date incl. terminating
                            //!< zero
    int UPS_DEV_NAM_SIZ = 9; //!< length of UPS device name incl. terminating
                             //!< zero
    int UPS_MANU_SIZ = 7; //!< length of UPS manufacturer incl. terminating zero
    int UPS_PROD_DATE_SIZ = 10; //!< length of UPS production date incl.
                                //!< terminating zero
    int UPS_SPARE_SIZ = 9; //!< length of UPS spare field incl. terminating
                           //!< zero
    int OUT_LOAD_SIZ = 3; //!< number of entries in outLoad
    /**
     * outLoad and inVolt are sized from these, but the parse loops run a fixed 3 times, so both
     * sizes must stay at least 3.
     */
    int IN_VOLT_SIZ = 3; //!< number of entries in inVolt
    /**
     * UPS access error codes
     */
    int UPS_SUCCESS = 0; //!< success of UPS_Open, UPS_Close or UPS_CmdRsp
    /**
     * ups_Open and ups_Close return only UPS_SUCCESS or these negative codes; a non-zero server
     * error code is folded into them.
     */
    int UPSERR_LOGON_FAILED = -1; //!< UPS_Open error code
    int UPSERR_LOGOFF_FAILED = -2; //!< UPS_Close error code
    int UPSERR_CMD_FAILURE = -3; //!< command failure error code

    /**
     * UPS server error codes
     */
    int NO_ERR = 0; //!< no error ocurred
    /**
     * Server codes arrive as the second response field (errCode). Any non-zero value makes
     * UPSAccessGenericResponse skip the payload fields.
     */
    int UNKNOWN_FUNCTION_ERR = 1; //!< undefined function number
    int UNKNOWN_DEVICE_ERR = 2; //!< undefined device number
    int INVALID_PARAM_ERR = 3; //!< invalid parameter value
    int COMMAND_FAILED_ERR = 4; //!< command failed
    int NO_CONNECTION_ERR = 5; //!< no connection to device or no parameter
                               //!< transfer envisaged
    int IN_USE_ERR = 6; //!< UPS server already in use
    int NO_FILE_AVAIL_ERR = 7; //!< no open file available
    int UNKNOWN_ERR = 8; //!< unspecified error, not within defined range

}
