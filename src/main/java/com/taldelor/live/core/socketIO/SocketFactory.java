package com.taldelor.live.core.socketIO;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;

final class SocketFactory {

    /**
     * A socket of its own for the url, not shared with other clients of the same server.
     */
    static Socket createSocket(String url) {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        try {
            return IO.socket(url, options);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("bad socket url: " + url, e);
        }
    }
}
