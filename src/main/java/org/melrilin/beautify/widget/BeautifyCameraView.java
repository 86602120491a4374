/*
 * Draws the camera preview on a GLSurfaceView through a shader that smooths similar-coloured
 * neighbours when beauty is on, then draws each frame a second time into TextureMovieEncoder for
 * the H.264 callback. A new camera frame calls requestRender; onDrawFrame latches it into the
 * external texture, draws to screen, then has the encoder run the same drawFrame on its own
 * surface. onSurfaceCreated opens the camera and onSurfaceChanged starts the encoder at view size,
 * while bindEncoder and switchCamera queue work onto the GL thread that redoes this only once the
 * surface exists. Fields written from other threads are volatile; the camera, texture and encoder
 * are used only on the GL thread.
 */
package org.melrilin.beautify.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.melrilin.beautify.encoder.video.TextureMovieEncoder;

/**
 * Previews the bound camera through a GLES 2 shader whose smoothing is the beauty filter, and sends
 * each frame to the H.264 encoder. GL and camera work runs on the GL thread.
 */
public class BeautifyCameraView extends GLSurfaceView implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "BeautifyCameraView";
    /**
     * 512000 bits per second, passed to the encoder as its bit rate.
     */
    private static final int BIT_RATE = 512 * 1000;

    /**
     * Maps each clip-space corner to a texture coordinate in 0..1, e.g. (-1,-1) to (0,0) and (1,1)
     * to (1,1), then applies the SurfaceTexture transform to orient the camera image.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * vec4(aPosition.xy * 0.5 + 0.5, 0.0, 1.0)).xy;\n" +
            "}\n";
    // Averages the neighbours that look like the pixel, so skin is smoothed and edges stay; uBeauty
    // 0 draws the camera as it is.
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform vec2 uStep;\n" +
            "uniform float uBeauty;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "    vec4 sum = vec4(0.0);\n" +
            "    for (int x = -2; x <= 2; x++) for (int y = -2; y <= 2; y++) {\n" +
            "        vec4 near = texture2D(sTexture, vTextureCoord + vec2(x, y) * uStep);\n" +
            "        sum += vec4(near.rgb, 1.0) * (1.0 - min(distance(near.rgb, color.rgb) * 4.0, 1.0));\n" +
            "    }\n" +
            "    gl_FragColor = mix(color, vec4(sum.rgb / sum.a, 1.0), uBeauty);\n" +
            "}\n";
    /**
     * Four corners at two floats each, 32 bytes, in triangle-strip order so two triangles cover
     * the viewport.
     */
    private static final FloatBuffer VERTICES = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});

    /**
     * Written by bindEncoder on the caller's thread and read on the GL thread.
     */
    private volatile int mCameraId;
    private volatile boolean mBeauty;
    /**
     * Null until bindEncoder; startEncoder starts nothing without it.
     */
    private volatile TextureMovieEncoder.H264EncoderCallback mCallback;
    /**
     * One encoder for the view's lifetime; startEncoder stops it before every restart.
     */
    private final TextureMovieEncoder mEncoder = new TextureMovieEncoder();
    private Camera mCamera;
    private SurfaceTexture mSurfaceTexture;
    private final float[] mTexMatrix = new float[16];
    private int mTextureId;
    private int mProgram;
    private int muTexMatrix, muStep, muBeauty, maPosition;
    /**
     * Zero until onSurfaceChanged, which keeps startEncoder from starting before the size is
     * known.
     */
    private int mWidth;
    private int mHeight;

    /**
     * Handed to the encoder so it draws the same frame into its own surface while the encoder's
     * context is current.
     */
    private final Runnable mDrawFrame = new Runnable() {
        @Override
        public void run() {
            drawFrame();
        }
    };

    public BeautifyCameraView(Context context){
        super(context);
        init();
    }

    public BeautifyCameraView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    private void init(){
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Draws only on requestRender, which onFrameAvailable calls for each camera frame.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    // With the surface already there, the camera and encoder restart.
    public void bindEncoder(TextureMovieEncoder.H264EncoderCallback callback, int cameraId){
        mCallback = callback;
        mCameraId = cameraId;
        // Runs on the GL thread. If the surface is not there yet the task does nothing, and
        // onSurfaceChanged picks up the new callback later.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if(mSurfaceTexture == null)return;
                // Reopening restarts the preview on mCameraId's camera; startEncoder then restarts
                // recording with the new callback.
                openCamera();
                startEncoder();
            }
        });
    }

    public void setBeauty(boolean bBeauty){
        mBeauty = bBeauty;
    }

    public void switchCamera(){
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // With two cameras, 1 becomes 0 and 0 becomes 1.
                mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
                // Without a surface only the id changes, and onSurfaceCreated opens that camera
                // later.
                if(mSurfaceTexture != null)openCamera();
            }
        });
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config){
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        // The camera writes into this texture, and its frame-available listener drives the
        // rendering.
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceTexture.setOnFrameAvailableListener(this);

        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        muTexMatrix = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
        muStep = GLES20.glGetUniformLocation(mProgram, "uStep");
        muBeauty = GLES20.glGetUniformLocation(mProgram, "uBeauty");
        maPosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
        // The preview starts as soon as the texture exists, before the view has a size.
        openCamera();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height){
        mWidth = width;
        mHeight = height;
        // Runs again on every size change, restarting the encoder at the new size.
        startEncoder();
    }

    @Override
    public void onDrawFrame(GL10 gl){
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mTexMatrix);
        drawFrame();
        // The same frame is drawn again into the encoder with the camera's timestamp in
        // nanoseconds; when no encoder is running, frameAvailable returns at once.
        mEncoder.frameAvailable(mDrawFrame, mSurfaceTexture.getTimestamp());
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture){
        requestRender();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder){
        // The camera, encoder and texture belong to the GL thread, so their release is queued
        // there. Setting mSurfaceTexture to null then makes later bindEncoder and switchCamera
        // tasks skip opening a camera.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                releaseCamera();
                mEncoder.stopRecording();
                if(mSurfaceTexture != null)mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
        });
        super.surfaceDestroyed(holder);
    }

    private void openCamera(){
        // Closes any open camera first, since a camera that is already open cannot be opened
        // again.
        releaseCamera();
        try {
            mCamera = Camera.open(mCameraId);
            mCamera.setPreviewTexture(mSurfaceTexture);
            mCamera.startPreview();
        } catch (RuntimeException | IOException e) {
            Log.e(TAG, "Failed to open camera " + mCameraId, e);
            // Leaves mCamera null when open, texture or preview fails midway.
            releaseCamera();
        }
    }

    private void releaseCamera(){
        if(mCamera == null)return;
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    private void startEncoder(){
        // Stopping first drops the old encoder's surface and context on a restart from bindEncoder
        // or onSurfaceChanged.
        mEncoder.stopRecording();
        if(mCallback == null || mWidth == 0)return;
        try {
            mEncoder.startRecording(mWidth, mHeight, BIT_RATE, mCallback);
        } catch (IOException e) {
            Log.e(TAG, "Failed to start the encoder", e);
        }
    }

    private void drawFrame(){
        // The same viewport serves the screen and the encoder, whose surface was made at the same
        // mWidth and mHeight.
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glUniformMatrix4fv(muTexMatrix, 1, false, mTexMatrix, 0);
        // One view pixel in texture units, e.g. 1/640 on a 640-wide view, so the shader's 5 by 5
        // loop reads two pixels each way. Each neighbour weighs 1 minus four times its RGB
        // distance, so one 0.25 away or more counts for nothing. The centre always weighs 1, so
        // sum.a is never zero.
        GLES20.glUniform2f(muStep, 1f / mWidth, 1f / mHeight);
        GLES20.glUniform1f(muBeauty, mBeauty ? 1f : 0f);
        GLES20.glEnableVertexAttribArray(maPosition);
        // A stride of 8 bytes is two floats per vertex; position(0) rewinds the buffer that put
        // left at its end.
        GLES20.glVertexAttribPointer(maPosition, 2, GLES20.GL_FLOAT, false, 8, VERTICES.position(0));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static int loadShader(int type, String source){
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
