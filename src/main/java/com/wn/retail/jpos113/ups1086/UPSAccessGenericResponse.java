/*
 * Parses a server reply of '|'-separated fields into public fields. Each constructor reads the
 * same three header fields, netCode, errCode and upsCode. Only when errCode is 0 does it read a
 * fixed sequence of further fields that depends on the reply type: a number pair for standard
 * replies, one text value for value replies, items 1 to 44 for info replies and items 20 to 44 for
 * vital replies. Fields are positional: each checkMissingValue call consumes exactly one field,
 * and an empty field leaves its target at the Java default. Fields a constructor does not fill
 * keep 0, null or zero-filled arrays.
 */
package com.wn.retail.jpos113.ups1086;

import java.util.StringTokenizer;

public class UPSAccessGenericResponse implements UPSAccessConst {

    /**
     * Read from the first three fields of every reply; iValue and fValue are filled only by the
     * standard-data constructor.
     */
    public short netCode, errCode, upsCode, iValue;

    public double fValue;

    /*
     * data[80] set with received answer string
     */

    public byte[] data = new byte[80];

    /**
     * Items 1 to 44 follow the order in which the info-data constructor reads them; the vital-data
     * constructor reads items 20 to 44.
     */
    public short libVersion; // 01. MPS Library version
    public String timeZone; // 02. Time zone string
    public String serverName; // 03. MPS Server name
    public short sysDownTime; // 04. Destination state of the device driver
                              // module
    public short useTermins; // 05. asynchron terminals allowed
    public short useDataLog; // 06. Data archiving allowed
    public short useTextLog; // 07. Event logging allowed
    public String upsModel; // 08. UPS model string
    public String location; // 09. Location info string
    public short upsLevel; // 10. UPS implementation level
    public short upsPhases; // 11. Number of phases for input/output/bypass
                            // voltage
    public short upsVoltAvail; // 12. Input/output/bypass voltages availability.
                               // 1=available
    public short upsFreqAvail; // 13. Input/output/bypass frequencies
                               // availability. 1=available
    public double upsVoltMin; // 14. basic minimum input voltage, 0=invalid
    public double upsVoltMax; // 15. basic maximum input voltage, 0=invalid
    public double upsTempMin; // 16. basic minimum battery temperature, Deg C,
                              // 0=invalid
    public double upsTempMax; // 17. basic maximum battery temperature
                              // Deg C,0=invalid
    public String password; // 18. Password string
    public int HTTPPort; // 19. HTTP server port
    public short status; // 20. UPS status code
    public double battVolt; // 21. Battery voltages, volts, 0=not available
    /**
     * Holds up to three values from one colon-separated field; positions with no value stay 0.
     */
    public double[] outLoad = new double[OUT_LOAD_SIZ]; // 22. Output 1..3 load
                                                        // percentages, rated
                                                        // 1000.=100.00%
    public double battCap; // 23. Battery capacity/quality, percentage
    public double[] inVolt = new double[IN_VOLT_SIZ]; // 24. Input 1..3 voltage
                                                      // percentages, rated
                                                      // 1000.=100.00%
    public double battTemp; // 25. Battery compartment temperature, deg C
    public double autonom; // 26. Autonomy/backup time remaining in minutes
    public String battInst; // 27. Battery installation date, format
                            // dd.mm.yyyy
    public String battTest; // 28. Last battery test date, format dd.mm.yyyy
    public String upsDeviceName; // 29. UPS device internal name
    public String upsManufacturer; // 30. UPS manufacturer
    public String upsProdDate; // 31. Date on which the ups device was produced.
                               // Format dd.mm.yyyy
    public String upsSpare; // 32. Spare space for other fields.
    public double upsBattEnergy; // 33. Calculated battery energy, Watts
    public double upsBattTemp; // 34. Battery pack temperature, deg C
    public double upsBattVoltage; // 35. Battery pack voltage, Volts
    public double upsPsuLoading; // 36. PSU loading (output), Watts
    public short upsSfFullCharge; // 37. Device status bit Battery fully charged.
    public short upsSfTrickleCharge; // 38. Device status bit Battery charged by
                                     // power supply.
    public short upsSfPartDischarge; // 39. Device status bit Battery partially
                                     // discharged.
    public short upsSfBattFull; // 40. Device status bit Battery full.
    public short upsSfBattLow; // 41. Device status bit Battery low.
    public short upsSfAcFail; // 42. Device status bit AC fail
    public short upsSfBattEol; // 43. Device status bit end of battery life.
    public short upsSfReserved; // 44. Device status bit reserved

