/*
 * A Runnable that carries one decoded notify to the listener's onReceiveNotify; it is built when
 * posted but run later, so it checks the client's disconnected flag at run time.
 */
package com.taldelor.live.core.socketIO;

import com.taldelor.live.core.socketIO.packet.BaseSocketNotify;

final class NotifyReceivedNotifier implements Runnable {
    private final SocketIOClient client;
    private final SocketIOClient.Listener listener;
    private final BaseSocketNotify notify;

    NotifyReceivedNotifier(SocketIOClient client, SocketIOClient.Listener listener, BaseSocketNotify notify) {
        this.client = client;
        this.listener = listener;
        this.notify = notify;
    }

    @Override
    public void run() {
        // a client disconnected since this was posted tells its listener nothing more
        if (client.disconnected) {
            return;
        }
        listener.onReceiveNotify(client, notify);
    }
}
