package com.taldelor.live.core.socketIO.packet;

import org.json.JSONObject;

/**
 * A packet the server sends unasked: its json form, with "cmd" beside its fields.
 */
public class BaseSocketNotify extends JSONObject {
}
