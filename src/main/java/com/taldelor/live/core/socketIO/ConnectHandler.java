/*
 * Socket.IO listener that ignores the event's arguments and reports the connection to
 * SocketIOClient.handleConnected for its client.
 */
package com.taldelor.live.core.socketIO;

import io.socket.emitter.Emitter;

final class ConnectHandler implements Emitter.Listener {
    private final SocketIOClient client;

    ConnectHandler(SocketIOClient client) {
        this.client = client;
    }

    @Override
    public void call(Object... args) {
        SocketIOClient.handleConnected(client);
    }
}
