package com.mivorio.dev800077.app987176;

/**
 * How the screens hand tracks to the player.
 */
public enum PlayerType
{
    /** Tracks are played by AudioService, streaming remote ones. */
    STREAM
}
