package com.taldelor.live.core.socketIO.packet;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * A request packet: sent as base64 json with its "cmd" and "index" beside its fields; its ack
 * decodes into T.
 */
public class BaseSocketReq<T extends BaseSocketACK> {
    private final int cmd;
    private final Class<T> ackClass;
    private int index;

    public BaseSocketReq(int cmd, Class<T> ackClass) {
        this.cmd = cmd;
        this.ackClass = ackClass;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String encodePacket() {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", cmd);
            json.put("index", index);
            encodeBody(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return Base64.encodeToString(json.toString().getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * Puts the request's own fields.
     */
    protected void encodeBody(JSONObject json) throws JSONException {
    }

    public T decodeAck(JSONObject json) {
        return PacketFactory.decode(json, ackClass);
    }
}
