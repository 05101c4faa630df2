/*
 * A Runnable that hands the listener's onReconnectError the client and the error text given at
 * construction, whether or not the client has since been marked disconnected.
 */
package com.taldelor.live.core.socketIO;

final class ReconnectErrorNotifier implements Runnable {
    private final SocketIOClient client;
    private final SocketIOClient.Listener listener;
    private final String error;

    ReconnectErrorNotifier(SocketIOClient client, SocketIOClient.Listener listener, String error) {
        this.client = client;
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run() {
        listener.onReconnectError(client, error);
    }
}
