/*
 * Connects to the default EGL14 display and makes one GLES 2 context at construction. It also
 * offers the config and context helpers that TextureMovieEncoder reuses to build a recordable
 * context that shares the caller's.
 */
package org.melrilin;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;

/**
 * The one EGL14 context the library shares, made on construction.
 */
public class EglBase {
    private final EGLDisplay eglDisplay;
    private final EGLContext eglContext;

    public EglBase(){
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Major and minor version are written into slots 0 and 1 of the same array.
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        eglContext = createContext(eglDisplay, chooseConfig(eglDisplay, false), EGL14.EGL_NO_CONTEXT);
    }

    // RGB888 for GLES 2; recordable when it draws into an encoder's input surface.
    public static EGLConfig chooseConfig(EGLDisplay display, boolean recordable){
        // Attribute and value pairs, closed by EGL_NONE; 8 bits per channel asks for at least that
        // much.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                // Without recordable the list ends here.
                recordable ? EGLExt.EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        // Asks for at most one matching config; configs[0] stays null when none matches.
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, new int[1], 0);
        return configs[0];
    }

    public static EGLContext createContext(EGLDisplay display, EGLConfig config, EGLContext shared){
        // Client version 2 makes a GLES 2 context, matching the ES2 renderable bit asked for in
        // chooseConfig.
        int[] attributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        return EGL14.eglCreateContext(display, config, shared, attributes, 0);
    }
}
