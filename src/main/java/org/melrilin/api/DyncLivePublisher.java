/*
 * Holds one process-wide publisher that owns at most one AvStreamer at a time. init builds the
 * streamer and starts the camera preview, the push, camera, beauty and audio calls forward to it,
 * and destroy stops the push, disposes the streamer and clears it. init must run first: otherwise
 * startPushRTMP throws and the setters act on a null field.
 */
package org.melrilin.api;

import android.content.Context;

import org.melrilin.core.AvStreamer;
import org.melrilin.core.StreamHelper;
import org.melrilin.event.VideoSurfaceEvent;

public class DyncLivePublisher {
    private AvStreamer mAvStreamer;

    /**
     * Holder idiom: the instance is built when Instance first loads this nested class, and JVM
     * class initialization runs that construction once.
     */
    private static class SingletonHolder{
        private static final DyncLivePublisher INSTANCE = new DyncLivePublisher();
    }

    public static final DyncLivePublisher Instance(){
        return SingletonHolder.INSTANCE;
    }

    public void init(Context context, int cameraId, int videoMode, VideoSurfaceEvent event, StreamHelper helper){
        mAvStreamer = new AvStreamer(context, event, helper);
        mAvStreamer.StartPreview(cameraId, videoMode);
    }

    public boolean startPushRTMP(String strUrl){
        if(mAvStreamer!=null){
            return mAvStreamer.StartRtmp(strUrl);
        }
        else {
            throw new NullPointerException();
        }
    }

    public void stopPushRTMP(){
        if(mAvStreamer!=null){
            mAvStreamer.StopRtmp();
        }
    }

    /**
     * Returns 0 without touching the streamer when the device does not support beauty, and 1 after
     * forwarding the setting.
     */
    public int setFaceBeauty(boolean bEnable){
        if(!AvStreamer.IsSupportBeauty()){
            return 0;
        }
        mAvStreamer.SetFaceBeauty(bEnable);
        return 1;
    }

    public void switchCamera(){
        mAvStreamer.SwitchCamera();
    }

    public void setAudioEnable(boolean bEnable){
        mAvStreamer.SetAudioEnable(bEnable);
    }

    public void destroy(){
        if(mAvStreamer!=null){
            mAvStreamer.StopRtmp();
            mAvStreamer.dispose();
            mAvStreamer = null;
        }
    }
}
