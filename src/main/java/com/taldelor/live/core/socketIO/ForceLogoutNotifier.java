/*
 * A Runnable that calls the listener's onForceLogout for its client when run; it does not check
 * the client's disconnected flag.
 */
package com.taldelor.live.core.socketIO;

final class ForceLogoutNotifier implements Runnable {
    private final SocketIOClient client;
    private final SocketIOClient.Listener listener;

    ForceLogoutNotifier(SocketIOClient client, SocketIOClient.Listener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onForceLogout(client);
    }
}
