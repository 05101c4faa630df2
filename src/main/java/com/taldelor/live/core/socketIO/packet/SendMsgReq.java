/*
 * A request with cmd 2001 that carries a text, extra data, a receiver id and an int type, set
 * through setters and written by encodeBody beside "cmd" and "index"; its ack stays a plain
 * BaseSocketACK.
 */
package com.taldelor.live.core.socketIO.packet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message to one user, who receives it as a {@link ReceiveMsgNotify}.
 */
public class SendMsgReq extends BaseSocketReq<BaseSocketACK> {
    public static final int CMD = 2001;
    private String extra;
    private String recvId;
    private String text;
    private int type;

    public SendMsgReq() {
        super(CMD, BaseSocketACK.class);
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setRecvId(String recvId) {
        this.recvId = recvId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    protected void encodeBody(JSONObject json) throws JSONException {
        // Unset string fields are null, so put drops their keys; "type" is always written, and it
        // is 0 when never set.
        json.put("extra", extra);
        json.put("recvId", recvId);
        json.put("text", text);
        json.put("type", type);
    }
}
