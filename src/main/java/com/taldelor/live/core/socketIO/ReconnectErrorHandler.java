/*
 * Passes a socket reconnect-error event to SocketIOClient.handleReconnectError, with the first
 * argument as text, or null when the event carries none.
 */
package com.taldelor.live.core.socketIO;

import io.socket.emitter.Emitter;

final class ReconnectErrorHandler implements Emitter.Listener {
    private final SocketIOClient client;

    ReconnectErrorHandler(SocketIOClient client) {
        this.client = client;
    }

    @Override
    public void call(Object... args) {
        String arg = args.length > 0 ? String.valueOf(args[0]) : null;
        SocketIOClient.handleReconnectError(client, arg);
    }
}
