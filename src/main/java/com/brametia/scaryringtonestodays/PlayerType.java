package com.brametia.scaryringtonestodays;

/**
 * How the screens' player plays a track.
 */
public enum PlayerType
{
    /**
     * The only value, so a PlayerType is always STREAM.
     */
    STREAM
}
