package com.taldelor.live.player.packet;

import com.taldelor.live.core.socketIO.packet.BaseSocketACK;
import com.taldelor.live.core.socketIO.packet.BaseSocketReq;

/**
 * Asks the statistics server for the live state of the room the socket is connected for; its
 * ack carries "code" and "liveStat", Y while the room is live and N when not.
 */
public class GetLiveStateReq extends BaseSocketReq<BaseSocketACK> {
    public static final int CMD = 3001;

    public GetLiveStateReq() {
        super(CMD, BaseSocketACK.class);
    }
}
