/*
 * Four quality levels, declared Original, High, Medium, Low; their ordinals follow that order.
 */
package com.taldelor.live.player;

/**
 * 画质
 */
public enum VideoQuality {
    Original,
    High,
    Medium,
    Low
}
