package com.example.usbstream.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

/**
 * Stand-in for the device's H.264 encoder, which Robolectric lacks: Robolectric's pass-through
 * codec with the input Surface and the end of stream that it leaves native. Each frame posted to
 * the input Surface is queued as one sample holding what its canvas recorded of the drawing;
 * signalEndOfInputStream queues an empty buffer flagged end of stream.
 */
@Implements(MediaCodec.class)
public class Encoder extends ShadowMediaCodec {
	@RealObject
	private MediaCodec codec;

	@Implementation
	protected Surface createInputSurface() {
		return new Surface() {
			@Override
			public Canvas lockHardwareCanvas() {
				return new Canvas();
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				queue(shadowOf(canvas).getDescription().getBytes(), 0);
			}
		};
	}

	@Implementation
	protected void signalEndOfInputStream() {
		queue(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
	}

	private void queue(byte[] sample, int flags) {
		int index = codec.dequeueInputBuffer(-1);
		ByteBuffer input = codec.getInputBuffer(index);
		input.put(sample, 0, Math.min(sample.length, input.remaining()));
		codec.queueInputBuffer(index, 0, input.position(), System.nanoTime() / 1000, flags);
	}
}
