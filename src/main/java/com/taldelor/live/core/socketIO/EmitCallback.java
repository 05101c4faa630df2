package com.taldelor.live.core.socketIO;

import io.socket.client.Ack;

/**
 * The server's ack of an event: its first argument is the answer; an ack without one fails.
 */
final class EmitCallback implements Ack {
    private final SocketIOClient client;
    private final SocketIOClient.SocketClientCallback<String> callback;

    EmitCallback(SocketIOClient client, SocketIOClient.SocketClientCallback<String> callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void call(Object... args) {
        if (args.length > 0 && args[0] != null) {
            SocketIOClient.postSuccess(client, callback, String.valueOf(args[0]));
        } else {
            client.postFailure(callback, SocketIOClient.EXCEPTION, "empty ack");
        }
    }
}
