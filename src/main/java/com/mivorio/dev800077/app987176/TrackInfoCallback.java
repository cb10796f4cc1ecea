/*
 * Single-method listener that receives one track's tag values, or null.
 */
package com.mivorio.dev800077.app987176;

/**
 * Receives the tag values of one track; null when there are none.
 */
interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
