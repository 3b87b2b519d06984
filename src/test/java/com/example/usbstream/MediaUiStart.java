package com.example.usbstream;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.example.usbstream.stubs.Screen;
import com.example.usbstream.stubs.UsbCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start, not a test: does the host's part for MediaUi and no more. It plugs the camera
 * stand-in in with the 640x480 gray frames of the file that -Dframes names, starts MediaUi,
 * answers the storage request with "allow" as the user would, lets the preview run for three
 * seconds and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaUiStart {
	@Test
	public void start() throws Exception {
		UsbCamera.plug(Files.readAllBytes(Paths.get(System.getProperty("frames"))));
		ActivityController<MediaUi> controller = Robolectric.buildActivity(MediaUi.class).setup();
		MediaUi ui = controller.get();
		shadowOf(ui.getApplication()).grantPermissions(MediaUiTest.STORAGE);
		ui.onRequestPermissionsResult(0, MediaUiTest.STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
		MediaUiTest.run(3000);
		Screen.Holder screen = MediaUiTest.screen(ui);
		System.out.println("frames drawn: " + screen.posted + "\nthe screen shows: " + MediaUiTest.shown(ui)
				+ "\ncentre pixel of slot 0 (RRGGBBAA as the host reads the bitmap): " + Integer.toHexString(MediaUi.showPreview[0].getPixel(320, 240)));
		controller.pause().stop().destroy();
	}
}
