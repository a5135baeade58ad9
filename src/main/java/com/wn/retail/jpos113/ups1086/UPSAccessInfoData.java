/*
 * Holds a caller-supplied byte array; the constructor stores the reference uncopied, replacing the
 * 1000-byte default.
 */
package com.wn.retail.jpos113.ups1086;

public class UPSAccessInfoData {

    byte[] input = new byte[1000];

    public UPSAccessInfoData(byte[] input) {
        this.input = input;
    }
}
