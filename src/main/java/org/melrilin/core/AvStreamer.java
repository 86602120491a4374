/*
 * Drives a native live streamer: it picks a camera source, feeds it and any preview renderers to
 * native code, and starts or stops an RTMP push. IsSupportBeauty chooses between two capture
 * paths: a plain VideoCapturerAndroid with a preview renderer, or a BeautifyEncoder drawing into a
 * view supplied by the VideoSurfaceEvent. Creation, preview start, camera switching, push control
 * and teardown run as tasks on the shared executor from AvApp. StartPreview and dispose wait for
 * their task through an Exchanger, while the others return at once. SetVideoMode and
 * SetAudioEnable call native code on the caller's thread.
 */
package org.melrilin.core;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Exchanger;

import org.melrilin.BeautifyEncoder;
import org.melrilin.CameraEnumerationAndroid;
import org.melrilin.EglBase;
import org.melrilin.VideoCapturer;
import org.melrilin.VideoCapturerAndroid;
import org.melrilin.VideoRenderer;
import org.melrilin.beautify.widget.BeautifyCameraView;
import org.melrilin.event.VideoSurfaceEvent;

public class AvStreamer {
    private final LooperExecutor executor;
    private long fNativeAppId;

    /**
     * Renderers registered with native code; closeInternal removes and disposes each one.
     */
    private LinkedList<VideoRenderer> renderers = new LinkedList<VideoRenderer>();
    private VideoCapturerAndroid videoCapturer;
    private BeautifyEncoder beautyEncoder;
    private VideoSurfaceEvent videoSurfaceEvent;
    private final EglBase eglBase;
    private Context context;
    private static String TAG = "AvStreamer";
    /**
     * Read once at construction and used to decide whether camera id 1 can map to the front-facing
     * device.
     */
    private int numberOfCameras;

