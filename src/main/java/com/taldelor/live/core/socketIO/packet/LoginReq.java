/*
 * A login request with cmd 1001 that sends its public token field under "token"; its ack decodes
 * into LoginAck.
 */
package com.taldelor.live.core.socketIO.packet;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginReq extends BaseSocketReq<LoginAck> {
    public static final int CMD = 1001;
    public String token;

    public LoginReq() {
        super(CMD, LoginAck.class);
    }

    @Override
    protected void encodeBody(JSONObject json) throws JSONException {
        // A null token makes JSONObject.put remove the key, so the packet then goes without
        // "token".
        json.put("token", token);
    }
}
