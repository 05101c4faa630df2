/*
 * A Runnable that tells a listener its client disconnected, with the reason given; it skips the
 * client's disconnected-flag check, so it is delivered even after that flag is set.
 */
package com.taldelor.live.core.socketIO;

final class DisconnectedNotifier implements Runnable {
    private final SocketIOClient client;
    private final SocketIOClient.Listener listener;
    private final String reason;

    DisconnectedNotifier(SocketIOClient client, SocketIOClient.Listener listener, String reason) {
        this.client = client;
        this.listener = listener;
        this.reason = reason;
    }

    @Override
    public void run() {
        listener.onDisconnected(client, reason);
    }
}
