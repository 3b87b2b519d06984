/*
 * Shows a USB camera stream full screen and can record it. startVP builds a VpJni and a
 * GrayToColor, fills the shared static ring of buffers and bitmaps they work in, and runs each on
 * its own thread. Every report comes back through uiHandler on the main thread: CONVERT_GRAY2COLOR
 * raises GrayToColor's pending count, and UPDATE_IMAGE copies a converted buffer into its bitmap,
 * then queues DRAW_IMAGE and RECORD_IMAGE for the same index. A USB attach recreates the activity;
 * a detach stops both threads and repaints the default color.
 */
package com.example.usbstream;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.nio.ByteBuffer;

public class MediaUi extends Activity {
	private final static String TAG = "MediaUi";
	/**
	 * Size of the ring shared through the static arrays; buffer indices carried in message arg1
	 * range from 0 to 3.
	 */
	public static final int numBuffers = 4;

	// camera frame size
	private static int frameHeight;
	private static int frameWidth;
	/**
	 * Width times height from VpJni; GrayToColor reads it to cut its slices, so startVP sets it
	 * before creating g2c.
	 */
	public static int frameSize;

	/**
	 * Per instance, so an activity rebuilt by recreate allocates the static arrays again.
	 */
	private boolean memoryAllocated = false;

	/**
	 * One byte per pixel, the input of the native convert.
	 */
	public static final ByteBuffer[] guiBuffer = new ByteBuffer[numBuffers];
	/**
	 * Four bytes per pixel, the size that copyPixelsFromBuffer needs for the ARGB_8888 bitmaps.
	 */
	public static final ByteBuffer[] pixels = new ByteBuffer[numBuffers];
	public static final Bitmap[] showPreview = new Bitmap[numBuffers];

	private VpJni vp;
	private GrayToColor g2c;
	private SurfaceView sv;
	private Canvas vCanvas;
	private SurfaceHolder surfaceHolder;
	private Thread thVP;
	private Thread thGC;

	/**
	 * While true, drawFrameBuffer draws nothing; it is set in onPause and on USB detach and
	 * cleared on resume and in startVP.
	 */
	private boolean pauseLock = false;

	// USB
	private BroadcastReceiver mUsbReceiver;

	// used for grow and shrink
	private Rect afterScale;
	/**
	 * The source rectangle covers the whole bitmap and the destination covers the display, so
	 * every drawn frame is stretched to full screen.
	 */
	private Rect beforeScale;

	// message handler
	public static final int UPDATE_IMAGE = 1001;
	public static final int DRAW_IMAGE = 1002;
	public static final int RECORD_IMAGE = 1003;
	public static final int CONVERT_GRAY2COLOR = 1004;
	public static final int USB_ERR = 1005;
	public static final int BATTERY_LEVEL = 1006;
	public static final int IR_STATE = 1007;

	 private VideoRecorder vr;
	 private boolean startRecord=false;
	 
	 
	 
