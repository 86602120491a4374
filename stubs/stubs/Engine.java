/*
 * Robolectric shadows replace the native methods of the streamer, player, renderer, capturer and
 * encoder classes with Java code that records their inputs in public static lists. Each create
 * call appends a record and returns the list size as the handle, so the first call returns 1.
 * Instance methods read the real object's fNativeAppId field and subtract one to find their
 * record, so the field must hold that handle. Renderer handles count up from 1, and frames are
 * stored as copies. Nothing here clears the static lists, so records carry over from one test to
 * the next.
 */
package stubs;

import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.melrilin.BeautifyEncoder;
import org.melrilin.VideoCapturer;
import org.melrilin.VideoCapturerAndroid;
import org.melrilin.VideoRenderer;
import org.melrilin.core.AvPlayer;
import org.melrilin.core.AvStreamer;
import org.melrilin.core.PlayHelper;
import org.melrilin.core.StreamHelper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the maker's native engine, the JNI library behind every native method, which can't
 * be had: one Robolectric shadow per class with natives. It keeps what it is handed where the
 * tests and the example read it, and answers the helpers: OK for an rtmp:// url, Failed for any
 * other, Closed when a running stream or play stops.
 */
public class Engine {

    /** One Stream per nativeCreate; its handle is the index + 1. */
    @Implements(AvStreamer.class)
    public static class ShadowAvStreamer {
        public static final List<Stream> streams = new ArrayList<>();
        @RealObject
        private AvStreamer realStreamer;

        public static class Stream {
            public StreamHelper helper;
            public String url;
            public boolean streaming, destroyed, audioEnabled = true;
            public int[] videoParameter;
            public VideoCapturer capturer;
            public Object beautyEncoder;
            public final List<Long> renderers = new ArrayList<>();
        }

        public static Stream last(){
            return streams.get(streams.size() - 1);
        }

        private Stream stream(){
            return streams.get((int) (long) ReflectionHelpers.getField(realStreamer, "fNativeAppId") - 1);
        }

        @Implementation
        protected static long nativeCreate(StreamHelper helper){
            Stream stream = new Stream();
            stream.helper = helper;
            streams.add(stream);
            return streams.size();
        }

        @Implementation
        protected void nativeSetCapturer(VideoCapturer capturer){
            stream().capturer = capturer;
        }

        @Implementation
        protected void nativeSetBeautyEncoder(Object encoder){
            stream().beautyEncoder = encoder;
        }

        @Implementation
        protected void nativeSetVideoParameter(int width, int height, int bitrate){
            stream().videoParameter = new int[]{width, height, bitrate};
        }

        @Implementation
        protected void nativeReleaseCapturer(){
            stream().capturer.dispose();
            stream().capturer = null;
        }

        @Implementation
        protected void nativeSetAudioEnable(boolean bEnable){
            stream().audioEnabled = bEnable;
        }

        @Implementation
        protected void nativeStartStreaming(String url){
            Stream stream = stream();
            stream.url = url;
            stream.streaming = url.startsWith("rtmp://");
            if(stream.streaming)stream.helper.OnRtmpStreamOK();
            else stream.helper.OnRtmpStreamFailed(-1);
        }

        @Implementation
        protected void nativeStopStreaming(){
            Stream stream = stream();
            if(stream.streaming)stream.helper.OnRtmpStreamClosed();
            stream.streaming = false;
        }

        @Implementation
        protected void nativeDestroy(){
            stream().destroyed = true;
        }

        @Implementation
        protected void nativeAddRenderer(long ptr){
            stream().renderers.add(ptr);
        }

        @Implementation
        protected void nativeRemoveRenderer(long ptr){
            stream().renderers.remove(ptr);
        }
    }

    /** One Play per nativeCreate; its handle is the index + 1. */
    @Implements(AvPlayer.class)
    public static class ShadowAvPlayer {
        public static final List<Play> players = new ArrayList<>();
        @RealObject
        private AvPlayer realPlayer;

        public static class Play {
            public PlayHelper helper;
            public String url;
            public long renderer;
            public boolean playing, destroyed;
        }

        public static Play last(){
            return players.get(players.size() - 1);
        }

        private Play play(){
            return players.get((int) (long) ReflectionHelpers.getField(realPlayer, "fNativeAppId") - 1);
        }

        @Implementation
        protected static long nativeCreate(PlayHelper helper){
            Play play = new Play();
            play.helper = helper;
            players.add(play);
            return players.size();
        }

        @Implementation
        protected void nativePlay(String url, long ptr){
            Play play = play();
            play.url = url;
            play.renderer = ptr;
            play.playing = url.startsWith("rtmp://");
            if(play.playing)play.helper.OnRtmpPlayerOK();
            else play.helper.OnRtmpPlayerFailed(-1);
        }

        @Implementation
        protected void nativeStop(){
            Play play = play();
            if(play.playing)play.helper.OnRtmpPlayerClosed();
            play.playing = false;
        }

        @Implementation
        protected void nativeDestroy(){
            play().destroyed = true;
        }
    }

    @Implements(VideoRenderer.class)
    public static class ShadowVideoRenderer {
        private static long lastHandle;
        public static final List<Long> freed = new ArrayList<>();

        @Implementation
        protected static long nativeCreateVideoRenderer(Surface surface){
            return ++lastHandle;
        }

        @Implementation
        protected static void freeVideoRenderer(long nativeVideoRenderer){
            freed.add(nativeVideoRenderer);
        }
    }

    @Implements(VideoCapturerAndroid.class)
    public static class ShadowVideoCapturerAndroid {
        public static final List<byte[]> frames = new ArrayList<>();

        @Implementation
        protected void nativeOnFrameCaptured(byte[] data, int width, int height, long timeStampNs){
            frames.add(data.clone());
        }
    }

    @Implements(BeautifyEncoder.class)
    public static class ShadowBeautifyEncoder {
        public static final List<byte[]> frames = new ArrayList<>();

        @Implementation
        protected void nativeOnH264Data(byte[] data, int size){
            frames.add(Arrays.copyOf(data, size));
        }
    }
}
