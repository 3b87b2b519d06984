/*
 * Runs the conversion of frames held in MediaUi's shared ring of buffers on its own thread.
 * Gray2Color counts a pending frame and wakes run. Run then passes buffer currBuffNum through the
 * native convert in five fixed slices, posts UPDATE_IMAGE with that index to the UI handler and
 * moves to the next buffer. MediaUi.frameSize must be set before construction, because each
 * slice's bounds are fixed in the constructor.
 */
package com.example.usbstream;

import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;

public class GrayToColor implements Runnable {
	private final String TAG = "GrayToColor";
	public boolean loop = true;	
	/**
	 * Ring index of the buffer converted next; only run advances it, and every slice reads it
	 * during Convert.
	 */
	private int currBuffNum = 0;
	/**
	 * Frames requested but not yet converted, guarded by token and kept between 0 and
	 * MediaUi.numBuffers.
	 */
	private int currBuffLength = 0;
	private int numOfThreads = 5;
	private GrayToColorSub [] convertThread;
	private Object token;
	private Handler uiMsg;
	
	public native void convert(ByteBuffer gray, int grayOffset, ByteBuffer pixels, int pixelsOffset,int size,int offset);
	
	static {
		System.loadLibrary("usb-jni");
	}
	
	public GrayToColor(Handler msg) {
		token = new Object();
		uiMsg = msg;
		convertThread= new GrayToColorSub[numOfThreads];
		for (int idx =0; idx<numOfThreads; idx++){
			convertThread[idx]=new GrayToColorSub(idx);
			convertThread[idx].setPriority(Thread.MAX_PRIORITY-1);
		}
	}
	
	/**
	 * Calls each slice's run for buffer currBuffNum and then joins every sub, so it returns only
	 * after all five slice calls have returned.
	 */
	public void Convert() {
		for (int idx=0;idx<numOfThreads;idx++){
			convertThread[idx].run();
		}
		
		
		for (int idx=0; idx<numOfThreads; idx++){
			try{convertThread[idx].join();}
			catch(Exception e){}
		}

	}

	public void ExitGray2Color() {
		loop = false;
		synchronized(token) { token.notify(); }
	}


	public void Gray2Color() {
		synchronized(token) {
			// At numBuffers pending frames a further request is dropped without a wake-up, so the
			// count never exceeds the ring size.
			if (currBuffLength<MediaUi.numBuffers) {
				currBuffLength++;	
				token.notify();
			}
		}
	}

	public void run() {
		Message msg;
		while (loop) {
			synchronized(token) { 
				if (currBuffLength==0) {
					// Woken by a frame, by ExitGray2Color or by an interrupt: the loop checks again.
					try{token.wait();}
					catch(InterruptedException e){};
					continue;
				}
			}
			
			Convert();

			msg = uiMsg.obtainMessage(MediaUi.UPDATE_IMAGE);
			msg.arg1 = currBuffNum;
			uiMsg.sendMessage(msg);
			
			// With numBuffers 4, buffer 3 is followed by buffer 0.
			currBuffNum = (currBuffNum+1)%MediaUi.numBuffers;
			// Lowered only after the post, so a request that arrives during conversion lets the
			// next pass run without waiting.
			synchronized(token) { currBuffLength--; }
		}
	}
	private class GrayToColorSub extends Thread{
		private int frag;
		private int start;
		private int size;
		public GrayToColorSub(int frag){
			this.frag=frag;
			// frameSize must already be set, because each slice is fixed here. For 640x480 =
			// 307200 pixels, the size is 61440 and slice 2 starts at 122880.
			this.start= this.frag*(MediaUi.frameSize/numOfThreads);
			this.size= (MediaUi.frameSize/numOfThreads);
		}
		@Override
		public void run(){
			// The start and size values count pixels of the one-byte-per-pixel gray buffer, while
			// pixels[currBuffNum] holds four bytes per pixel.
			convert(MediaUi.guiBuffer[currBuffNum], MediaUi.guiBuffer[currBuffNum].arrayOffset(), MediaUi.pixels[currBuffNum], MediaUi.pixels[currBuffNum].arrayOffset(),size,start);
			
		}
	
	}

}
