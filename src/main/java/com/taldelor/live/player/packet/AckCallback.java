/*
 * The callback for an ack; onAck takes any Ack, not only T.
 */
package com.taldelor.live.player.packet;

public interface AckCallback<T extends Ack> {
    void onAck(Ack ack);
}
