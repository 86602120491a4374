package org.melrilin;

/**
 * A video source handed to the engine, which disposes it when it lets go of it.
 */
public interface VideoCapturer {
    void dispose();
}
