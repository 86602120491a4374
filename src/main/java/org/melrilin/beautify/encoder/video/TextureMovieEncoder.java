package org.melrilin.beautify.encoder.video;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import java.io.IOException;

import org.melrilin.EglBase;

/**
 * Draws each frame a second time into the encoder's input surface, on the caller's GL thread,
 * through a context that shares the caller's textures and programs.
 */
@TargetApi(18)
public class TextureMovieEncoder {
    public interface H264EncoderCallback {
        // Only the first size bytes of data are the frame.
        void OnH264Data(byte[] data, int size);
    }

    private VideoEncoderCore mVideoEncoder;
    private EGLDisplay mEGLDisplay;
    private EGLContext mEGLContext;
    private EGLSurface mEGLSurface;

    // Runs on the GL thread, whose context the encoder's shares.
    public void startRecording(int width, int height, int bitRate, H264EncoderCallback callback) throws IOException {
        mVideoEncoder = new VideoEncoderCore(width, height, bitRate, callback);
        mEGLDisplay = EGL14.eglGetCurrentDisplay();
        EGLConfig config = EglBase.chooseConfig(mEGLDisplay, true);
        mEGLContext = EglBase.createContext(mEGLDisplay, config, EGL14.eglGetCurrentContext());
        mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, config, mVideoEncoder.getInputSurface(),
                new int[]{EGL14.EGL_NONE}, 0);
    }

    // The caller's surfaces are current again afterwards.
    public void frameAvailable(Runnable draw, long timestampNanos){
        if(mVideoEncoder == null)return;
        EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext context = EGL14.eglGetCurrentContext();
        EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
        draw.run();
        EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, timestampNanos);
        EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
        mVideoEncoder.drainEncoder(false);
        EGL14.eglMakeCurrent(mEGLDisplay, drawSurface, readSurface, context);
    }

    // Does nothing when not recording.
    public void stopRecording(){
        if(mVideoEncoder == null)return;
        mVideoEncoder.drainEncoder(true);
        mVideoEncoder.release();
        mVideoEncoder = null;
        EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
        EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
    }
}
