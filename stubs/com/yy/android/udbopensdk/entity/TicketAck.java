/*
 * Stand-in for the answer of the UDB open SDK's ticket exchange (OpenUdbSdk.ExchangeTicketByte),
 * which can't be had here.
 */
package com.yy.android.udbopensdk.entity;

public class TicketAck {
    private final byte[] otps;

    public TicketAck(byte[] otps) {
        this.otps = otps;
    }

    /** The login ticket's UTF-8 bytes; empty when the service gave none. */
    public byte[] getOtps() {
        return otps;
    }
}
