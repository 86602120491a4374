/*
 * Runs a publisher and then a player end to end under Robolectric, printing each call's result
 * alongside the callbacks the engine makes back into this class. The class is its own
 * VideoSurfaceEvent, StreamHelper and PlayHelper, so every callback prints in between the calls
 * that caused it. Cameras and the report URL are set up before the publisher starts. The shadow
 * records and the StatsServer bodies are read only after teardown, so the destroyed flags show.
 */
package org.melrilin.example;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrilin.VideoRenderer;
import org.melrilin.api.DyncLivePublisher;
import org.melrilin.beautify.widget.BeautifyCameraView;
import org.melrilin.core.AvPlayer;
import org.melrilin.core.PlayHelper;
import org.melrilin.core.StreamHelper;
import org.melrilin.event.VideoSurfaceEvent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import stubs.Engine.ShadowAvPlayer;
import stubs.Engine.ShadowAvStreamer;
import stubs.StatsServer;

/**
 * An app's part: publishes through the beauty view, plays a stream, and prints each result and
 * what the engine's stand-in and the report server received.
 */
@RunWith(RobolectricTestRunner.class)
public class PublisherExample implements VideoSurfaceEvent, StreamHelper, PlayHelper {
    /**
     * Made before init because OnGetBeautifyRender hands this same view to the publisher.
     */
    private BeautifyCameraView cameraView;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registers camera 0 facing back and camera 1 facing front, since CameraInfo.facing values
        // 0 and 1 are CAMERA_FACING_BACK and CAMERA_FACING_FRONT.
        for(int id = 0; id < 2; id++){
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        StatsServer stats = new StatsServer();
        // AvHttpClient reads this property for every usage report, so it must be set before the
        // publisher and player run.
        System.setProperty("melrilin.stats.url", stats.url());
        cameraView = new BeautifyCameraView(context);

        DyncLivePublisher publisher = DyncLivePublisher.Instance();
        print("init(context, 0, 1)");
        publisher.init(context, 0, 1, this, this);
        print("startPushRTMP: " + publisher.startPushRTMP("rtmp://localhost/live/example"));
        print("setFaceBeauty(true): " + publisher.setFaceBeauty(true));
        print("switchCamera, setAudioEnable(false), stopPushRTMP, destroy");
        publisher.switchCamera();
        publisher.setAudioEnable(false);
        publisher.stopPushRTMP();
        // Keeps a reference to the publisher's stream record taken before destroy, so its
        // destroyed flag can be read at the end.
        ShadowAvStreamer.Stream stream = ShadowAvStreamer.last();
        publisher.destroy();

        AvPlayer player = new AvPlayer(context, this);
        // A SurfaceTexture that is not attached to any GL texture gives the renderer a Surface
        // with nothing on screen behind it.
        VideoRenderer renderer = new VideoRenderer(new Surface(new SurfaceTexture(false)));
        print("Play: " + player.Play("rtmp://localhost/live/example", renderer));
        print("Stop, dispose");
        player.Stop();
        player.dispose();

        // Read after dispose, so destroyed reflects that call.
        ShadowAvPlayer.Play play = ShadowAvPlayer.last();
        print("Engine got: push " + stream.url + ", audio " + stream.audioEnabled + ", encoder "
                + stream.beautyEncoder + ", destroyed " + stream.destroyed + "; play " + play.url
                + " into renderer " + play.renderer + ", destroyed " + play.destroyed);
        // Two bodies are taken, matching the one report the tests expect from the publisher and
        // the one from the player.
        print("StatsServer got: " + stats.nextBody() + " and " + stats.nextBody());
        stats.stop();
    }

    private static void print(String line){
        System.out.println(line);
    }

    /**
     * Returning null leaves the beauty view from OnGetBeautifyRender as the only render this
     * example supplies.
     */
    @Override public VideoRenderer OnGetLocalRender(){ return null; }
    @Override public BeautifyCameraView OnGetBeautifyRender(int videoMode){ print("OnGetBeautifyRender(" + videoMode + ")"); return cameraView; }
    @Override public void OnCloseLocalRender(){ print("OnCloseLocalRender"); }
    @Override public void OnRtmpStreamOK(){ print("OnRtmpStreamOK"); }
    @Override public void OnRtmpStreamFailed(int code){ print("OnRtmpStreamFailed(" + code + ")"); }
    @Override public void OnRtmpStreamClosed(){ print("OnRtmpStreamClosed"); }
    @Override public void OnRtmpPlayerOK(){ print("OnRtmpPlayerOK"); }
    @Override public void OnRtmpPlayerFailed(int code){ print("OnRtmpPlayerFailed(" + code + ")"); }
    @Override public void OnRtmpPlayerClosed(){ print("OnRtmpPlayerClosed"); }
}
