/*
 * Drives MediaUi under Robolectric, with the stubs package replacing the USB camera, SurfaceView
 * screen and encoder, and checks the storage prompt, live preview, USB attach and detach, teardown
 * and recording. start() builds the activity, optionally granting storage first, and run() lets
 * the camera and conversion threads work while it keeps idling the main looper so that their
 * messages are handled. screen() and shown() read what the preview holder last posted, which the
 * tests match against the PLAIN and FRAME drawing descriptions.
 */
package com.example.usbstream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.Button;

import com.example.usbstream.stubs.Screen;
import com.example.usbstream.stubs.UsbCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaUiTest {
	/**
	 * Robolectric's canvas description of a full fill with this colour, which is what the screen
	 * holds while no frame is drawn.
	 */
	static final String PLAIN = "draw color " + Color.rgb(30, 144, 255);
	// a 640x480 frame drawn scaled onto the 320x470 screen
	static final String FRAME = "Bitmap (640 x 480) at (0,0) with height=470 and width=320 taken from Rect(0, 0 - 640, 480)";
	// the same frame drawn scaled onto the 960x540 surface of the encoder
	static final String SAMPLE = "Bitmap (640 x 480) at (0,0) with height=540 and width=960 taken from Rect(0, 0 - 640, 480)";
	static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private ActivityController<MediaUi> controller;

	/**
	 * Folder the recording tests expect MediaUi to write into.
	 */
	static File recordings() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "blazespark");
	}

	/** Four frames of different gray, so that frame f can only be in slot f. */
	static byte[] frames() {
		byte[] frames = new byte[4 * 640 * 480];
		for (int i = 0; i < frames.length; i++) {
			// Each frame adds 60 per frame index, so the same offset differs between frames, e.g.
			// index 0 of frame 0 is 0 while index 0 of frame 1 is (byte)(60 + 307200 % 251) =
			// (byte)287 = 31.
			frames[i] = (byte) (i / (640 * 480) * 60 + i % 251);
		}
		return frames;
	}

	/**
	 * Messages posted from background threads only run when the main looper is idled, so this
	 * sleeps 20 ms and idles in turn until millis have passed, e.g. about 15 rounds for run(300).
	 */
	static void run(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Screen.Holder screen(Activity ui) {
		// The cast holds because the Screen shadow returns its own Holder.
		return (Screen.Holder) ((SurfaceView) ui.findViewById(R.id.vPreview)).getHolder();
	}

	static String shown(Activity ui) {
		return shadowOf(screen(ui).shown).getDescription();
	}

	/** The camera and conversion threads of ui end within a second each. */
	static void assertThreadsEnded(MediaUi ui) throws InterruptedException {
		for (String thread : new String[] {"thVP", "thGC"}) {
			// The threads are private fields, read by reflection; join waits at most a second
			// before the check.
			Thread th = ReflectionHelpers.getField(ui, thread);
			th.join(1000);
			assertFalse(thread, th.isAlive());
		}
	}

	/**
	 * Granting before setup means the activity already holds storage when it is created, so the
	 * prompt is skipped.
	 */
	MediaUi start(boolean allowed) {
		if (allowed) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		}
		controller = Robolectric.buildActivity(MediaUi.class).setup();
		return controller.get();
	}

	@After
	public void leave() {
		// Tests that destroy the activity themselves set controller to null so it is not torn down
		// twice.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void startShowsThePlainColourAndAsksForStorage() throws Exception {
		UsbCamera.plug(frames());
		MediaUi ui = start(false);
		run(300);
		assertTrue(shown(ui).contains(PLAIN));
		assertFalse(shown(ui).contains(FRAME));
		assertEquals("Start Record", ((Button) ui.findViewById(R.id.recordButton)).getText().toString());
		assertArrayEquals(STORAGE, shadowOf(ui).getLastRequestedPermission().requestedPermissions);
		// Without storage the camera is never claimed.
		assertFalse(UsbCamera.open);
	}

	@Test
	public void storageAnswerStartsThePreviewOnlyWhenAllowed() throws Exception {
		UsbCamera.plug(frames());
		MediaUi ui = start(false);
		// Neither a denial nor an empty result may start the preview; only a real grant followed
		// by a granted result does.
		ui.onRequestPermissionsResult(0, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
		ui.onRequestPermissionsResult(0, STORAGE, new int[0]);
		run(300);
		assertFalse(UsbCamera.open);
		assertFalse(shown(ui).contains(FRAME));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		ui.onRequestPermissionsResult(0, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
		run(300);
		assertTrue(shown(ui).contains(FRAME));
	}

	@Test
	public void livePreviewConvertsEverySlotInRingOrderAndDrawsIt() throws Exception {
		byte[] frames = frames();
		UsbCamera.plug(frames);
		MediaUi ui = start(true);
		// At one camera frame per 40 ms, 800 ms fills all four slots, and since the camera cycles
		// four frames in ring order slot s holds frame s.
		run(800);
		for (int slot = 0; slot < MediaUi.numBuffers; slot++) {
			byte[] pixels = MediaUi.pixels[slot].array();
			for (int i = 0; i < 640 * 480; i++) {
				byte gray = frames[slot * 640 * 480 + i];
				// Every gray byte g must become g, g, g with alpha 0xFF, which is -1 as a signed
				// byte.
				assertArrayEquals("slot " + slot + " pixel " + i, new byte[] {gray, gray, gray, -1},
						new byte[] {pixels[4 * i], pixels[4 * i + 1], pixels[4 * i + 2], pixels[4 * i + 3]});
			}
		}
		assertTrue(shown(ui).contains(FRAME));
	}

	@Test
	public void attachedCameraRebuildsTheActivityAndPreviews() throws Exception {
		// No camera is plugged yet; the attach broadcast must yield a new activity instance that
		// then previews.
		MediaUi first = start(true);
		UsbCamera.plug(frames());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		run(500);
		assertNotSame(first, controller.get());
		assertTrue(shown(controller.get()).contains(FRAME));
	}

	@Test
	public void detachedCameraStopsReadingAndShowsThePlainColour() throws Exception {
		UsbCamera.plug(frames());
		MediaUi ui = start(true);
		run(300);
		// The device is removed before the broadcast so it is already gone when the activity
		// reacts.
		UsbCamera.unplug();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		run(300);
		assertThreadsEnded(ui);
		assertTrue(shown(ui).contains(PLAIN));
		assertFalse(shown(ui).contains(FRAME));
	}

	@Test
	public void noCameraShowsTheUsbError() throws Exception {
		// With nothing plugged no bulk IN endpoint is found and the camera reader reports USB_ERR.
		start(true);
		run(100);
		assertEquals("USB init error!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingUnregistersTheReceiverAndClosesTheCamera() throws Exception {
		UsbCamera.plug(frames());
		MediaUi ui = start(true);
		run(200);
		assertTrue(UsbCamera.open);
		controller.pause();
		for (String action : new String[] {UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.ACTION_USB_DEVICE_DETACHED}) {
			// Pausing alone must already remove both USB receivers.
			assertTrue(action, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action)).isEmpty());
		}
		controller.stop().destroy();
		controller = null;
		// a frame that the camera sent just before the end reaches the destroyed activity
		ui.uiHandler.sendEmptyMessage(MediaUi.CONVERT_GRAY2COLOR);
		run(50);
		// The late message must neither reopen the camera nor keep the threads alive.
		assertFalse(UsbCamera.open);
		assertThreadsEnded(ui);
	}

	@Test
	public void recordButtonRecordsEveryShownFrameToOneFile() throws Exception {
		UsbCamera.plug(frames());
		MediaUi ui = start(true);
		run(200);
		Button record = ui.findViewById(R.id.recordButton);
		record.performClick();
		assertEquals("Stop Record", record.getText().toString());
		// Frames posted to the screen between the two clicks are counted, and the file must hold
		// one encoder sample per such frame, each the description of the frame scaled to the
		// encoder surface.
		int first = screen(ui).posted;
		run(500);
		int frames = screen(ui).posted - first;
		record.performClick();
		assertEquals("Start Record", record.getText().toString());

		File[] files = recordings().listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("Blaze_Spark_\\d+\\.mp4"));
		assertTrue(frames > 0);
		assertEquals(SAMPLE.repeat(frames), new String(Files.readAllBytes(files[0].toPath())));
	}

	@Test
	public void recordingWithoutAnOutputFolderRecordsNothing() throws Exception {
		// a file stands where the folder should be made
		recordings().createNewFile();
		UsbCamera.plug(frames());
		MediaUi ui = start(true);
		run(200);
		Button record = ui.findViewById(R.id.recordButton);
		record.performClick();
		int first = screen(ui).posted;
		run(300);
		record.performClick();
		// The preview keeps drawing although recording cannot start, and the file in the folder's
		// place stays empty.
		assertTrue(screen(ui).posted > first);
		assertEquals(0, recordings().length());
	}

	@Test
	public void leavingWhileRecordingEndsTheRecording() throws Exception {
		UsbCamera.plug(frames());
		MediaUi ui = start(true);
		run(200);
		ui.findViewById(R.id.recordButton).performClick();
		run(200);
		// The recorder is fetched before teardown so that its muxer can still be inspected
		// afterwards.
		VideoRecorder vr = ReflectionHelpers.getField(ui, "vr");
		controller.pause().stop().destroy();
		controller = null;
		// a frame converted just before the end reaches the destroyed activity
		ui.uiHandler.obtainMessage(MediaUi.RECORD_IMAGE, 0, 0).sendToTarget();
		run(50);
		// A null muxer shows the recording was ended despite the late RECORD_IMAGE.
		assertNull(ReflectionHelpers.getField(vr, "mMuxer"));
	}

	@Test
	public void recordButtonBeforeThePreviewChangesNothing() throws Exception {
		// Without storage the preview never starts, so the button must neither change its label
		// nor create the folder.
		MediaUi ui = start(false);
		Button record = ui.findViewById(R.id.recordButton);
		record.performClick();
		assertEquals("Start Record", record.getText().toString());
		assertFalse(recordings().exists());
	}
}
