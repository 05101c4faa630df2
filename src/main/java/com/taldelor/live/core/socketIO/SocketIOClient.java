/*
 * Wraps a socket.io socket for one server url and reports its lifecycle and incoming messages to a
 * Listener. connect() builds the socket and registers one handler per socket event, including
 * "msg". The static handle* methods update the connection state and post a notifier for the
 * listener. Requests go out as "msg" events through emitPacket() or sendEvent(), and replies or
 * failures reach each caller's callback as tasks posted to a main-looper Handler, so listeners and
 * callbacks run on the main thread. Entering Connected schedules a keep-alive task and every other
 * state cancels it.
 */
package com.taldelor.live.core.socketIO;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.taldelor.live.core.socketIO.packet.BaseSocketACK;
import com.taldelor.live.core.socketIO.packet.BaseSocketNotify;
import com.taldelor.live.core.socketIO.packet.BaseSocketReq;
import com.taldelor.live.core.socketIO.packet.ForceLogoutNotify;
import com.taldelor.live.core.socketIO.packet.PacketFactory;
import com.taldelor.live.core.utils.TaldelorLog;
import com.taldelor.live.core.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import io.socket.client.Socket;

public class SocketIOClient {
    private String url;
    /**
     * Last index handed to a request that has a callback; emitPacket pre-increments it, so the
     * first such request carries 1.
     */
    private int requestIndex;

    /**
     * Bound to the main looper in the constructor, so every posted callback and listener
     * notification runs on the main thread, in posting order.
     */
    Handler handler;

    Listener listener;

    // set by disconnect(): its listener is told nothing more until it connects again
    boolean disconnected;

    /**
     * Changed only through setState, so the keep-alive scheduling stays in step with it.
     */
    private State state;
    private Runnable keepAliveTask = new KeepAliveTask(this);
    /**
     * Result codes for SocketClientCallback.onFailure; of these, this class itself only posts
     * SOCKET_NOT_INIT.
     */
    public static final int OK = 200;
    public static final int CONNECT_ERROR = 300;
    public static final int CONNECT_TIMEOUT = 301;
    public static final int SOCKET_NOT_INIT = 302;
    public static final int EXCEPTION = 500;
    private Socket socket;


    public SocketIOClient(String url) {
        this.url = url;
        handler = new Handler(Looper.getMainLooper());
        // NotConnected is one of the two states from which connect() proceeds.
        setState(State.NotConnected);
    }

    /**
     * Send a message
     *
     * @param msg      message that will be sent
     * @param callback will called when the operation completed, null-able
     */
    public void sendEvent(String events, String msg, final SocketClientCallback<String> callback) {
        // Without a socket, before connect() or after disconnect(), the failure is posted rather
        // than thrown, and dropped entirely when callback is null.
        if (socket == null) {
            postFailure(callback, SOCKET_NOT_INIT, "You must initialize socket before sending msg");
        } else if (callback == null) {
            // No callback, so the message is emitted without an ack and any server answer is not
            // awaited.
            socket.emit(events, msg);
        } else {
            // The single message is wrapped as the argument array and an ack is requested;
            // EmitCallback receives the server's reply.
            socket.emit(events, new Object[]{msg}, new EmitCallback(this, callback));
        }
    }

    /**
     * Posts rather than calls, so the callback runs later on the main thread even when sendEvent
     * was called from it; a null callback is ignored.
     */
    final <T> void postFailure(final SocketClientCallback<T> callback, final int code, final String message) {
        if (callback != null) {
            SocketCallbackTask<T> task = new SocketCallbackTask(this, callback);
            task.setFailure(code, message);
            handler.post(task);
        }
    }

    /**
     * Entering Connected schedules the keep-alive task 30 seconds later; every other state cancels
     * any pending run, so none fires while closed or reconnecting.
     */
    final void setState(State state) {
        this.state = state;
        if (state == State.Connected) {
            handler.postDelayed(keepAliveTask, 30000);
        } else {
            handler.removeCallbacks(keepAliveTask);
        }
    }

