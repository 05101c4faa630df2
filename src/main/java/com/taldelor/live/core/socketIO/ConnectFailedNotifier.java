/*
 * A Runnable that, when run, tells the listener that the given SocketIOClient failed to connect;
 * it holds both until then.
 */
package com.taldelor.live.core.socketIO;

final class ConnectFailedNotifier implements Runnable {
    private final SocketIOClient client;
    private final SocketIOClient.Listener listener;

    ConnectFailedNotifier(SocketIOClient client, SocketIOClient.Listener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onConnectFailed(client);
    }
}
