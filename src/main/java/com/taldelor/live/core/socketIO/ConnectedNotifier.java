package com.taldelor.live.core.socketIO;

final class ConnectedNotifier implements Runnable {
    private final SocketIOClient client;
    private final SocketIOClient.Listener listener;

    ConnectedNotifier(SocketIOClient client, SocketIOClient.Listener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void run() {
        // a client disconnected since this was posted tells its listener nothing more
        if (client.disconnected) {
            return;
        }
        listener.onConnected(client);
    }
}
