package com.taldelor.live.player.packet;

/**
 * The answer to a co-host event: 200 when it was delivered, else the socket client's code.
 */
public class EventAck extends Ack {
    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
