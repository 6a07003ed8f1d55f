/*
 * An enum with a single constant; STREAM is the only playing mode.
 */
package com.ralsavia;

/**
 * How the audio service plays a track. Tracks are streamed (or played from their file) by the
 * service's own MediaPlayer.
 */
public enum PlayerType {
    STREAM
}
