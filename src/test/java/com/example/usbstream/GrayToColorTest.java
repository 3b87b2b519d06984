/*
 * Checks that GrayToColor keeps at most numBuffers conversion requests pending and serves them in
 * ring order, by recording msg.arg1 of each message it sends to a main-looper Handler; requests
 * queued before its thread starts must come out as slots 0 to 3, and a later request must wrap
 * back to slot 0.
 */
package com.example.usbstream;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GrayToColorTest {
	@Test
	public void pendingFramesAreCappedAndConvertedInRingOrder() throws Exception {
		// The buffers are static on MediaUi, so they are sized here before any conversion; each
		// pixels slot holds four bytes per gray byte.
		MediaUi.frameSize = 640 * 480;
		for (int slot = 0; slot < MediaUi.numBuffers; slot++) {
			MediaUi.guiBuffer[slot] = ByteBuffer.allocate(MediaUi.frameSize);
			MediaUi.pixels[slot] = ByteBuffer.allocate(MediaUi.frameSize * 4);
		}
		final List<Integer> slots = new ArrayList<>();
		GrayToColor g2c = new GrayToColor(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				slots.add(msg.arg1);
			}
		});
		// five requests while every slot is pending: the fifth is dropped
		for (int i = 0; i < 5; i++) {
			g2c.Gray2Color();
		}
		Thread thread = new Thread(g2c);
		thread.start();
		// Idling the main looper is what delivers the handler's messages.
		MediaUiTest.run(300);
		assertEquals(Arrays.asList(0, 1, 2, 3), slots);

		g2c.Gray2Color();
		MediaUiTest.run(200);
		assertEquals(Arrays.asList(0, 1, 2, 3, 0), slots);
		g2c.ExitGray2Color();
		thread.interrupt();
	}
}