    public AvStreamer(Context context, VideoSurfaceEvent event, final StreamHelper helper){
        AvApp.Inst().Init(context);
        executor = AvApp.Inst().Executor();
        eglBase = AvApp.Inst().Egl();
        this.context = context;
        videoSurfaceEvent = event;
        numberOfCameras = CameraEnumerationAndroid.getDeviceCount();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                fNativeAppId = nativeCreate(helper);
            }
        });
    }

    public void dispose(){
        final Exchanger<Boolean> result = new Exchanger<>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeInternal();
                LooperExecutor.exchange(result, true);

                AvHttpClient httpClient = new AvHttpClient(context);
                httpClient.postAppData(1, 0);
            }
        });
        LooperExecutor.exchange(result, false);
    }

    public boolean StartPreview(final int camId, final int videoMode){
        final Exchanger<Boolean> result = new Exchanger<>();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean ret = startPreviewInternal(camId, videoMode);
                LooperExecutor.exchange(result, ret);
            }
        });
        // Returns the value the preview task passes through the exchanger, so the caller blocks
        // until startPreviewInternal has finished.
        return LooperExecutor.exchange(result, false);
    }

    public void SetFaceBeauty(boolean bEnable){
        if(beautyEncoder!=null){
            beautyEncoder.SetBeauty(bEnable);
        }
    }

    /**
     * Maps a mode to width, height and bit rate and passes them to native code. Any mode outside 0
     * to 4 falls to the default, so mode 7 gives 640x480 at 512, the same as mode 1.
     */
    public void SetVideoMode(int videoMode){
        int videoWidth = 640;
        int videoHeight = 480;
        int videoBitRate = 512;

        switch (videoMode){
            case 0:{
                videoWidth = 352;
                videoHeight = 288;
                videoBitRate = 384;
            }break;

            default:
            case 1:{
                videoWidth = 640;
                videoHeight = 480;
                videoBitRate = 512;
            }break;

            case 2:{
                videoWidth = 640;
                videoHeight = 480;
                videoBitRate = 768;
            }break;

            case 3:{
                videoWidth = 640;
                videoHeight = 480;
                videoBitRate = 1024;
            }break;

            case 4:{
                videoWidth = 1280;
                videoHeight = 720;
                videoBitRate = 2048;
            }break;
        }
        nativeSetVideoParameter(videoWidth, videoHeight, videoBitRate);
    }

    public void SwitchCamera(){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                switchCameraInternal();
            }
        });
    }

    public void SetAudioEnable(boolean bEnable){
        nativeSetAudioEnable(bEnable);
    }

    public void AddRenderer(final VideoRenderer renderer) {
        renderers.add(renderer);
        // Native code tracks the renderer's native pointer, while the Java list keeps the object
        // so it can be disposed later.
        nativeAddRenderer(renderer.nativeVideoRenderer);
    }

    public void RemoveRenderer(final VideoRenderer renderer) {
        // A renderer not in the list is ignored, so only the first removal detaches and disposes
        // it.
        if (!renderers.remove(renderer))return;
        nativeRemoveRenderer(renderer.nativeVideoRenderer);
        renderer.dispose();
    }

    public boolean StartRtmp(final String url) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                nativeStartStreaming(url);
            }
        });
        // Returns true because the push is only queued here, so a failure inside
        // nativeStartStreaming is not reported through this value.
        return true;
    }

    public void StopRtmp() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                nativeStopStreaming();
            }
        });
    }

    private static final String H264_BEAUTY_EXCEPTION_MODELS[] = new String[] {
            "null"
    };
    /**
     * Beauty needs API 18 or later, which matches the encoder's target. Device models in the
     * exception list also get the plain capture path.
     */
    public static boolean IsSupportBeauty(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            return false;
        }
        final List<String> blacklist = Arrays.asList(H264_BEAUTY_EXCEPTION_MODELS);
        if (blacklist.contains(Build.MODEL)) {
            Log.w(TAG, "Model: " + Build.MODEL + " has black listed beauty.");
            return false;
        }
        return true;
    }

    private void closeInternal() {
        if (videoCapturer != null) {
            nativeReleaseCapturer();
            videoCapturer = null;
        }
        if(beautyEncoder != null){
            beautyEncoder = null;
        }

        if(videoSurfaceEvent!=null)videoSurfaceEvent.OnCloseLocalRender();
        // RemoveRenderer takes each renderer out of the list, so the loop ends once every renderer
        // is detached and disposed.
        while(!renderers.isEmpty()){
            RemoveRenderer(renderers.getFirst());
        }
        // Native destroy runs only if creation produced a nonzero handle.
        if (this.fNativeAppId != 0) {
            nativeDestroy();
        }
    }

    private boolean startPreviewInternal(int camId, int videoMode) {
        // Only ids 0 and 1 are accepted, and a start while a capturer already exists returns
        // false.
        if ((camId != 0) && (camId != 1))return false;
        if (this.videoCapturer == null) {
            if(!IsSupportBeauty()){
                String device = CameraEnumerationAndroid.getDeviceName(camId);
                String frontDeviceName = CameraEnumerationAndroid.getNameOfFrontFacingDevice();
                // Camera id 1 asks for the front camera: with more than one camera, the front-facing
                // device is used.
                if (camId == 1 && this.numberOfCameras > 1 && frontDeviceName != null) {
                    device = frontDeviceName;
                }
                Log.d(TAG, "Opening camera: " + device);
                this.videoCapturer = VideoCapturerAndroid.create(device, null, null);
                // A null capturer means the camera could not be opened, so the preview fails
                // before any renderer is added.
                if (this.videoCapturer == null) {
                    Log.e("sys", "Failed to open camera");
                    return false;
                }
                VideoRenderer previewVideoRenderer = null;
                if(videoSurfaceEvent!=null)previewVideoRenderer = videoSurfaceEvent.OnGetLocalRender();

                // The capturer is handed to native code before the preview renderer is attached.
                nativeSetCapturer(videoCapturer);
                if(previewVideoRenderer!=null) AddRenderer(previewVideoRenderer);
            }
            else{
                BeautifyCameraView localCameraView = null;
                if(videoSurfaceEvent!=null)localCameraView = videoSurfaceEvent.OnGetBeautifyRender(videoMode);

                this.beautyEncoder = new BeautifyEncoder(context);
                // The view comes from the surface event and stays null when no event was given.
                this.beautyEncoder.InitMagicCameraView(localCameraView, camId);
                nativeSetBeautyEncoder(beautyEncoder);
            }
            return true;
        }
        return false;
    }


    /**
     * Forwards the switch to whichever source startPreviewInternal created.
     */
    private void switchCameraInternal() {
        if (this.videoCapturer != null) {
            this.videoCapturer.switchCamera(null);
        }
        if(beautyEncoder!=null)
        {
            beautyEncoder.SwitchCamera();
        }
    }

    // Native streaming functions.
    private static native long nativeCreate(StreamHelper helper);
    private native void nativeSetCapturer(VideoCapturer capturer);
    private native void nativeSetBeautyEncoder(Object encoder);
    private native void nativeSetVideoParameter(int width, int height, int bitrate);
    private native void nativeSetDJCapturer(Object capturer);
    private native void nativeReleaseCapturer();
    private native void nativeSetAudioEnable(boolean bEnable);
    private native void nativeStartStreaming(String url);
    private native void nativeStopStreaming();
    private native void nativeDestroy();
    private native void nativeAddRenderer(long ptr);
    private native void nativeRemoveRenderer(long ptr);

}
