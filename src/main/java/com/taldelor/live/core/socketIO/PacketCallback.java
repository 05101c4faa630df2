/*
 * Wraps a typed callback as a String callback, so that a packet's raw ack string can be handed on
 * as the request's ack type T. Each outcome, success or failure, goes back out through the
 * client's postSuccess or postFailure rather than calling the wrapped callback directly.
 */
package com.taldelor.live.core.socketIO;

import android.util.Base64;

import com.taldelor.live.core.socketIO.packet.BaseSocketACK;
import com.taldelor.live.core.socketIO.packet.BaseSocketReq;
import com.taldelor.live.core.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decodes the ack of a packet (base64 json) into the request's ack type: code 200 is a success,
 * any other code a failure with that code and the ack's message.
 */
final class PacketCallback<T extends BaseSocketACK> implements SocketIOClient.SocketClientCallback<String> {
    private final SocketIOClient client;
    private final SocketIOClient.SocketClientCallback<T> callback;
    private final BaseSocketReq<T> request;

    PacketCallback(SocketIOClient client, SocketIOClient.SocketClientCallback<T> callback, BaseSocketReq<T> request) {
        this.client = client;
        this.callback = callback;
        this.request = request;
    }

    @Override
    public void onSuccess(SocketIOClient socketIOClient, String resp) {
        T ack;
        try {
            // The string is base64-decoded with flags 0 (DEFAULT), read as UTF-8, parsed as JSON,
            // then copied into the request's ack class; bad base64 throws
            // IllegalArgumentException, bad JSON throws JSONException, and both become an
            // EXCEPTION failure.
            ack = request.decodeAck(new JSONObject(StringUtil.getString(Base64.decode(resp, 0))));
        } catch (JSONException | IllegalArgumentException e) {
            client.postFailure(callback, SocketIOClient.EXCEPTION, "bad ack: " + resp);
            return;
        }
        // An ack without a usable numeric "code" falls back to EXCEPTION, the same code that a
        // parse failure reports.
        int code = ack.optInt("code", SocketIOClient.EXCEPTION);
        if (code == SocketIOClient.OK) {
            SocketIOClient.postSuccess(client, callback, ack);
        } else {
            // optString gives "" when the ack has no "message".
            client.postFailure(callback, code, ack.optString("message"));
        }
    }

    @Override
    public void onFailure(SocketIOClient socketIOClient, int code, String message) {
        // A failure from before decoding passes through with its code and message unchanged.
        client.postFailure(callback, code, message);
    }
}
