/*
 * Opens one android.hardware.Camera by the name CameraEnumerationAndroid gives it and previews
 * into a SurfaceTexture. Every preview frame goes to native code with its size and an
 * elapsed-realtime timestamp. create finds the index whose name matches, and startCapture opens
 * that camera and records its preview size. stopCapture is the one path that releases a camera,
 * used by switchCamera, by dispose and after a failed open.
 */
package org.melrilin;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

/**
 * Previews one android.hardware.Camera and hands each preview frame to the engine.
 */
public class VideoCapturerAndroid implements VideoCapturer, Camera.PreviewCallback {
    private static final String TAG = "VideoCapturerAndroid";
    private final Camera.ErrorCallback errorCallback;
    private final SurfaceTexture previewTexture;
    /**
     * True only when the constructor made the texture; a texture passed in is left to its owner.
     */
    private final boolean ownTexture;
    private Camera camera;
    /**
     * Index of the open camera; switchCamera steps on from it.
     */
    private int id;
    /**
     * Preview size read once when the camera opens and reused for every frame until the next open.
     */
    private int frameWidth;
    private int frameHeight;

    private VideoCapturerAndroid(Camera.ErrorCallback errorCallback, SurfaceTexture previewTexture){
        this.errorCallback = errorCallback;
        ownTexture = (previewTexture == null);
        this.previewTexture = ownTexture ? new SurfaceTexture(false) : previewTexture;
    }

    // Returns null when no camera has that name or it can't be opened.
    public static VideoCapturerAndroid create(String deviceName, Camera.ErrorCallback errorCallback, SurfaceTexture previewTexture){
        // Whole names are compared, facing and orientation included; a null name skips the loop
        // and returns null.
        for(int i = 0; deviceName != null && i < CameraEnumerationAndroid.getDeviceCount(); ++i){
            if(deviceName.equals(CameraEnumerationAndroid.getDeviceName(i))){
                VideoCapturerAndroid capturer = new VideoCapturerAndroid(errorCallback, previewTexture);
                if(capturer.startCapture(i))return capturer;
                // A failed start leaves no camera open, and dispose still releases a texture made
                // here.
                capturer.dispose();
                return null;
            }
        }
        return null;
    }

    // Reopens on the next camera with the same callback and texture, then runs switchDone.
    public void switchCamera(Runnable switchDone){
        stopCapture();
        // With two cameras, id 1 goes to 0 and id 0 goes to 1; the error callback and preview
        // texture carry over.
        startCapture((id + 1) % CameraEnumerationAndroid.getDeviceCount());
        if(switchDone != null)switchDone.run();
    }

    @Override
    public void dispose(){
        stopCapture();
        if(ownTexture)previewTexture.release();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera callbackCamera){
        // Width and height come from the open camera's parameters, not from the frame itself.
        nativeOnFrameCaptured(data, frameWidth, frameHeight, SystemClock.elapsedRealtimeNanos());
    }

    private boolean startCapture(int cameraId){
        try {
            camera = Camera.open(cameraId);
            camera.setPreviewTexture(previewTexture);
        } catch (RuntimeException | IOException e) {
            Log.e(TAG, "Failed to open camera " + cameraId, e);
            // Releases a camera that opened but could not take the texture, leaving camera null.
            stopCapture();
            return false;
        }
        id = cameraId;
        if(errorCallback != null)camera.setErrorCallback(errorCallback);
        Camera.Size size = camera.getParameters().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        // Set before startPreview, so preview frames reach onPreviewFrame from the first one.
        camera.setPreviewCallback(this);
        camera.startPreview();
        return true;
    }

    private void stopCapture(){
        if(camera == null)return;
        // Unhooking first stops onPreviewFrame calls into a camera that is being released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private native void nativeOnFrameCaptured(byte[] data, int width, int height, long timeStampNs);
}
