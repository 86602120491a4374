/*
 * Drives DyncLivePublisher, AvStreamer, AvPlayer and VideoEncoderCore the way an app would and
 * checks the results through Robolectric shadows and a local StatsServer. The test class is itself
 * the StreamHelper, PlayHelper and VideoSurfaceEvent, so callbacks go onto a queue as short names
 * and are read back in order with next. Work queued onto AvApp's executor or the view's GL queue
 * is awaited with drain before anything is checked. Each test starts with two registered cameras
 * and the report URL pointing at a new StatsServer; tearDown destroys the shared publisher.
 */
package org.melrilin;

import static org.junit.Assert.*;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaCodec;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.melrilin.api.DyncLivePublisher;
import org.melrilin.beautify.encoder.video.VideoEncoderCore;
import org.melrilin.beautify.widget.BeautifyCameraView;
import org.melrilin.core.*;
import org.melrilin.event.VideoSurfaceEvent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import stubs.Engine.*;
import stubs.StatsServer;

/** The jobs as an app calls them; the engine's stand-ins in stubs/ give the results. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest implements StreamHelper, PlayHelper, VideoSurfaceEvent {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Instance() is shared by every test, which is why tearDown destroys it after each one.
     */
    private final DyncLivePublisher publisher = DyncLivePublisher.Instance();
    /**
     * Callbacks can arrive on other threads, so a blocking queue carries them to the test thread.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Its native handle is the one the tests look for in the stream and player records and in the
     * freed list.
     */
    private final VideoRenderer localRender = new VideoRenderer(null);
    private BeautifyCameraView beautifyView;
    private StatsServer stats;

    @Override public void OnRtmpStreamOK(){ events.add("StreamOK"); }
    @Override public void OnRtmpStreamFailed(int code){ events.add("StreamFailed"); }
    @Override public void OnRtmpStreamClosed(){ events.add("StreamClosed"); }
    @Override public void OnRtmpPlayerOK(){ events.add("PlayerOK"); }
    /**
     * Adds nothing, so a player failure shows up as a timeout in next rather than as an event.
     */
    @Override public void OnRtmpPlayerFailed(int code){ }
    @Override public void OnRtmpPlayerClosed(){ events.add("PlayerClosed"); }
    @Override public VideoRenderer OnGetLocalRender(){ return localRender; }
    @Override public BeautifyCameraView OnGetBeautifyRender(int videoMode){ return beautifyView; }
    @Override public void OnCloseLocalRender(){ events.add("CloseLocalRender"); }

    private String next() throws InterruptedException {
        // Returns null after five seconds without an event, so an assertEquals on it fails instead
        // of hanging the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Before
    public void setUp() throws Exception {
        // Two cameras let switchCamera step between 0 and 1 in the camera and beauty tests.
        for(int id = 0; id < 2; id++){
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;   // camera 1 faces front
            ShadowCamera.addCameraInfo(id, info);
        }
        beautifyView = new BeautifyCameraView(context);
        stats = new StatsServer();
        // Each test reports to its own server, so nextBody sees only that test's report.
        System.setProperty("melrilin.stats.url", stats.url());
    }

    @After
    public void tearDown(){
        // Runs even when a test already destroyed the publisher, so the next test does not inherit
        // its stream.
        publisher.destroy();
        stats.stop();
    }

    /** Waits until the thread behind runsOn has run all queued before. */
    private static void drain(Executor runsOn) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The executor runs tasks in order, so the countdown happens only after everything queued
        // earlier. Any Executor works here, including queueEvent passed as a method reference.
        runsOn.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private ShadowCamera capturerCamera(){
        // Reads the private camera field of the capturer behind the last stream and returns its
        // ShadowCamera, so a switch is followed to the new camera.
        return Shadow.extract(ReflectionHelpers.getField(ShadowAvStreamer.last().capturer, "camera"));
    }

    private <T> T view(String field){
        return ReflectionHelpers.getField(beautifyView, field);
    }

    @Test
    public void publisherPushesStopsSetsAudioAndReports() throws Exception {
        // Before init the call is expected to throw NullPointerException.
        assertThrows(NullPointerException.class, () -> publisher.startPushRTMP("rtmp://localhost/live"));
        publisher.init(context, 0, 1, this, this);
        assertTrue(publisher.startPushRTMP("rtmp://localhost/live"));
        assertEquals("StreamOK", next());
        publisher.stopPushRTMP();
        assertEquals("StreamClosed", next());
        // An http URL is expected to end in StreamFailed; the return value is not checked here.
        publisher.startPushRTMP("http://localhost/live");
        assertEquals("StreamFailed", next());
        publisher.setAudioEnable(false);
        // The last stream record keeps the audio flag the publisher set most recently.
        assertFalse(ShadowAvStreamer.last().audioEnabled);
        publisher.destroy();
        assertTrue(ShadowAvStreamer.last().destroyed);
        // One report is expected from the publisher run, with type 0; the player test expects type
        // 1.
        assertEquals("package=" + context.getPackageName() + "&event=1&type=0", stats.nextBody());
    }

    @Test
    public void playerPlaysStopsAndDisposes() throws Exception {
        AvPlayer player = new AvPlayer(context, this);
        // Read before Play, so it can be compared with the handle the player passed on and with
        // the freed list after dispose.
        long handle = localRender.nativeVideoRenderer;
        // An empty URL and a null renderer are both expected to return false.
        assertFalse(player.Play("", localRender));
        assertFalse(player.Play("rtmp://localhost/live", null));
        assertTrue(player.Play("rtmp://localhost/live", localRender));
        assertEquals("PlayerOK", next());
        assertEquals(handle, ShadowAvPlayer.last().renderer);
        player.Stop();
        assertEquals("PlayerClosed", next());
        player.dispose();
        assertTrue(ShadowAvPlayer.last().destroyed);
        assertTrue(ShadowVideoRenderer.freed.contains(handle));
        assertEquals("package=" + context.getPackageName() + "&event=1&type=1", stats.nextBody());
    }

    @Test
    public void startPreviewRefusalsAndVideoModeTable() throws Exception {
        // Set in the camera-path tests; the beauty test sets it only before its last setFaceBeauty
        // call.
        ShadowBuild.setModel("null");
        AvStreamer streamer = new AvStreamer(context, null, this);
        // Index 2 is refused, then index 0 opens camera 0, and a second StartPreview on the same
        // streamer returns false.
        assertFalse(streamer.StartPreview(2, 1));
        assertTrue(streamer.StartPreview(0, 1));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(streamer.StartPreview(0, 1));
        // Mode 0 and mode 9 are expected to yield the two parameter arrays checked below.
        streamer.SetVideoMode(0);
        assertArrayEquals(new int[]{352, 288, 384}, ShadowAvStreamer.last().videoParameter);
        streamer.SetVideoMode(9);
        assertArrayEquals(new int[]{640, 480, 512}, ShadowAvStreamer.last().videoParameter);
        streamer.dispose();
    }

    @Test
    public void cameraPathPreviewsSwitchesAndReleases() throws Exception {
        ShadowBuild.setModel("null");
        // Camera 1 is the front one here, so the capturer opens it and the stream's renderers gain
        // the local render's handle.
        publisher.init(context, 1, 1, this, this);
        ShadowCamera front = capturerCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(front.isPreviewing());
        long handle = localRender.nativeVideoRenderer;
        assertTrue(ShadowAvStreamer.last().renderers.contains(handle));
        // Cleared so index 0 holds the frame invoked next, which is expected to arrive byte for
        // byte.
        ShadowVideoCapturerAndroid.frames.clear();
        front.invokePreviewCallback(new byte[]{7, 8, 9});
        assertArrayEquals(new byte[]{7, 8, 9}, ShadowVideoCapturerAndroid.frames.get(0));

        publisher.switchCamera();
        // The switch runs on AvApp's executor, so it is drained before the old camera's release
        // and the new one's preview are checked.
        drain(AvApp.Inst().Executor());
        assertTrue(front.isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        ShadowCamera back = capturerCamera();
        assertTrue(back.isPreviewing());

        publisher.destroy();
        assertTrue(back.isReleased());
        assertEquals("CloseLocalRender", next());
        // destroy is expected to free the local render's handle exactly once.
        assertEquals(1, Collections.frequency(ShadowVideoRenderer.freed, handle));
    }

    @Test
    public void beautyPathBindsSwitchesFilterAndCamera() throws Exception {
        publisher.init(context, 1, 1, this, this);
        // The view received camera 1 from init through BeautifyEncoder.
        assertEquals(1, (int) view("mCameraId"));
        assertTrue(ShadowAvStreamer.last().beautyEncoder instanceof BeautifyEncoder);
        // Returns 1 here, and the flag reaches the view's mBeauty.
        assertEquals(1, publisher.setFaceBeauty(true));
        assertTrue(view("mBeauty"));
        publisher.switchCamera();
        drain(AvApp.Inst().Executor());
        // The switch goes from AvApp's executor onto the view's GL queue, so both are drained in
        // that order before mCameraId is read; with two cameras, 1 steps to 0.
        drain(beautifyView::queueEvent);
        assertEquals(0, (int) view("mCameraId"));
        ShadowBuild.setModel("null");
        // With the model set, the call returns 0 and mBeauty keeps its earlier true.
        assertEquals(0, publisher.setFaceBeauty(false));
        assertTrue(view("mBeauty"));
    }

    @Test
    public void encoderPutsConfigInFrontOfKeyFrames() throws Exception {
        // This encoder copies each input buffer straight to output, so the output carries the
        // flags and bytes queued below.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        VideoEncoderCore core = new VideoEncoderCore(64, 48, 1000, new BeautifyEncoder(context));
        MediaCodec codec = ReflectionHelpers.getField(core, "mEncoder");
        // A codec-config buffer, then a key frame, then a plain frame.
        int[] flags = {MediaCodec.BUFFER_FLAG_CODEC_CONFIG, MediaCodec.BUFFER_FLAG_KEY_FRAME, 0};
        byte[][] input = {{1, 2, 3}, {4, 5}, {6}};
        for(int i = 0; i < 3; i++){
            int index = codec.dequeueInputBuffer(0);
            codec.getInputBuffer(index).put(input[i]);
            codec.queueInputBuffer(index, 0, input[i].length, 0, flags[i]);
        }
        List<byte[]> frames = ShadowBeautifyEncoder.frames;
        frames.clear();
        // The config bytes 1,2,3 are joined in front of the key frame 4,5 to make one frame, and
        // the plain frame 6 stays alone, so two frames reach BeautifyEncoder.
        core.drainEncoder(false);
        assertEquals(2, frames.size());
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, frames.get(0));
        assertArrayEquals(new byte[]{6}, frames.get(1));
    }
}