    /**
     * Example with text "0|0|5||3.5|": netCode 0, errCode 0, upsCode 5, iValue stays 0 because its
     * field is empty, and fValue becomes 3.5.
     */
    public UPSAccessGenericResponse(UPSAccessStandardData rd) {
        String text = new String(rd.input);

        // Delimiters are returned as tokens, which lets checkMissingValue tell an empty field "||"
        // from a filled one.
        StringTokenizer st = new StringTokenizer(text, "|", true);
        String v;

        if (!(v = checkMissingValue(st)).equals("|")) {
            // Short parsing throws NumberFormatException for text that is not a whole number or
            // lies outside -32768 to 32767.
            this.netCode = new Short(v).shortValue();
        }
        if (!(v = checkMissingValue(st)).equals("|")) {
            this.errCode = new Short(v).shortValue();
        }
        if (!(v = checkMissingValue(st)).equals("|")) {
            this.upsCode = new Short(v).shortValue();
        }

        // On a non-zero error code the remaining fields are not read and keep their defaults.
        if (this.errCode == UPS_SUCCESS) {
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.iValue = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.fValue = new Double(v).doubleValue();
            }
        }
    }

    public UPSAccessGenericResponse(UPSAccessValueData rd) {
        String text = new String(rd.input);

        StringTokenizer st = new StringTokenizer(text, "|", true);
        String v;

        if (!(v = checkMissingValue(st)).equals("|")) {
            this.netCode = new Short(v).shortValue();
        }
        if (!(v = checkMissingValue(st)).equals("|")) {
            this.errCode = new Short(v).shortValue();
        }
        if (!(v = checkMissingValue(st)).equals("|")) {
            this.upsCode = new Short(v).shortValue();
        }
        if (this.errCode == UPS_SUCCESS) {
            if (!(v = checkMissingValue(st)).equals("|")) {
                // String.getBytes uses the platform default charset; a field "AB" makes data a
                // 2-byte array.
                this.data = v.getBytes();
            }
        }
    }

    /**
     * Reads items 1 to 44 in the order of the numbered field comments; adding or dropping one read
     * shifts every later field into the wrong target.
     */
    public UPSAccessGenericResponse(UPSAccessInfoData rd) {
        String text = new String(rd.input);

        StringTokenizer st = new StringTokenizer(text, "|", true);
        String v;

        if (!(v = checkMissingValue(st)).equals("|")) {
            this.netCode = new Short(v).shortValue();
        }
        if (!(v = checkMissingValue(st)).equals("|")) {
            this.errCode = new Short(v).shortValue();
        }
        if (!(v = checkMissingValue(st)).equals("|")) {
            this.upsCode = new Short(v).shortValue();
        }

        if (this.errCode == UPS_SUCCESS) {
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.libVersion = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.timeZone = v;
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.serverName = v;
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.sysDownTime = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.useTermins = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.useDataLog = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.useTextLog = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsModel = v;
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.location = v;
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsLevel = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsPhases = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsVoltAvail = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsFreqAvail = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsVoltMin = new Double(v).doubleValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsVoltMax = new Double(v).doubleValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsTempMin = new Double(v).doubleValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsTempMax = new Double(v).doubleValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.password = v;
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                // Parsed as int, so a port such as 50000 fits, which the short parsing used for
                // other fields would reject.
                this.HTTPPort = new Integer(v).intValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.status = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.battVolt = new Double(v).doubleValue();
            }
            // Item 22 is one field whose sub-values are split again on ':'; "950:1000" gives
            // outLoad {950.0, 1000.0, 0.0}, and a fourth sub-value would be ignored.
            StringTokenizer st1 = new StringTokenizer("");
            String v1;
            if (!(v1 = checkMissingValue(st)).equals("|")) {
                st1 = new StringTokenizer(v1, ":");
                for (int i = 0; i < 3; i++) {
                    if (st1.hasMoreTokens()) {
                        this.outLoad[i] = new Double(st1.nextToken())
                                .doubleValue();
                    }
                }
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.battCap = new Double(v).doubleValue();
            }
            // Item 24 is split the same way into inVolt, with missing positions left at 0.
            if (!(v1 = checkMissingValue(st)).equals("|")) {
                st1 = new StringTokenizer(v1, ":");
                for (int i = 0; i < 3; i++) {
                    if (st1.hasMoreTokens()) {
                        this.inVolt[i] = new Double(st1.nextToken())
                                .doubleValue();
                    }
                }
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.battTemp = new Double(v).doubleValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.autonom = new Double(v).doubleValue();
            }
            // Text fields are stored exactly as received, spaces included, since only '|'
            // separates fields.
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.battInst = v;
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.battTest = v;
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsDeviceName = v;
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsManufacturer = v;
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsProdDate = v;
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsSpare = v;
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsBattEnergy = new Double(v).doubleValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsBattTemp = new Double(v).doubleValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsBattVoltage = new Double(v).doubleValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsPsuLoading = new Double(v).doubleValue();
            }
            // Items 37 to 44 are status bits, each sent as its own field and parsed as a short.
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsSfFullCharge = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsSfTrickleCharge = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsSfPartDischarge = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsSfBattFull = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsSfBattLow = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsSfAcFail = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsSfBattEol = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                // Item 44 is the last read, so any text after its delimiter is ignored.
                this.upsSfReserved = new Short(v).shortValue();
            }
        }
    }

    /**
     * Uses the info layout from item 20 (status) onward, so a vital reply carries status right
     * after the three header fields.
     */
    public UPSAccessGenericResponse(UPSAccessVitalData rd) {
        String text = new String(rd.input);

        StringTokenizer st = new StringTokenizer(text, "|", true);
        String v;

        if (!(v = checkMissingValue(st)).equals("|")) {
            this.netCode = new Short(v).shortValue();
        }
        if (!(v = checkMissingValue(st)).equals("|")) {
            this.errCode = new Short(v).shortValue();
        }
        if (!(v = checkMissingValue(st)).equals("|")) {
            this.upsCode = new Short(v).shortValue();
        }
        // With a non-zero errCode, upsCode is still set but status and all later fields keep their
        // defaults.
        if (this.errCode == UPS_SUCCESS) {
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.status = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.battVolt = new Double(v).doubleValue();
            }
            StringTokenizer st1 = new StringTokenizer("");
            String v1;
            // Same ':' split as in the info reply, filling outLoad.
            if (!(v1 = checkMissingValue(st)).equals("|")) {
                st1 = new StringTokenizer(v1, ":");
                for (int i = 0; i < 3; i++) {
                    if (st1.hasMoreTokens()) {
                        this.outLoad[i] = new Double(st1.nextToken())
                                .doubleValue();
                    }
                }
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.battCap = new Double(v).doubleValue();
            }
            // Fills inVolt from item 24; missing sub-values stay 0.
            if (!(v1 = checkMissingValue(st)).equals("|")) {
                st1 = new StringTokenizer(v1, ":");
                for (int i = 0; i < 3; i++) {
                    if (st1.hasMoreTokens()) {
                        this.inVolt[i] = new Double(st1.nextToken())
                                .doubleValue();
                    }
                }
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.battTemp = new Double(v).doubleValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.autonom = new Double(v).doubleValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.battInst = v;
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.battTest = v;
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsDeviceName = v;
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsManufacturer = v;
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsProdDate = v;
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsSpare = v;
            }
            // Items 33 to 36 are parsed as doubles, which throws NumberFormatException for text
            // that is not a number.
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsBattEnergy = new Double(v).doubleValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsBattTemp = new Double(v).doubleValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsBattVoltage = new Double(v).doubleValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsPsuLoading = new Double(v).doubleValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsSfFullCharge = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsSfTrickleCharge = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsSfPartDischarge = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsSfBattFull = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsSfBattLow = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsSfAcFail = new Short(v).shortValue();
            }
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsSfBattEol = new Short(v).shortValue();
            }
            // A reply that ends before item 44 leaves the remaining fields at their defaults,
            // because once no tokens are left every read returns '|'.
            if (!(v = checkMissingValue(st)).equals("|")) {
                this.upsSfReserved = new Short(v).shortValue();
            }
        }
    }

    /*
     * Returns the next value followed by a "|" delimiter token, or "|" when
     * the value is missing.
     */
    public String checkMissingValue(StringTokenizer st) {
        // On the tokens "5", "|", "|", "3.5", "|", the first call returns "5" and consumes its
        // delimiter. The second sees "|" at once and returns "|" for the empty field, and the
        // third returns "3.5". "|" works as the missing marker because a value token can never be
        // "|".
        if (st.hasMoreTokens()) {
            String sv = st.nextToken();
            if (sv.equals("|")) {
                return "|";
            }
            // A value must be followed by '|'; a last value with no trailing delimiter makes
            // nextToken throw NoSuchElementException.
            String nt = st.nextToken();
            if (nt.equals("|")) {
                return sv;
            }
            else {
                return "|";
            }
        }
        else
            return "|";

    }

}
