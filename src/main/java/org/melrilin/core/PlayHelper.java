package org.melrilin.core;

/**
 * Implemented by the app; the engine reports the player's state through it.
 */
public interface PlayHelper {
    void OnRtmpPlayerOK();
    void OnRtmpPlayerFailed(int code);
    void OnRtmpPlayerClosed();
}
