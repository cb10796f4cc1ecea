/*
 * Mutable holder whose artist, album and year stay null until set.
 */
package com.mivorio.dev800077.app987176;

/**
 * Tag values of one track, as handed to a {@link TrackInfoCallback}.
 */
final class TrackInfo
{
    String artist;
    String album;
    String year;
}
