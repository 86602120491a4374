/*
 * Wraps a hardware H.264 encoder that takes frames from a Surface and hands each encoded frame to
 * a callback as a byte array. The constructor configures and starts the codec. A renderer then
 * draws into getInputSurface and calls drainEncoder to pull finished output, passing true once at
 * the end to flush. Codec config data found in the output is held back and prepended to every key
 * frame, so each key frame handed out can be decoded alone. One reusable frame buffer serves every
 * callback, so the next drained frame overwrites its contents.
 */
package org.melrilin.beautify.encoder.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(18)
public class VideoEncoderCore {
    private static final String TAG = "VideoEncoderCore";
    private static final boolean VERBOSE = false;

    // parameters for the encoder
    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video Coding
    private static final int FRAME_RATE = 30;               // 30fps
    private static final int IFRAME_INTERVAL = 5;           // 5 seconds between I-frames

    // encoder state
    private MediaCodec mEncoder;
    private Surface mInputSurface;

    private MediaCodec.BufferInfo mBufferInfo;
    private TextureMovieEncoder.H264EncoderCallback mH264Callback;
    /**
     * Codec config bytes (SPS/PPS for H.264) copied out of the output stream and read again for
     * every key frame.
     */
    private ByteBuffer mConfigData = null;
    /**
     * Heap buffer of bitRate bytes whose backing array is what the callback receives.
     */
    private ByteBuffer mFrameBuffer = null;

    public VideoEncoderCore(int width, int height, int bitRate, TextureMovieEncoder.H264EncoderCallback h264Callback) throws IOException {

        mH264Callback = h264Callback;
        mBufferInfo = new MediaCodec.BufferInfo();
        mFrameBuffer = ByteBuffer.allocate(bitRate);

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        if (VERBOSE) Log.d(TAG, "format: " + format);

        // Create a MediaCodec encoder, and configure it with our format.  Get a Surface
        // we can use for input.
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // createInputSurface is valid only between configure and start, so these three calls must
        // stay in this order.
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();
    }

    public Surface getInputSurface() {
        return mInputSurface;
    }

    public void release() {
        if (VERBOSE) Log.d(TAG, "releasing encoder objects");

        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
    }

    public void drainEncoder(boolean endOfStream) {
        // Each dequeue waits up to 10 ms. When endOfStream is false, one empty wait ends the
        // drain, so the call returns soon after the encoder has caught up.
        final int TIMEOUT_USEC = 10000;
        if (VERBOSE) Log.d(TAG, "drainEncoder(" + endOfStream + ")");

        if (endOfStream) {
            if (VERBOSE) Log.d(TAG, "sending EOS to encoder");
            mEncoder.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        while (true) {
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                } else {
                    if (VERBOSE) Log.d(TAG, "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                MediaFormat newFormat = mEncoder.getOutputFormat();

                Log.d(TAG, "encoder output format changed: " + newFormat);
            } else if (encoderStatus < 0) {
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
                // let's ignore it
            } else {
                // A non-negative status is the index of an output buffer whose data mBufferInfo
                // describes, and that buffer must be released back to the codec below.
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Log.d(TAG, "Config frame generated. Offset: " + mBufferInfo.offset +
                            ". Size: " + mBufferInfo.size);
                    // Sized exactly to the config payload, so capacity() later equals its length.
                    mConfigData = ByteBuffer.allocateDirect(mBufferInfo.size);
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    mConfigData.put(encodedData);
                    // config data is kept and prepended to key frames, not sent on its own
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size != 0) {

                    if (VERBOSE) {
                        Log.d(TAG, "sent " + mBufferInfo.size + " bytes to callback, ts=" +
                                mBufferInfo.presentationTimeUs);
                    }
                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    boolean bIsKeyFrame = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                    int fsize = 0;
                    if(bIsKeyFrame)
                    {
                        // The length handed out is config plus frame. For example, 30 config bytes
                        // and a 5000-byte key frame give fsize 5030, and the array holds the
                        // config bytes first, then the frame.
                        fsize = mConfigData.capacity()+mBufferInfo.size;

                        // Reset the config and frame buffer positions so that we can copy them into frameBuffer.
                        mConfigData.rewind();
                        mFrameBuffer.rewind();
                        mFrameBuffer.put(mConfigData);
                        mFrameBuffer.put(encodedData);

                        // Reset the position so that the H264 callback is handed the correct values.
                        mFrameBuffer.position(0);

                        mH264Callback.OnH264Data(mFrameBuffer.array(), fsize);
                    }
                    else {
                        // Delta frames are copied alone from index 0 of the same array,
                        // overwriting the previous frame.
                        fsize = mBufferInfo.size;

                        mFrameBuffer.rewind();
                        mFrameBuffer.put(encodedData);

                        // Reset position
                        mFrameBuffer.position(0);
                        mH264Callback.OnH264Data(mFrameBuffer.array(), fsize);
                    }
                }

                // Returned only after the copy, because the codec may reuse this buffer's memory
                // once it is released.
                mEncoder.releaseOutputBuffer(encoderStatus, false);

                // The end-of-stream flag ends the loop in both modes. When endOfStream is true,
                // this is the only exit apart from the null-buffer exception.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w(TAG, "reached end of stream unexpectedly");
                    } else {
                        if (VERBOSE) Log.d(TAG, "end of stream reached");
                    }
                    break;      // out of while
                }

            }
        }
    }
}
