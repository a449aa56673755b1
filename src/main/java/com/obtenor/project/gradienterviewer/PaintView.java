/*
 * Draws a tilt gauge as a plain View: three filled concentric rings, white guide lines, the
 * absolute X and Y readings, two navigation arrows, and a position marker placed from the raw
 * values in GradientSettings. The constructor loads and scales the bitmaps, allocates an
 * off-screen buffer the size of the real screen, and fixes the gauge center at half the display
 * width and two thirds of its height. Each onDraw paints the buffer, then the navigation, rings,
 * labels and cursor in that order. drawCursor ends with postInvalidate, so the view keeps
 * redrawing and re-reading the settings. During drawing, the cursor's distance from the center
 * decides whether a warning or a damage sound starts.
 */
package com.obtenor.project.gradienterviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class PaintView extends View implements Runnable {
	final String logTag = "Gradient-PaintView";
	private Context context;
	private Paint fillPaint = new Paint();
	private Paint greenPaint = new Paint();
	private Paint yellowPaint = new Paint();
	private Paint redPaint = new Paint();
	private Paint whitePaint = new Paint();
	private Paint guidePaint = new Paint();
	private Paint textPaint = new Paint();
	private Paint labelPaint = new Paint();
	@SuppressWarnings("unused")
	private Paint overlayPaint = new Paint();
	@SuppressWarnings("unused")
	private Paint shadowPaint = new Paint();
	private Bitmap crossfireBitmap;
	private Bitmap wallBitmap;
	private Bitmap silverplateBitmap;
	private Canvas backCanvas;
	private Bitmap backBuffer;
	private Paint bitmapPaint;
	private float offsetX;
	private float offsetY;
	private int screenWidth;
	private int screenHeight;
	private boolean isRunning;
	private boolean isPaused;
	private float centerX;
	private float centerY;
	private static float ringOffsetX;
	private static float ringOffsetY;
	
	private Handler handler = new Handler();
	Bitmap positionBitmap;
	Bitmap navLeftBitmap;
	Bitmap navRightBitmap;
	float scaleFactor = 0;	
	Rect textBounds;
	Display display = null;

	String leftLabel = "左";
	Ringtone alarmRingtone, notificationRingtone;
	AudioHandle alertHelper;
	private static float ringStartAngle;
	private static float ringSweep;
	
	public PaintView(Context context) {
		super(context);
		this.context = context;
		
		Point point = new Point();
		
		setBackgroundColor(Color.WHITE);
		fillPaint.setColor(Color.BLACK);
		fillPaint.setStrokeWidth(15.f);
		fillPaint.setStyle(Paint.Style.FILL);
		// Clear up brush color when apply our new color.
		fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		greenPaint.setColor(Color.GREEN);
		greenPaint.setStrokeWidth(200f);
		greenPaint.setStyle(Paint.Style.FILL);

		yellowPaint.setColor(Color.YELLOW);
		yellowPaint.setStrokeWidth(200f);
		yellowPaint.setStyle(Paint.Style.FILL);

		redPaint.setColor(Color.RED);
		redPaint.setStrokeWidth(200f);
		redPaint.setStyle(Paint.Style.FILL);

		whitePaint.setColor(Color.WHITE);
		whitePaint.setStrokeWidth(20.0f);
		whitePaint.setStyle(Style.FILL_AND_STROKE);

		textPaint.setStrokeWidth(3f);
		textPaint.setTextSize(100f);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Align.LEFT);
		
		labelPaint.setStrokeWidth(10f);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setColor(Color.BLUE);
		labelPaint.setTextSize(150f);
		
		guidePaint.setStyle(Paint.Style.FILL);
		guidePaint.setColor(Color.WHITE);
		
		textBounds = new Rect();
		textPaint.getTextBounds(leftLabel, 
				0, leftLabel.length(), textBounds);

		if(backBuffer != null) {
			backBuffer.recycle();
			backBuffer = null;
		}
		if(backCanvas != null) {
			backCanvas = null;
		}
		display = ((WindowManager) this.context
				.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		
		// getRealSize includes the system decoration areas, so the back buffer covers the whole
		// physical screen, while the gauge center below comes from getSize.
		display.getRealSize(point);
		this.screenWidth = point.x;
		this.screenHeight = point.y;
	
		Bitmap srcCrossfire  = BitmapFactory.decodeResource(getResources(), R.drawable.crossfire);
		Bitmap srcSilverplate = BitmapFactory.decodeResource(getResources(), R.drawable.silverplate);
		navLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navigateleft_1);
		navRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navigateright_1);
		setBackgroundResource(R.drawable.silverplate);
		Bitmap wall = BitmapFactory.decodeResource(getResources(), R.drawable.wall);

		int crossfireWidth = srcCrossfire.getWidth();
		int crossfireHeight = srcCrossfire.getHeight();
		int silverplateWidth = srcSilverplate.getWidth();
		int silverplateHeight = srcSilverplate.getHeight();
		int wallWidth = wall.getWidth();
		int wallHeight = wall.getHeight();

		// These scale factors turn the crossfire image into a 100 by 100 pixel bitmap; for
		// example, a 400-pixel-wide source gives a factor of 0.25.
		float scaleWidth = 100.0f/crossfireWidth ;
		float scaleHeight = 100.0f/crossfireHeight;
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Matrix bgMatrix = new Matrix();
		// This stretches the silverplate image to a fixed 1440 by 2560 pixels, whatever the screen
		// size.
		bgMatrix.postScale((float)1440/silverplateWidth, (float)2560/silverplateHeight);

		crossfireBitmap = Bitmap.createBitmap(srcCrossfire,
				0, 
				0, 
				crossfireWidth, 
				crossfireHeight, 
				matrix, 
				true);

		wallBitmap = Bitmap.createBitmap(wall,
				0, 
				0, 
				wallWidth, 
				wallHeight, 
				matrix, 
				true);
		
		silverplateBitmap = Bitmap.createBitmap(srcSilverplate,
				0,
				0,
				silverplateWidth,
				silverplateHeight,
				bgMatrix,
				true);

		backBuffer = Bitmap.createBitmap(screenWidth, 
				screenHeight, 
				Bitmap.Config.ARGB_8888);
		
		backCanvas = new Canvas(backBuffer);
		bitmapPaint = new Paint(Paint.DITHER_FLAG);

		// On a 1080 by 1920 display the integer division puts the center at (540, 1280).
		centerX = getDisplaySize(display).x / 2;			// Default center position of Gradient View
		centerY = getDisplaySize(display).y * 2 / 3;

		Drawable dr = getResources().getDrawable(R.drawable.position);
		positionBitmap = ((BitmapDrawable) dr).getBitmap();
		
		// Get Alert ringtones which are audio setting on current android system.
		notificationRingtone = RingtoneManager.getRingtone(
				this.context, 
				RingtoneManager.getDefaultUri(
						RingtoneManager.TYPE_NOTIFICATION));
		alarmRingtone = RingtoneManager.getRingtone(
				this.context, 
				RingtoneManager.getDefaultUri(
						RingtoneManager.TYPE_ALARM));
		alertHelper = new AudioHandle(this.context);
		// Start this thread. 
		new Thread(this).start();
	}
	
	/**
	 * This is the radius of the outer red ring, three quarters of centerX, for example 405 pixels
	 * when centerX is 540; outerRadius is mapped onto it.
	 */
	private float getBaseRadius() {
		return centerX * 3.0f / 4;
	}
	
	/**
	 * When getSize is missing, the NoSuchMethodError is caught and the width and height getters
	 * fill the point instead.
	 */
	private static Point getDisplaySize(Display display) {
		final Point point = new Point();
		try {
			display.getSize(point);
		} catch (NoSuchMethodError e) { // Older device;
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}

	private void updateCursor(float xRawValue, float yRawValue) {
		// This is pixels per raw unit: with a base radius of 405 and outerRadius 5 the factor is
		// 81, so rawX 2 and rawY 1 put the cursor at (702, centerY - 81).
		scaleFactor = getBaseRadius() / GradientSettings.getOuterRadius();
		float newX = centerX + xRawValue * scaleFactor;
		// The Y term is negated because screen y grows downward, so a positive raw Y moves the
		// cursor up.
		float newY = centerY + yRawValue * scaleFactor * -1.0f;
		GradientSettings.cursorX = newX;
		GradientSettings.cursorY = newY;
	}
	
	private void drawRings(Canvas canvas) {
		scaleFactor = getBaseRadius() / GradientSettings.getOuterRadius();
		
		// The largest circle goes first, and each smaller filled circle paints over it, leaving
		// red, yellow and green bands; with the defaults the yellow and green radii are 0.6 and
		// 0.2 of the red one.
		canvas.drawCircle(centerX, centerY,
				getBaseRadius(), 
				redPaint);
		canvas.drawCircle(centerX, centerY, 
				getBaseRadius() * GradientSettings.getMiddleRatio(), 
				yellowPaint);
		canvas.drawCircle(centerX, centerY, 
				getBaseRadius() * GradientSettings.getInnerRatio(), 
				greenPaint);
		// This is a horizontal guide through the center across the display width, then a vertical
		// guide from a fifth of the height plus 130 pixels down to the display bottom.
		canvas.drawLine(0, centerY, getDisplaySize(display).x, centerY, guidePaint);
		canvas.drawLine(centerX, getMeasuredHeight() / 5 + 130, centerX, getDisplaySize(display).y, guidePaint);
	}
	
	private void drawLabels(Canvas canvas) {
		String strX, strY; 
		
		// The values are shown as absolutes with two decimals, so -1.5 and 1.5 both show as 1.50
		// and the sign is dropped.
		strX = String.format("%02.02f", Math.abs(GradientSettings.getRawX()));
		strY = String.format("%02.02f", Math.abs(GradientSettings.getRawY()));

		// This white band, from a sixth of the height minus 30 to plus 180 pixels, gives the
		// labels a plain backing over the background image.
		canvas.drawRect(0, getMeasuredHeight() / 6 - 30, getMeasuredWidth(), 
				getMeasuredHeight() / 6 + 180, guidePaint);
		canvas.drawText("X[" + strX + "]",
				getMeasuredWidth() / 6 - 180 , 
				getMeasuredHeight() / 6 + 130, 
				labelPaint);
		canvas.drawText("Y[" + strY + "]",
				getMeasuredWidth() * 3 / 5 - 120, 
				getMeasuredHeight() / 6 + 130, 
				labelPaint);
	}
	
	private void drawCursor(Canvas canvas) {
		double distance = 0.0f;
		float x = GradientSettings.getRawX();
		float y = GradientSettings.getRawY();
		
		// This is the Euclidean distance in raw units, compared directly against the radii; for
		// example, x 2 and y 2 give about 2.83, inside the 1-to-3 warning band with the defaults.
		distance = Math.sqrt(Math.pow(Math.abs(x), 2) + Math.pow(Math.abs(y), 2));
		updateCursor(x, y);										// Get cursor's position
		// SRC_OVER replaces the SRC mode set in the constructor, so the marker's transparent
		// pixels blend over the rings instead of clearing them.
		fillPaint.setXfermode(
				new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		// Subtracting half the bitmap size centers the marker on the cursor point.
		canvas.drawBitmap(positionBitmap,
				GradientSettings.cursorX - positionBitmap.getWidth() / 2, 
				GradientSettings.cursorY - positionBitmap.getHeight() / 2, 
				fillPaint);
		
		if(alertHelper != null) {
			// The comparisons are strict: a distance exactly equal to the inner or middle radius
			// starts no sound, and anything at or inside the inner radius is silent.
			if(distance > GradientSettings.getInnerRadius() && 
					distance < GradientSettings.getMiddleRadius())
			{								// Status in warning zone, we alert the user.
				// Starting only when not already playing keeps each frame from restarting the
				// sound.
				if(!alertHelper.isNotifyPlaying())
					alertHelper.playNotify();
			} else if(distance > GradientSettings.getMiddleRadius()) {
				if(!alertHelper.isDamagePlaying())
					alertHelper.playDamage();
			}
		}
		// This schedules the next onDraw, so drawing repeats continuously instead of waiting for
		// an external change.
		postInvalidate();
	}	// end of drawCursor
	
	public void drawNavigation(Canvas canvas) {
		canvas.drawBitmap(this.navLeftBitmap, 0, 0, textPaint);
		canvas.drawBitmap(
				this.navRightBitmap, 
				getMeasuredWidth() - this.navRightBitmap.getWidth(),
				0, 
				textPaint);
	}

	@Override
	public Display getDisplay() {
		return super.getDisplay();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(canvas == null) return;
		super.onDraw(canvas);
		try {
			if(this.backBuffer != null) {
				canvas.drawBitmap(this.backBuffer, this.offsetX, this.offsetY, bitmapPaint);
			}
		} catch (NullPointerException ex) {
		}
		
		// Order matters here: the rings come before the cursor so the marker stays on top.
		drawNavigation(canvas);
		drawRings(canvas);
		drawLabels(canvas);
		drawCursor(canvas);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// This runs on the thread started by the constructor and only posts an empty task to the
		// handler, which belongs to the thread that built the view.
		handler.post(new Runnable(){
			@Override
			public void run() {
			}
		});
	}
}
