/*
 * Plays a stream URL into a VideoRenderer through native code, running each native call as a task
 * on the shared executor from AvApp. The constructor queues creation of the native player, and
 * Play and Stop queue their calls and return at once. dispose blocks until the native side is
 * stopped and destroyed, then disposes the renderer.
 */
package org.melrilin.core;

import android.content.Context;

import java.util.concurrent.Exchanger;

import org.melrilin.EglBase;
import org.melrilin.VideoRenderer;

public class AvPlayer {
    private final LooperExecutor executor;
    /**
     * Set by the queued nativeCreate task, so it is not ready when the constructor returns.
     */
    private long fNativeAppId;
    private VideoRenderer videoRenderer;
    private final EglBase eglBase;
    private Context mContext;

    public AvPlayer(Context context, final PlayHelper helper){
        AvApp.Inst().Init(context);
        executor = AvApp.Inst().Executor();
        eglBase = AvApp.Inst().Egl();
        mContext = context;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                fNativeAppId = nativeCreate(helper);
            }
        });
    }

    public boolean Play(final String strUrl, final VideoRenderer render){
        // Returns false for a null or empty URL or a null renderer. A true result means only that
        // playback was queued.
        if(strUrl == null || strUrl.length() == 0 || render==null)return false;
        videoRenderer = render;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                nativePlay(strUrl, videoRenderer.nativeVideoRenderer);
            }
        });
        return true;
    }

    public void Stop(){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                nativeStop();
            }
        });
    }

    public void dispose(){
        final Exchanger<Boolean> result = new Exchanger<>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                nativeStop();
                nativeDestroy();
                LooperExecutor.exchange(result, true);

                AvHttpClient httpClient = new AvHttpClient(mContext);
                httpClient.postAppData(1, 1);
            }
        });
        // This exchange pairs with the one in the task, so dispose returns only after nativeStop
        // and nativeDestroy have run. The usage report that follows runs on the executor without
        // holding up the caller.
        LooperExecutor.exchange(result, false);

        if(videoRenderer!=null)
        {
            videoRenderer.dispose();
            videoRenderer = null;
        }
    }

    private static native long nativeCreate(PlayHelper helper);
    private native void nativePlay(String url, long ptr);
    private native void nativeStop();
    private native void nativeDestroy();
}
