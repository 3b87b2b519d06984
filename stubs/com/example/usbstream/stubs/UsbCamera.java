package com.example.usbstream.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the USB gray-level camera, a device Robolectric lacks. plug() puts a camera (one
 * interface holding a bulk IN endpoint) into Robolectric's UsbManager and unplug() takes it out.
 * As the shadow of UsbDeviceConnection it answers bulk transfers with the gray bytes it was
 * given, frame after frame in a loop, one frame every 40 ms as a camera sends them; a connection
 * that was closed answers -1.
 */
@Implements(UsbDeviceConnection.class)
public class UsbCamera extends ShadowUsbDeviceConnection {
	public static volatile boolean open;
	private static UsbDevice device;
	private static byte[] frames;
	private static int position;

	public static void plug(byte[] grayFrames) {
		frames = grayFrames;
		position = 0;
		UsbEndpoint endpoint = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
		UsbInterface intf = new UsbInterface(0, 0, "gray camera", UsbConstants.USB_CLASS_VIDEO, 0, 0);
		intf.setEndpoints(new Parcelable[] {endpoint});
		UsbConfiguration config = new UsbConfiguration(1, "gray camera", 0x80, 250);
		config.setInterfaces(new Parcelable[] {intf});
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "stand-in", "gray camera", "1.0",
				new UsbConfiguration[] {config}, "1", false, false, false, false, true).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "1";
					}
				});
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
	}

	public static void unplug() {
		shadowOf(usbManager()).removeUsbDevice(device);
	}

	private static UsbManager usbManager() {
		return RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		open = true;
		return super.claimInterface(intf, force);
	}

	@Implementation
	protected void close() {
		open = false;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		try {
			Thread.sleep(40);
		} catch (InterruptedException e) {
			return -1;
		}
		if (!open) {
			return -1;
		}
		synchronized (UsbCamera.class) {
			for (int i = 0; i < length; i++) {
				buffer[offset + i] = frames[position];
				position = (position + 1) % frames.length;
			}
		}
		return length;
	}
}
