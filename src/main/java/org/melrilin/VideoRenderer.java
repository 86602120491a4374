package org.melrilin;

import android.view.Surface;

/**
 * A surface the engine draws video into; nativeVideoRenderer is the engine's handle to it.
 */
public class VideoRenderer {
    public long nativeVideoRenderer;

    public VideoRenderer(Surface surface){
        nativeVideoRenderer = nativeCreateVideoRenderer(surface);
    }

    // Frees the engine's renderer; later calls do nothing.
    public void dispose(){
        if(nativeVideoRenderer == 0)return;
        freeVideoRenderer(nativeVideoRenderer);
        nativeVideoRenderer = 0;
    }

    private static native long nativeCreateVideoRenderer(Surface surface);
    private static native void freeVideoRenderer(long nativeVideoRenderer);
}
