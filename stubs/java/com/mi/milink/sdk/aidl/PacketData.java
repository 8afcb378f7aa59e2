package com.mi.milink.sdk.aidl;

/**
 * Stand-in for the MiLink SDK's packet: the reply the channel hands back, with its business code,
 * its MNS code and its payload.
 */
public class PacketData {

    private final int busiCode;

    private final int mnsCode;

    private final byte[] data;

    public PacketData(int busiCode, int mnsCode, byte[] data) {
        this.busiCode = busiCode;
        this.mnsCode = mnsCode;
        this.data = data;
    }

    public int getBusiCode() {
        return busiCode;
    }

    public int getMnsCode() {
        return mnsCode;
    }

    public byte[] getData() {
        return data;
    }
}
