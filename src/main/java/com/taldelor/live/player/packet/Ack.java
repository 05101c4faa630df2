package com.taldelor.live.player.packet;

/**
 * The answer to a packet the player sent.
 */
public abstract class Ack {
}
