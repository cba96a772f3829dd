package com.bramerio.terpopuler.offline.terbaru;

/**
 * The ordinal travels as the PLAYER_TYPE extra, which is always 0.
 */
public enum PlayerType {
    STREAM
}
