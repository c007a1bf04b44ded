/*
 * Runs a live wallpaper that plays a looping sequence of drawable frames scaled to fill the
 * screen. The service creates an engine; the engine sizes an ARGB_8888 bitmap from the first frame
 * and passes it as inBitmap so later decodes by name can reuse its memory. While the wallpaper is
 * visible, a main-looper Handler redraws every 10 ms, advancing by a step read from a shared
 * preference. Surface size changes set the scale factors, and visibility changes start or stop the
 * loop; surface and engine teardown remove pending callbacks.
 */
package com.ellezo.waterfallf3d;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

public class WallpaperServiceWonder extends WallpaperService {
	private WallpaperEngine wallpaperEngine;
	/**
	 * Created with the no-argument constructor, so posted callbacks run on the looper of the
	 * thread that constructs the service.
	 */
	private final Handler runHandler = new Handler();

	@Override
	  public void onCreate() {
	    super.onCreate();
	  }


	@Override
	public Engine onCreateEngine() {
		// Each call replaces the stored engine, so only the most recently created one is kept
		// here.
		wallpaperEngine = new WallpaperEngine();
		return wallpaperEngine;
	}

	@Override
	public void onDestroy() {
		wallpaperEngine = null;
		super.onDestroy();
	}

	private class WallpaperEngine extends Engine implements
			GestureDetector.OnGestureListener,
			SharedPreferences.OnSharedPreferenceChangeListener {
		private GestureDetector detector;
		private Paint paint;
		public boolean mVisible;
		private final static int ALPHA_STEP = 34;
		private Random rand;
		private SharedPreferences pref;
		/**
		 * Number of frame indices draw advances per tick, set by setFPS to 1 or 2.
		 */
		private int frameStep = 1;

		private final Runnable wdRunnable = new Runnable() {
			@Override
			public void run() {
				dAnimation();
			}
		};

		private Bitmap wonderBitmap;
		private int currentFrameIndex = 0;
		int temp1 = 0;
		private float mScaleX;
		private float mScaleY;
		private Bitmap icon;
		private BitmapFactory.Options mBitmapOptions;
		
		
		public WallpaperEngine() {
			super();
			// Sizing happens in the constructor, before onCreate, so icon already has dimensions
			// when onSurfaceChanged divides by them.
			initializationBitmap(getResources(), R.drawable.ellezo1);
		}

		@SuppressLint("NewApi")
		private void initializationBitmap(Resources res, final int resId) {
			mBitmapOptions = new BitmapFactory.Options();
			// A bounds-only decode returns no pixels but fills outWidth and outHeight, which size
			// the target bitmap below.
			mBitmapOptions.inJustDecodeBounds = true;
			mBitmapOptions.inMutable = true;
			BitmapFactory.decodeResource(res, resId, mBitmapOptions);
			wonderBitmap = Bitmap.createBitmap(mBitmapOptions.outWidth,
					mBitmapOptions.outHeight, Bitmap.Config.ARGB_8888);
			// icon keeps the first allocated bitmap, whose size is the base for the screen scale
			// factors.
			icon = wonderBitmap;
			mBitmapOptions.inJustDecodeBounds = false;
			// Later decodes with these options reuse wonderBitmap's memory, which works when each
			// frame fits that allocation.
			mBitmapOptions.inBitmap = wonderBitmap;
			mBitmapOptions.inSampleSize = 1;
		}

		public void loadBitmap(int frameIndex) {
			currentFrameIndex = frameIndex;
			// The frame is looked up by name, so drawables ellezo1 up to ellezo144 must
			// exist.
			wonderBitmap = BitmapFactory.decodeResource(
					getResources(),
					getResources().getIdentifier(
							"ellezo" + currentFrameIndex, "drawable",
							getPackageName()), mBitmapOptions);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			System.out.println("Engine: onCreate");
			
			paint = new Paint();
			paint.setAntiAlias(true);
			detector = new GestureDetector(this);
			rand = new Random();
			pref = PreferenceManager
					.getDefaultSharedPreferences(WallpaperServiceWonder.this);
			pref.registerOnSharedPreferenceChangeListener(this);
			// With no stored value the default "1" gives frameStep 1.
			setFPS(pref.getString("wondergirlsfps", "1"));
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			System.out.println("Engine: onDestroy");
			PreferenceManager
					.getDefaultSharedPreferences(WallpaperServiceWonder.this)
					.unregisterOnSharedPreferenceChangeListener(this);
			runHandler.removeCallbacks(wdRunnable);
		}
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			super.onSurfaceChanged(holder, format, width, height);
			   // Re-Scaling the wallpaper to fit according to the device's screen dimensions.
			mScaleX = (float) width / icon.getWidth();
	        mScaleY = (float) height / icon.getHeight();
		}
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) 
		{
			super.onSurfaceCreated(holder);
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) 
		{
			super.onSurfaceDestroyed(holder);
			System.out.println("Engine: onSurfaceDestroyed");
			mVisible = false;
			runHandler.removeCallbacks(wdRunnable);
		}
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
                    xPixelOffset, yPixelOffset);
        }
		@Override
		public void onVisibilityChanged(boolean visible) {
			// dAnimation reads this flag to decide whether to schedule the next tick.
			mVisible = visible;
			if (visible) {
				dAnimation();
			} else {
				runHandler.removeCallbacks(wdRunnable);
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			detector.onTouchEvent(event);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			
			// Returning true from onDown lets the detector keep tracking the gesture; the other
			// callbacks return false, so gestures trigger nothing.
			return true;

		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			
			return false;
		}

		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			if (key.equals("wondergirlsfps")) {
				// If the key is removed, the default "0" still yields frameStep 1.
				setFPS(sharedPreferences.getString(key, "0"));
			}
		}

		private void setFPS(String setfps) {
			// "0" and "1" both mean one frame per tick. Any other value leaves frameStep unchanged.
			if (setfps.equals("0")) {
				frameStep = 1;
			} else if (setfps.equals("1")) {
				frameStep = 1;
			} else if (setfps.equals("2")) {
				// A step of 2 draws every other frame.
				frameStep = 2;
			}
		}
		
		private int currentAlpha1 = 255, currentAlpha2=255, currentAlpha3 =0;

		
		void dAnimation() {
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				// lockCanvas can return null when the surface is not ready; then nothing is drawn
				// and no tick is queued, so the loop waits for the next visibility change.
				c = holder.lockCanvas();
				if (c != null) {
					draw(c);

					// Removing before posting keeps at most one pending tick when
					// onVisibilityChanged calls in while one is already queued.
					runHandler.removeCallbacks(wdRunnable);
					if (mVisible) {
						runHandler.postDelayed(wdRunnable, 10);
					}
					
				}
			} finally {
				// Unlocking in finally still posts the canvas if draw throws.
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
		}
		int nextFrameIndex = 2;
		int k = 1;
		// Steps through the frame resources, wrapping back to the first one and dimming frames near the loop ends.
		private void draw(Canvas c) {
			// With step 2, indices run 2, 4, …, 144, then 146 resets to 1; after that they run 1,
			// 3, …, 143, and 145 resets to 1 again.
			if (nextFrameIndex >= 145){
				nextFrameIndex = 1;
			}
			// Frames 6 through 139 are drawn opaque; frames 1–5 and 140–144 are drawn at alpha
			// 120.
			if(nextFrameIndex < 140 && nextFrameIndex >5){
				currentAlpha1 =255;
			}
			else{
				currentAlpha1 =120;
			}
			Matrix matrix = new Matrix();
			
			c.scale(mScaleX, mScaleY);
			loadBitmap(nextFrameIndex);
			// The index advances after loading, so this tick draws the frame before the step.
			nextFrameIndex += frameStep;

			paint1.setAlpha(currentAlpha1);
			c.drawBitmap(wonderBitmap, matrix, paint1);

			currentAlpha2 =255;
			currentAlpha3 =0;
			k = 1;
		}
		private Paint paint1 = new Paint();
		private Paint paint2 = new Paint();
		private Paint paint3 = new Paint();
	}

	
}
