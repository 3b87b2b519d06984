package com.example.usbstream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Encodes showPreview frames to H.264 in an MP4 file under DCIM/blazespark. Each frame is drawn,
 * scaled, onto the encoder's input Surface.
 */
public class VideoRecorder {
    // parameters for the encoder
    private static final String TAG = "Video Recorder";
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
    private static final int FRAME_RATE = 24;               // 24fps
    /**
     * At 24 fps, a 10 second interval gives one key frame every 240 frames.
     */
    private static final int IFRAME_INTERVAL = 10;          // seconds.

    private boolean valid = true;
    private int mWidth = -1;
    private int mHeight = -1;
    private int mBitRate = -1;

    public boolean loop = true;
    private int currBuffNum = 0;
    private int currBuffLength = 0;
    private Object token = new Object();

    private File OUTPUT_DIR = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/blazespark");
    private boolean mMuxerStarted;

    private MediaCodec mEncoder;
    private CodecInputSurface mInputSurface;
    private MediaMuxer mMuxer;
    private MediaCodec.BufferInfo mBufferInfo;
    private int mTrackIndex;

    private Rect beforeScale;
    private Rect afterScale;

    public VideoRecorder(int prevWidth, int prevHeight, int width, int height, int bitRate) {
        if (!OUTPUT_DIR.exists()) {
            OUTPUT_DIR.mkdir();
        }
        // If the directory cannot be created, valid stays false and startRecord prepares no
        // encoder. Without an encoder, recordImage and stopRecord do nothing.
        if (!OUTPUT_DIR.isDirectory()) {
            valid = false;
            Log.e(TAG, "Output directory is not valid. No recording will be made.");
        }

        // Source is the full preview frame; destination is the encoder frame size.
        beforeScale = new Rect(0, 0, prevWidth, prevHeight);
        afterScale = new Rect(0, 0, width, height);

        mWidth = width;
        mHeight = height;
        mBitRate = bitRate;
    }

    public void startRecord() {
        if (valid) {
            try {
                prepareEncoder();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }
    
    public void recordImage(int num) {
        if (mEncoder != null) {
            // Pending output is drained before the next frame is drawn, so the encoder does not
            // back up. A drain without end of stream returns as soon as no output is waiting.
            drainEncoder(false);
            // copy image.
            mInputSurface.updateSurface(MediaUi.showPreview[num]);
        }
    }

    public void stopRecord() {
        if (mEncoder != null) {
             // End of stream is signalled and fully drained before release, so the muxer gets the
             // final samples before it stops.
             drainEncoder(true);
             releaseEncoder();
        }
    }

    private void prepareEncoder() throws IOException {
        mBufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);

        // Set some properties.  Failing to specify some of these can cause the MediaCodec configure() call to throw an exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);

        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = new CodecInputSurface(mEncoder.createInputSurface());
        mEncoder.start();

        // The timestamp in the name gives every recording its own file.
        String outputPath = new File(OUTPUT_DIR, "Blaze_Spark_" + System.currentTimeMillis() + ".mp4").toString();
        try {
            mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            throw new RuntimeException("MediaMuxer creation failed", ioe);
        }

        // The track is unknown until the encoder reports its output format, and the muxer starts
        // only then.
        mTrackIndex = -1;
        mMuxerStarted = false;
    }

    private void releaseEncoder() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mMuxer != null) {
            // A muxer that never got the output format was never started, and cannot be stopped.
            if (mMuxerStarted) {
                mMuxer.stop();
            }
            mMuxer.release();
            mMuxer = null;
        }
    }

    private void drainEncoder(boolean endOfStream) {
        final int TIMEOUT_USEC = 10000;

        if (endOfStream) {
            mEncoder.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        while (true) {
            // Waits up to 10 ms for each output buffer.
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet; at end of stream keep spinning to await EOS
                if (!endOfStream) {
                    break;      // out of while
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = mEncoder.getOutputFormat();
                Log.d(TAG, "encoder output format changed: " + newFormat);

                // now that we have the output format, start the muxer
                mTrackIndex = mMuxer.addTrack(newFormat);
                mMuxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                // let's ignore it
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }

                // Config data was already delivered through the output format, so its size is
                // zeroed to keep it from being written as a sample.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // adjust the ByteBuffer values to match BufferInfo.
                    ((Buffer) encodedData).position(mBufferInfo.offset);
                    ((Buffer) encodedData).limit(mBufferInfo.offset + mBufferInfo.size);

                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                }

                // Every dequeued buffer must be returned, or the encoder runs out of output
                // buffers.
                mEncoder.releaseOutputBuffer(encoderStatus, false);

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;      // out of while
                }
            }
        }
    }
    
    private class CodecInputSurface {
        private Surface mSurface;
        public CodecInputSurface(Surface surface) {
            if (surface == null) {
                throw new NullPointerException();
            }
            mSurface = surface;
        }

        private void updateSurface(Bitmap preview) {
            // An encoder's input surface takes hardware drawing; API 23 brought the hardware
            // canvas, and below it only the software one exists.
            Canvas canvas = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? mSurface.lockHardwareCanvas() : mSurface.lockCanvas(null);
            canvas.drawBitmap(preview, beforeScale, afterScale, null);
            mSurface.unlockCanvasAndPost(canvas);
        }

        public void release() {
            mSurface.release();
            mSurface = null;
        }
    }
}
