/*
 * Callbacks through which an implementer supplies the local video render views, or closes the
 * local render.
 */
package org.melrilin.event;

import org.melrilin.VideoRenderer;
import org.melrilin.beautify.widget.BeautifyCameraView;

public interface VideoSurfaceEvent {
    VideoRenderer OnGetLocalRender();
    BeautifyCameraView OnGetBeautifyRender(int videoMode);
    void OnCloseLocalRender();
}
