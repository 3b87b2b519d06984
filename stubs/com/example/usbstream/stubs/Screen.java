package com.example.usbstream.stubs;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the screen behind a SurfaceView, which Robolectric lacks. Its holder has a surface
 * at once: a callback that is added is told surfaceCreated, and lockCanvas hands out a Canvas over
 * a new screen-sized Bitmap each time. The last canvas posted is what the screen shows; posted
 * counts them.
 */
@Implements(SurfaceView.class)
public class Screen extends ShadowSurfaceView {
	private final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public static class Holder extends FakeSurfaceHolder {
		public volatile Canvas shown;
		public int posted;

		@Override
		public void addCallback(SurfaceHolder.Callback callback) {
			super.addCallback(callback);
			callback.surfaceCreated(this);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return new Canvas(Bitmap.createBitmap(Resources.getSystem().getDisplayMetrics().widthPixels,
					Resources.getSystem().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			shown = canvas;
			posted++;
		}
	}
}
