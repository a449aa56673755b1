/*
 * Draws three concentric stroked rings and an optional pointer bitmap onto a SurfaceView from a
 * background thread. The view registers itself as its own surface callback. surfaceCreated records
 * the size and center and starts a thread running run. That thread repeatedly locks the canvas,
 * draws through draw, which reaches onDraw, and posts the result. surfaceChanged updates the
 * center that onDraw reads. surfaceDestroyed interrupts and joins the thread before the surface
 * goes away.
 */
package com.obtenor.project.gradienterviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class LevelsView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	private static float maxRadius;
	private static float gapRadius;
	private int viewWidth, viewHeight;
	private float bitmapX, bitmapY;
	private int centerX, centerY;
	private static float stepRadius;
	private static float minRadius;
	private Handler handler;
	private Bitmap pointerBitmap;
	private SurfaceHolder holder;
	private Paint backgroundPaint = new Paint();
	private Paint bitmapPaint = new Paint();
	private Paint outerCirclePaint = new Paint();
	private Paint middleCirclePaint = new Paint();
	private Paint innerCirclePaint = new Paint();
	private Thread drawThread;

	@Override
	public Display getDisplay() {
		return super.getDisplay();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(canvas == null) return;
		super.onDraw(canvas);
		Log.d("Gradient-LevelsView", "OnDraw()");
		canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
		
		// The radii are a quarter, a half and three quarters of centerX in integer arithmetic; a
		// 1080-pixel-wide surface gives centerX 540 and radii 135, 270 and 405.
		canvas.drawCircle(centerX, centerY, 
				centerX * (1) / 4, innerCirclePaint);
		canvas.drawCircle(centerX, centerY, 
				centerX * (2) / 4, middleCirclePaint);
		canvas.drawCircle(centerX, centerY, 
				centerX * (3) / 4, outerCirclePaint);
		try {
			// Without a pointer bitmap only the background and rings appear for this frame.
			if(pointerBitmap != null) canvas.drawBitmap(pointerBitmap, bitmapX, bitmapY, bitmapPaint);
			else {
				Log.d("DISPLAY SHOW", "OnDraw with null bitmap, give up drawing");
				return;
			}
		} catch(NullPointerException ex) {
			Log.d("DISPLAY SHOW", "Catch out onDraw NullPointerException");
		}
	}
	
	/*(non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		if (holder == null) {
			Log.e("Gradient-LevelsView", "Surface is NULL!!");
			return;
		}
		// Draws a fixed 50000 frames, or until surfaceDestroyed stops it, then the thread finishes
		// after posting.
		for(int i = 0; i < 50000 && !Thread.currentThread().isInterrupted(); i++) {
			Canvas canvas = null;
			try {
				// lockCanvas returns null when the surface is not available, which is why the post
				// below checks for null.
				canvas = holder.lockCanvas();
				synchronized(holder) {
					draw(canvas);
				}
			} finally { 
				if (canvas != null && holder != null)
					holder.unlockCanvasAndPost(canvas);
			}
		}
		
		handler.post(new Runnable(){
			@Override
			public void run() {
			}

		});
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		viewWidth = width;
		viewHeight = height;
		// These are recomputed because the size can change after surfaceCreated; the drawing
		// thread picks up the new center on its next frame.
		centerX = viewWidth / 2;
		centerY = viewHeight / 2;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		viewWidth = getWidth();
		viewHeight = getHeight();
		centerX = getWidth() / 2;
		centerY = getHeight() / 2;
		drawThread = new Thread(this);
		drawThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The surface goes once this returns, so the drawing thread ends first.
		drawThread.interrupt();
		try {
			// join blocks the calling thread until run leaves its loop, which happens at the next
			// interrupt check after the current frame.
			drawThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	protected LevelsView(Context context) {
		super(context);
		holder = getHolder();
		holder.addCallback(this);
		handler = new Handler();
		backgroundPaint.setColor(Color.WHITE);
		innerCirclePaint.setColor(Color.GREEN);
		middleCirclePaint.setColor(Color.YELLOW);
		outerCirclePaint.setColor(Color.RED);
		// The stroke style makes these 10-pixel-wide outlines, so the rings never cover one
		// another.
		for (Paint paint : new Paint[] {innerCirclePaint, middleCirclePaint, outerCirclePaint}) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(10f);
		}
	}

}
