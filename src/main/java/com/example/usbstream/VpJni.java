package com.example.usbstream;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.nio.ByteBuffer;

/**
 * Camera reader for the frame ring. It opens the attached device with a bulk IN endpoint, reads
 * one whole gray frame at a time into guiBuffer in ring order 0,1,2,3,0 and asks the UI handler
 * for CONVERT_GRAY2COLOR after each one.
 */
public class VpJni implements Runnable {
	public boolean loop = true;
	private int frameWidth = 640;
	private int frameHeight = 480;
	private Handler uiMsg;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint endpoint;

	public VpJni(Context context, Handler msg) {
		uiMsg = msg;
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		for (UsbDevice device : manager.getDeviceList().values()) {
			for (int idx = 0; idx < device.getInterfaceCount() && endpoint == null; idx++) {
				UsbInterface intf = device.getInterface(idx);
				for (int ep = 0; ep < intf.getEndpointCount(); ep++) {
					UsbEndpoint candidate = intf.getEndpoint(ep);
					if (candidate.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
							&& candidate.getDirection() == UsbConstants.USB_DIR_IN) {
						endpoint = candidate;
						usbInterface = intf;
						connection = manager.openDevice(device);
						break;
					}
				}
			}
		}
		// No camera, or one that cannot be opened: report it and leave nothing to read.
		if (connection == null || !connection.claimInterface(usbInterface, true)) {
			loop = false;
			uiMsg.sendEmptyMessage(MediaUi.USB_ERR);
		}
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public void close() {
		loop = false;
		if (connection != null) {
			connection.releaseInterface(usbInterface);
			connection.close();
		}
	}

	public void run() {
		int currBuffNum = 0;
		while (loop) {
			ByteBuffer frame = MediaUi.guiBuffer[currBuffNum];
			if (connection.bulkTransfer(endpoint, frame.array(), frame.arrayOffset(), frameWidth * frameHeight, 1000) < 0) {
				// A transfer that fails after close() is the normal end, not an error.
				if (loop) {
					uiMsg.sendEmptyMessage(MediaUi.USB_ERR);
				}
				loop = false;
				break;
			}
			uiMsg.sendEmptyMessage(MediaUi.CONVERT_GRAY2COLOR);
			currBuffNum = (currBuffNum + 1) % MediaUi.numBuffers;
		}
	}
}