    // the error code and message are not passed on to the listener
    static void handleConnectError(SocketIOClient client, int code, String message) {
        // Closed lets a later connect() call proceed.
        client.setState(State.Closed);
        if (client.listener != null) {
            // The listener is read once here, so the notifier keeps the one set at the time of the
            // event even if setListener replaces it before the post runs.
            Listener current = client.listener;
            client.handler.post(new ConnectFailedNotifier(client, current));
        }
    }

    /**
     * The result passes through raw types, so nothing checks it against the callback's type
     * parameter.
     */
    static void postSuccess(SocketIOClient client, SocketClientCallback callback, Object result) {
        if (callback != null) {
            SocketCallbackTask task = new SocketCallbackTask(client, callback);
            task.setResult(result);
            client.handler.post(task);
        }
    }

    static void handleDisconnected(SocketIOClient client, String reason) {
        // Closed, so a later connect() builds a new socket.
        client.setState(State.Closed);
        if (client.listener != null) {
            Listener current = client.listener;
            client.handler.post(new DisconnectedNotifier(client, current, reason));
        }
    }

    static void handleConnected(SocketIOClient client) {
        client.setState(State.Connected);
        if (client.listener != null) {
            Listener current = client.listener;
            client.handler.post(new ConnectedNotifier(client, current));
        }
    }

    static void handleReconnectError(SocketIOClient client, String error) {
        client.setState(State.Closed);
        if (client.listener != null) {
            Listener current = client.listener;
            client.handler.post(new ReconnectErrorNotifier(client, current, error));
        }
    }

    static void handleReconnecting(SocketIOClient client) {
        // Reconnecting is not a state connect() proceeds from, so connect() calls are ignored
        // until the state becomes Closed or NotConnected again.
        client.setState(State.Reconnecting);
        if (client.listener != null) {
            Listener current = client.listener;
            client.handler.post(new ReconnectingNotifier(client, current));
        }
    }

    /**
     * Decodes a base64 encoded json message and dispatches it as a notify packet.
     */
    static void handleMessage(SocketIOClient client, String msg) {
        // Each input is either dropped with a log or turned into one notification: empty text,
        // text that is not base64 or decodes to nothing, and text that is not a JSON object all
        // stop here.
        if (TextUtils.isEmpty(msg)) {
            TaldelorLog.d("SocketIO", "ignore empty msg");
        } else {
            String decoded;
            try {
                // Base64.decode throws IllegalArgumentException on malformed input; mapping it to
                // null sends it down the same ignore path as an empty result.
                decoded = StringUtil.getString(Base64.decode(msg, Base64.DEFAULT));
            } catch (IllegalArgumentException e) {
                decoded = null;
            }
            if (TextUtils.isEmpty(decoded)) {
                TaldelorLog.d("SocketIO", "ignore not-base64 msg: " + msg);
            } else {
                TaldelorLog.d("SocketIO", "handle msg: " + decoded);
                JSONObject object;
                try {
                    object = new JSONObject(decoded);
                } catch (JSONException e) {
                    // Invalid JSON is dropped without telling the listener.
                    e.printStackTrace();
                    return;
                }
                BaseSocketNotify notify = PacketFactory.decodeNotifyPacket(object);
                // A forced logout closes the socket first, so no further messages arrive, and then
                // posts ForceLogoutNotifier instead of the usual notify.
                if (notify instanceof ForceLogoutNotify) {
                    client.disconnect();
                    if (client.listener != null) {
                        Listener current = client.listener;
                        client.handler.post(new ForceLogoutNotifier(client, current));
                    }
                } else if (client.listener != null) {
                    Listener current = client.listener;
                    client.handler.post(new NotifyReceivedNotifier(client, current, notify));
                }
            }
        }
    }

