package com.taldelor.live.core.socketIO.packet;

/**
 * The server logs this client out.
 */
public class ForceLogoutNotify extends BaseSocketNotify {
    public static final int CMD = 1002;
}