	@Override
	protected void onResume() {
		//////////////////////////////////////////////////////////////
		// mBroadcastReceiver for USB connect and disconnect event. //
		//////////////////////////////////////////////////////////////
		pauseLock = false;
		// A new receiver is built on each resume and registered once per action; onPause
		// unregisters it.
		mUsbReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
					synchronized (this) {
						// Rebuilds the activity, so onCreate runs again and startVP opens the
						// newly attached device.
						recreate();
					}
				}
				if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					synchronized (this) {
						// Set first, so frames still queued in uiHandler do not paint over the
						// default color drawn below.
						pauseLock = true;
						if (thVP != null) {
							vp.loop = false;
							thVP.interrupt();
						}
						if (thGC != null) {
							g2c.loop = false;
							thGC.interrupt();
						}

						vCanvas = sv.getHolder().lockCanvas(null);
						drawSomething(vCanvas);
						sv.getHolder().unlockCanvasAndPost(vCanvas);
					}
				}
			}
		};
		registerReceiver(mUsbReceiver, new IntentFilter(
				UsbManager.ACTION_USB_DEVICE_ATTACHED));
		registerReceiver(mUsbReceiver, new IntentFilter(
				UsbManager.ACTION_USB_DEVICE_DETACHED));

		super.onResume();
	}

	@Override
	public void onPause() {
		pauseLock = true;
		// Removes both registrations made in onResume.
		unregisterReceiver(mUsbReceiver);
		super.onPause();
	}

	@Override
	public void onDestroy() {

		// ExitGray2Color clears the loop flag and wakes the conversion thread, which stops at its
		// next loop check.
		if (vp != null) {
			vp.close();
			vp = null;
		}

		if (g2c != null) {
			g2c.ExitGray2Color();
			g2c = null;
		}

		 if(vr!=null){
			 // A recording still running is ended here, so its file is complete and a record
			 // message that comes later finds startRecord false.
			 if (startRecord) {
				 startRecord = false;
				 vr.stopRecord();
			 }
			 vr=null;
		 }
		
		super.onDestroy();

	}

	
	/**
     * Callback received when a permissions request has been completed.
     */
	private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 0;
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE: {
            	// Only the first result is checked, because only one permission is requested.
            	if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, start the preview
                    startVP();
                }
            	else {
                    // permission denied
                    return;
                }
                return;
            }
        }
    }  
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// call before setContentView
		super.onCreate(savedInstanceState);

		// setup content view
		setContentView(R.layout.main);

		// set to fullscreen & landscape
		getWindow()
		.setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		////////////////////
		// preview thread //
		////////////////////
		// get surfaceview for video/image preview
		sv = findViewById(R.id.vPreview);

		// get surfaceholder and its callback for default image
		surfaceHolder = sv.getHolder();
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			public void surfaceChanged(SurfaceHolder sh, int f, int w, int h) {
			}

			public void surfaceCreated(SurfaceHolder sh) {
				// draw default preview image
				Canvas canvas = sh.lockCanvas(null);
				drawSomething(canvas);
				sh.unlockCanvasAndPost(canvas);
			}

			public void surfaceDestroyed(SurfaceHolder sh) {
				// called when surfaceview is released
			}
		});

		// record function used
		Button recordButton = findViewById(R.id.recordButton);
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Button thisButton = (Button) v;

            	if (startRecord) {
                    // stop recording
                    if(vr != null) {
                        thisButton.setText("Start Record");
                        startRecord = false;
                        vr.stopRecord();
                    }
                } else {
                    // start recording
                	if (vr != null) {
                		thisButton.setText("Stop Record");
                		startRecord = true;
                		vr.startRecord();
                	}
                }
            }
        });
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // request the write_external_storage permission at runtime on API 23 and above.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            int hasWriteExternalStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                // ASK FOR PERMISSION COLLECTION
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                // Nothing is started yet; startVP then runs only from onRequestPermissionsResult
                // once the permission is granted.
                return;
            }
        }
        startVP();
    }
	
	private void startVP() {
		////////////////////////////////
		// VpJni init & memory allocate
		////////////////////////////////
		if (vp == null && g2c==null) {
			vp = new VpJni(getApplicationContext(), uiHandler);
			
			frameWidth = vp.getFrameWidth();
			frameHeight = vp.getFrameHeight();
			// For 640x480 this is 307200, so each guiBuffer takes 307200 bytes and each pixels
			// buffer takes 1228800.
			frameSize = (frameHeight * frameWidth);

			// memory allocate
			if (!memoryAllocated) {
				for (int idx = 0; idx < numBuffers; idx++) {
					guiBuffer[idx] = ByteBuffer.allocate(frameSize);
					pixels[idx] = ByteBuffer.allocate(frameSize * 4);
	
					if (guiBuffer[idx] == null || pixels[idx] == null) {
						Log.i(TAG, "memory allocation failure");
					}
	
					// Each bitmap has the frame's size, so one pixels buffer fills it exactly.
					showPreview[idx] = Bitmap.createBitmap(vp.getFrameWidth(),
							vp.getFrameHeight(), Bitmap.Config.ARGB_8888);
				}
				
				memoryAllocated = true;
			}
	
			Point ps = new Point();
			getWindowManager().getDefaultDisplay().getSize(ps);
	
			// used for resizing
			beforeScale = new Rect(0, 0, showPreview[0].getWidth(), showPreview[0].getHeight());
			afterScale = new Rect(0, 0, ps.x, ps.y);
	
			// init Gray2Color
			g2c = new GrayToColor(uiHandler);
			// The recorder scales each frame from the camera size to 960x540 and encodes it at
			// 2000000 bits per second.
			vr = new VideoRecorder(vp.getFrameWidth(), vp.getFrameHeight(), 960, 540, 2000000);
		}

		pauseLock = false;

		///////////////
		// VP thread
		///////////////
		thVP = new Thread(vp);
		thVP.setName("usbVideoPreview");
		thVP.setPriority(Thread.MAX_PRIORITY);
		thVP.start();

		//////////////////////////
		// Gray2Color thread
		//////////////////////////
		
		thGC = new Thread(g2c);
		thGC.setName("gray2color");
		thGC.setPriority(Thread.MAX_PRIORITY);
		thGC.start();
		
	}
	
	/**
	 * Runs on the main looper, so drawing, bitmap copies and recorder calls all happen on the UI
	 * thread in the order the messages arrive.
	 */
	Handler uiHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_IMAGE:
				updateImage(msg.arg1);
				break;
			case DRAW_IMAGE:
				drawFrameBuffer(msg.arg1);
				
				break;
			case RECORD_IMAGE:
                // Checked when the message is handled, so frames still queued after a stop are
                // dropped.
                if (startRecord) {
                	vr.recordImage(msg.arg1);
                }
				break;
			case CONVERT_GRAY2COLOR:
				// Conversion requests pass through the UI thread before they raise the pending
				// count in g2c. One that comes after onDestroy finds no g2c and is dropped.
				if (g2c != null) {
					g2c.Gray2Color();
				}
				break;
			case USB_ERR:
				Toast.makeText(getApplicationContext(),"USB init error!",Toast.LENGTH_LONG).show();
				break;
			default:
				Log.i(TAG, "unknown message");
				break;
			}

			super.handleMessage(msg);
		}
	};

	protected void drawSomething(Canvas canvas) {
		canvas.drawColor(Color.rgb(30, 144, 255));
	}

	/**
	 * Both follow-up messages are sent after the copy, so the draw and the record step see the
	 * same updated bitmap, with the draw handled first.
	 */
	private void updateImage(int num) {
		// update color image
		showPreview[num].copyPixelsFromBuffer(pixels[num].asIntBuffer());

		Message msg = uiHandler.obtainMessage(DRAW_IMAGE);
		msg.arg1 = num;
		uiHandler.sendMessage(msg);

		 msg = uiHandler.obtainMessage(RECORD_IMAGE);
		 msg.arg1 = num;
		 uiHandler.sendMessage(msg);
	}

	/**
	 * lockCanvas can return null while the surface is unavailable, and then this frame is skipped.
	 */
	private void drawFrameBuffer(int num) {
		if (!pauseLock) {
			vCanvas = sv.getHolder().lockCanvas(null);
			if (vCanvas != null) {
				// draw
				vCanvas.drawBitmap(showPreview[num], beforeScale, afterScale,
						null);
				sv.getHolder().unlockCanvasAndPost(vCanvas);
			}
		}

	}

}
