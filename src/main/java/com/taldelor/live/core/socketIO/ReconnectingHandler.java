/*
 * Turns a socket reconnecting event into a call to SocketIOClient.handleReconnecting; the event's
 * arguments are ignored.
 */
package com.taldelor.live.core.socketIO;

import io.socket.emitter.Emitter;

final class ReconnectingHandler implements Emitter.Listener {
    private final SocketIOClient client;

    ReconnectingHandler(SocketIOClient client) {
        this.client = client;
    }

    @Override
    public void call(Object... args) {
        SocketIOClient.handleReconnecting(client);
    }
}
