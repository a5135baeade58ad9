/*
 * Holds a caller-supplied byte array; the constructor stores the reference uncopied, replacing the
 * 100-byte default.
 */
package com.wn.retail.jpos113.ups1086;

public class UPSAccessVitalData {

    byte[] input = new byte[100];

    public UPSAccessVitalData(byte[] input) {
        this.input = input;
    }
}