    /**
     * Connect to server if the client is not connected or closed
     */
    public void connect() {
        // Only NotConnected and Closed proceed; calls while Connecting, Connected or Reconnecting
        // return so a live socket is not replaced.
        if (getState() != SocketIOClient.State.NotConnected && getState() != SocketIOClient.State.Closed) {
            return;
        }
        if (socket != null) {
            // a socket that the server or the network closed may never connect again: a new one replaces it
            disconnect();
        }
        // disconnect() above left disconnected true and state Closed, so both are reset here
        // before the new socket is built.
        setState(SocketIOClient.State.Connecting);
        disconnected = false;
        if (socket == null) {
            this.socket = SocketFactory.createSocket(url);
            // Handlers are registered before socket.connect() so no early event is missed.
            socket.on("connect", new ConnectHandler(this));
            socket.on("connect_error", new ConnectErrorHandler(this));
            socket.on("connect_timeout", new ConnectTimeoutHandler(this));
            socket.on("disconnect", new DisconnectHandler(this));
            socket.on("reconnecting", new ReconnectingHandler(this));
            socket.on("reconnect_error", new ReconnectErrorHandler(this));
            socket.on("msg", new MsgHandler(this));
            socket.connect();
        }
    }

    /**
     * Disconnect from server
     */
    public void disconnect() {
        if (this.socket != null) {
            // off() removes every handler before close(), so no event of this socket reaches them
            // during or after closing.
            this.socket.off();
            this.socket.close();
            this.socket = null;
        }
        disconnected = true;
        setState(SocketIOClient.State.Closed);
    }

    /**
     * Auto increase request index for response callback
     *
     * @param request  request object
     * @param callback will called when the operation completed, null-able
     */
    public <T extends BaseSocketACK> void emitPacket(BaseSocketReq<T> request, SocketClientCallback<T> callback) {
        // Requests without a callback keep whatever index they had; only those with a callback get
        // a fresh one, and PacketCallback receives the request with it.
        if (callback == null) {
            sendEvent("msg", request.encodePacket(), null);
        } else {
            request.setIndex(++requestIndex);
            sendEvent("msg", request.encodePacket(), new PacketCallback<T>(this, callback, request));
        }
    }

    /**
     * Get {@link Listener} set by {@link SocketIOClient#setListener(Listener)}
     *
     * @return {@link Listener}
     */
    public Listener getListener() {
        return listener;
    }

    public State getState() {
        return state;
    }

    /**
     * Set a {@link Listener} to receive socket events.
     *
     * @param listener
     */
    public void setListener(Listener listener) {
        // Applies to events handled after this call; notifications already posted keep the
        // listener read when they were posted.
        this.listener = listener;
    }

    public enum State {
        NotConnected,
        Closed,
        Connecting,
        Connected,
        Reconnecting
    }


    public interface SocketClientCallback<T> {
        void onSuccess(SocketIOClient client, T resp);

        void onFailure(SocketIOClient client, int code, String message);
    }

    public interface Listener {
        void onForceLogout(SocketIOClient client);

        void onReceiveNotify(SocketIOClient client, BaseSocketNotify notify);

        void onConnected(SocketIOClient client);

        void onConnectFailed(SocketIOClient client);

        void onReconnecting(SocketIOClient client);

        void onReconnectError(SocketIOClient client, String error);

        void onDisconnected(SocketIOClient client, String error);
    }

    /**
     * Holds either a result or an error; the last setResult or setFailure call decides which
     * method runs, and with neither it reports failure with code 0 and a null message.
     */
    static final class SocketCallbackTask<T> implements Runnable {
        private SocketClientCallback<T> callback;
        private SocketIOClient client;
        private boolean succeeded;
        private T result;
        private int errorCode;
        private String errorMessage;

        public SocketCallbackTask(SocketIOClient client, SocketClientCallback<T> callback) {
            this.client = client;
            this.callback = callback;
        }

        public final void setFailure(int code, String message) {
            this.succeeded = false;
            this.errorCode = code;
            this.errorMessage = message;
        }

        public final void setResult(T result) {
            this.succeeded = true;
            this.result = result;
        }

        @Override
        public final void run() {
            if (callback != null) {
                if (succeeded) {
                    callback.onSuccess(client, result);
                } else {
                    callback.onFailure(client, errorCode, errorMessage);
                }
            }
        }
    }
}
