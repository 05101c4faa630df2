package com.taldelor.live.core.socketIO.packet;

import org.json.JSONObject;

/**
 * An ack as the server sends it: its json form, with "cmd", "index", "code" and "message"
 * beside the fields of its request's answer.
 */
public class BaseSocketACK extends JSONObject {
}
