/*
 * Re-posts itself on the client's handler after each send, so one post starts a chain that ends
 * the first time it runs while the client is not Connected.
 */
package com.taldelor.live.core.socketIO;

import com.taldelor.live.core.socketIO.packet.BaseSocketACK;
import com.taldelor.live.core.socketIO.packet.BaseSocketReq;

/**
 * While the client is connected, sends a keep-alive packet every 30 s.
 */
final class KeepAliveTask implements Runnable {
    static final int CMD_KEEP_ALIVE = 1000;
    private static final long INTERVAL = 30000;
    private final SocketIOClient client;

    KeepAliveTask(SocketIOClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        if (client.getState() == SocketIOClient.State.Connected) {
            client.emitPacket(new BaseSocketReq<BaseSocketACK>(CMD_KEEP_ALIVE, BaseSocketACK.class), null);
            // Posting again only inside the check is what stops the chain; each extra outside post
            // of this task starts a second chain beside it.
            client.handler.postDelayed(this, INTERVAL);
        }
    }
}
