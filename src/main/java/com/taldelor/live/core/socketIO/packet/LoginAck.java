/*
 * A login ack whose "account" field getAccount reads, giving "" when it is absent.
 */
package com.taldelor.live.core.socketIO.packet;

public class LoginAck extends BaseSocketACK {

    public String getAccount() {
        return optString("account");
    }
}
