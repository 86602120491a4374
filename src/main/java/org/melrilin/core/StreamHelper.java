package org.melrilin.core;

/**
 * Implemented by the app; the engine reports the push stream's state through it.
 */
public interface StreamHelper {
    void OnRtmpStreamOK();
    void OnRtmpStreamFailed(int code);
    void OnRtmpStreamClosed();
}
