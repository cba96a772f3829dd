package com.bramerio.terpopuler.offline.terbaru;

/**
 * The player behind a screen. Its ordinal travels as the PLAYER_TYPE extra.
 */
enum PlayerType {
    STREAM
}
