package com.taldelor.live.core.socketIO.packet;

/**
 * A message from another user: cmd 2002, with the sender's id and name.
 */
public class ReceiveMsgNotify extends BaseSocketNotify {

    public String getExtra() {
        return optString("extra");
    }

    public String getSendId() {
        return optString("sendId");
    }

    public String getSendName() {
        return optString("sendName");
    }
}
