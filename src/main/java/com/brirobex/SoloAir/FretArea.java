package com.brirobex.SoloAir;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * SurfaceView for inputting touches and displaying chords to the user.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class FretArea extends SurfaceView implements View.OnTouchListener
{

	private static final float edgeMargin = AndroidVersion
			.dpToPx(10f);

	// Horizontal position of each string as a fraction of the view width
	private static float[] stringScales = ActivityHelper.stringScales;

	private static final String[] STRING_LABELS = {
			"String6", "String5",
			"String4",
			"String3", "String2",
			"String1" };

	/**
	 * Class to hold fret information for touch points.
	 */
	class FretState
	{
		// Combined string/fret index of the touch, -1 when inactive
		public int fret = -1;
		// String associated with fret
		public int string = 0;
		// Virtual/secondary string associated with fret
		public int secondString = -1;
		// Fret row used to position the pick when rendering
		public int position = 0;
		// Absolute fret on the string (factoring in whether we are playing on the open string)
		public int absoluteFret = 0;
		// Whether the pick is drawn with the highlighted bitmap; false in immediate mode
		public boolean highlightPick = false;
	};

	// One FretState instance per available touch point
	private final FretState[] pickStates = new FretState[] {
			new FretState(),
			new FretState(),
			new FretState(),
			new FretState(),
			new FretState(),
			new FretState(),
			new FretState(),
			new FretState(),
			new FretState(),
			new FretState(),
			new FretState(),
			new FretState(),
	};

	// Chord shape for easy lookup, -1 for unplayed
	private final int[] stringFrets = new int[] {
			-1, -1, -1, -1, -1, -1
	};

	// The y positions of the frets
	private float[] fretY;
	// The y positions of the fret labels (centered between frets)
	private float[] fretLabelY;

	// The list of all fretted positions
	private final ArrayList<TreeSet<Integer>> fretSetsPerString;
	// Flag specifying whether or not we currently have a chord shape
	private boolean hasChord = false;
	// Signature of the chord currently set
	private String chordSignature = "xxxxxx";

	// Vertical pixel offset at which the fret area starts
	private int layoutOffset;

	//Rendering-related fields
	private Paint paint;
	private Paint markerPaint;
	private Bitmap fretBitmap;
	private Bitmap pickBitmap;
	private Bitmap pickBlueBitmap;
	private Bitmap fretboardBitmap;
	private Bitmap boardBuffer;
	private Canvas bufferCanvas;
	private Matrix matrix;
	private boolean needsRedraw;
	// First and last frets on board. Used a lot so fields for quick lookup
	private int firstFret, lastFret;
	// Right edge x position of each string's touch zone
	private float[] stringX;
	// Ref to render thread
	private ChordRenderThread renderThread;
	private Vibrator vibrator;
	private SoundEffectPlayer soundPlayer;

	public FretArea(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		fretSetsPerString = new ArrayList<TreeSet<Integer>>(6);
		init();
	}

	public FretArea(Context context)
	{
		super(context);
		fretSetsPerString = new ArrayList<TreeSet<Integer>>(6);
		init();
	}

	public FretArea(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		fretSetsPerString = new ArrayList<TreeSet<Integer>>(6);
		init();
	}

	void init()
	{
		// register our interest in hearing about changes to our surface
		SurfaceHolder holder = getHolder();
		holder.addCallback(new SurfaceCallback());

		renderThread = new ChordRenderThread(holder, this);
		for (int i = 0; i < 6; i++)
		{
			fretSetsPerString.add(new TreeSet<Integer>());
		}
	}

	public void attachServices(SoundEffectPlayer soundPlayer,
			Context applicationContext)
	{
		this.soundPlayer = soundPlayer;
		vibrator = (Vibrator) applicationContext
				.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void setChordLayoutOffset(int offsetPixels)
	{
		this.layoutOffset = offsetPixels;
		// The fret positions need to be refreshed regardless of firstFret/lastFret probably didn't
		// change; this is because strings may have different y values now than we would have
		// gotten before due to a different layoutOffset
		computeFretPositions(fretY.length);
		// The board buffer caches fret lines, so it must be rebuilt after every layout change;
		// requestRedraw alone only repaints the picks.
		needsRedraw = true;
		renderThread.requestRedraw();
	}

	/**
	 * Computes the y values of the frets throughout the board
	 * 
	 * @param newCount - Number of frets to compute for
	 */
	private void computeFretPositions(int newCount)
	{
		// This eqn. spaces out the frets in an attempt to match the traditional equal temperament scale
		float[] newFretY = (fretY == null || newCount != fretY.length) ? new float[newCount] : fretY;
		// Fret rows are laid out as half of a doubled span, so each fret sits 2^(1/n) closer than
		// the last; with n frets the last one lands exactly at getHeight()*0.82917, the bottom of
		// the playing area.
		float subFret = ((getHeight() * 0.82917f - layoutOffset) * 2);
		// Using the fret count as the root spreads a whole octave ratio across the visible frets;
		// with 12 frets this is the standard 2^(1/12) semitone ratio.
		float pow = (float) Math.pow(2.0d, 1.0f / newFretY.length);
		float stepY = subFret;
		for (int i = 0; i < newFretY.length; i++)
		{
			stepY /= pow;
			// Rows grow downward from layoutOffset; the gaps shrink with each fret, mimicking a
			// real neck.
			newFretY[i] = subFret - (stepY) + layoutOffset;
		}
		fretY = newFretY;
		// Compute where to render label possitions
		float[] newFretLabelY = new float[fretY.length];
		// The first label sits halfway between the top of the fret area and the first fret line.
		float lastY = layoutOffset;
		for (int i = 0; i < newFretY.length; i++)
		{
			newFretLabelY[i] = lastY + (newFretY[i] - lastY) / 2.0f;
			lastY = newFretY[i];
		}
		fretLabelY = newFretLabelY;
	}

	/**
	 * Loads images and inits objects used in rendering
	 */
	private void loadResources()
	{
		paint = new Paint();
		paint.setColor(Color.BLACK);
		markerPaint = new Paint();
		markerPaint.setColor(Color.argb(100, 250, 250, 250));
		markerPaint.setTextAlign(Paint.Align.CENTER);
		fretBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.fret);
		pickBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.pick_sprite);
		// TODO user theme color
		pickBlueBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.pick_sprite_blue);
		fretboardBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.fretboard);
		matrix = new Matrix();
		setOnTouchListener(this);
		setFretRange(AppState.firstFret, AppState.lastFret);
	}

	/**
	 * Unloads images and destroys view objects.
	 */
	private void releaseResources()
	{
		if (fretBitmap != null)
		{
			fretBitmap.recycle();
		}
		if (pickBitmap != null)
		{
			pickBitmap.recycle();
		}
		if (pickBlueBitmap != null)
		{
			pickBlueBitmap.recycle();
		}
		if (fretboardBitmap != null)
		{
			fretboardBitmap.recycle();
		}
		if (boardBuffer != null)
		{
			boardBuffer.recycle();
		}
		paint = null;
		fretBitmap = null;
		pickBitmap = null;
		pickBlueBitmap = null;
		fretboardBitmap = null;
		boardBuffer = null;
		needsRedraw = true;
	}

	/**
	 * Sets the min and max values of frets to render.
	 * 
	 * @param newFirstFret - Lowest numbered fret on board
	 * @param newLastFret - Highest numbered fret on board
	 */
	public void setFretRange(int newFirstFret, int newLastFret)
	{
		// Compute where to place the range of frets
		computeFretPositions(newLastFret - newFirstFret + 1);
		this.firstFret = newFirstFret;
		this.lastFret = newLastFret;
		this.stringX = new float[6];
		// Six equal touch zones between the side margins; stringX holds each zone's right edge, so
		// the last entry is getWidth() - edgeMargin.
		float strWidth = (getWidth() - 2 * edgeMargin) / (6);
		// x used in while loop to advance to next string
		float x = edgeMargin + strWidth;
		for (int i = 0; i < 6; i++)
		{
			stringX[i] = x;
			x += strWidth;
		}
		// Flag a redraw of the board
		needsRedraw = true;
		// Recording only receives the highest fret, not the range.
		RecordingManager.instance.setFretCount(newLastFret);
		renderThread.requestRedraw();
	}

	/**
	 * Draws the fret area.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		Canvas renderCanvas = canvas;
		// Make sure we have a paint object to render with
		if (paint == null)
		{
			loadResources();
		}
		Paint p = paint;
		float w = renderCanvas.getWidth();
		float h = renderCanvas.getHeight();

		// If we need to re-draw the background board, that's a complicated process
		if (needsRedraw)
		{
			//Init bitmap buffer
			if (boardBuffer == null)
			{
				boardBuffer = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
				bufferCanvas = new Canvas(boardBuffer);
			}
			//We draw to the buffer image instead of the screen
			renderCanvas = bufferCanvas;

			// Set up matrix/bitmaps for drawing background
			Matrix m = matrix;
			Bitmap bm = fretboardBitmap;
			m.reset();
			m.preScale(w / (float) bm.getWidth(), h
					/ (float) bm.getHeight());
			// Draw the background into our buffer
			renderCanvas.drawBitmap(bm, m, p);

			// Draw the frets
			float[] fy = fretY;
			bm = fretBitmap;
			float fScaleX = w / (float) bm.getWidth();
			float fHeightOffset = ((float) bm.getHeight()) / 2f * fScaleX;
			m.setScale(fScaleX, fScaleX);
			// The last fret row is skipped; rows at index fy.length - 1 and beyond act as the
			// open-string area.
			for (int i = 0; i < fy.length - 1; i++)
			{
				m.reset();
				m.postScale(fScaleX, fScaleX);
				m.postTranslate(0, fy[i] - fHeightOffset);
				renderCanvas.drawBitmap(bm, m, p);
			}

			// Draw the fret numbers TODO add setting to not render fret numbers
			float[] fly = fretLabelY;
			float halfBoardX = getWidth() / 2f;
			int fVal = firstFret;
			Paint pm = markerPaint;

			// Draw each fret label
			float fretTextSize = AndroidVersion.dpToPx(Math.min((fy[fy.length - 1] - fy[fy.length - 2])
																	* 0.6f,
																10.5f));
			p.setTextSize(fretTextSize);
			p.setFakeBoldText(true);
			float textBumpX = fretTextSize / 4f;
			float textBumpY = textBumpX * 1.5f;
			for (int i = 0; i < fly.length; i++)
			{
				// Dot markers follow the usual guitar inlays; fret 12 gets a wider offset because
				// its label has two digits.
				switch (fVal + i)
				{
					case 3:
					case 5:
					case 7:
					case 9:
						renderCanvas.drawCircle(halfBoardX, fly[i], fretTextSize, pm);
						renderCanvas.drawText(String.valueOf(fVal + i), halfBoardX - textBumpX,
										fly[i] + textBumpY, p);
						break;
					case 12:
						renderCanvas.drawCircle(halfBoardX, fly[i], fretTextSize, pm);
						renderCanvas.drawText("12", halfBoardX - textBumpX * 2.25f, fly[i] + textBumpY, p);
						break;
				}

			}
			needsRedraw = false;
		}

		// Render the bitmap buffer we prepared above
		canvas.drawBitmap(boardBuffer, 0, 0, p);

		// Draw the pick positions
		float[] fly = fretLabelY;
		FretState[] ps = pickStates;
		Bitmap bm = pickBitmap;
		Bitmap bm2 = pickBlueBitmap;
		Matrix m = matrix;
		float pickOffsetX = bm.getWidth() / 2f;

		// Draw chord in "ghost" blue
		if (hasChord)
		{
			int[] frets = stringFrets;
			for (int i = 0; i < frets.length; i++)
			{
				int myFret = frets[i];
				if (myFret >= firstFret && myFret <= lastFret)
				{
					int myPos = myFret - firstFret;
					// Picks are stretched vertically more for frets near the top, where rows are
					// taller.
					float pickScaleY = fly.length - myPos + 1;
					float pickX = stringScales[i] * w - pickOffsetX;
					float pickY = fly[myPos] - pickOffsetX * pickScaleY;
					m.reset();
					m.postScale(1f, pickScaleY);
					m.postTranslate(pickX, pickY);
					canvas.drawBitmap(bm2, m, p);
				}
			}

		}

		// Draw the actual picks held down by the fingers
		for (int i = 0; i < ps.length; i++)
		{
			FretState ptState = ps[i];
			if (ptState.fret == -1)
			{
				continue;
			}
			// Negative positions arise when a chord fret lies below firstFret in immediate mode;
			// such picks are drawn at 87.5% of the height.
			boolean dimOnly = ptState.position < 0;

			// Picks without a fret row and highlighted picks use the blue bitmap,
			// all others the normal one
			Bitmap useBm = (dimOnly || ptState.highlightPick) ? bm2 : bm;
			float pickScaleY = fly.length - ptState.position + 1;
			float pickX = stringScales[ptState.string] * w - pickOffsetX;
			float pickY = (dimOnly || ptState.position >= fly.length) ? h * 0.875f
					: fly[ptState.position] - pickOffsetX * pickScaleY;
			m.reset();
			m.postScale(1f, pickScaleY);
			m.postTranslate(pickX, pickY);
			canvas.drawBitmap(useBm, m, p);
			// If we have a second string (virtual pick) on a fretted note, draw the pick there too
			if (ptState.secondString != -1 && ptState.absoluteFret != 0)
			{
				pickX = stringScales[ptState.secondString] * w - pickOffsetX;
				m.reset();
				m.postScale(1f, pickScaleY);
				m.postTranslate(pickX, pickY);
				canvas.drawBitmap(useBm, m, p);
			}
		}

		// We are finished rendering
		super.onDraw(canvas);
	}

	/**
	 * Sets the active chord, overriding any present in the list.
	 * 
	 * @param sig - The 6-character signature of the chord
	 */
	public void setChord(String sig)
	{
		boolean chordFormed = false;
		chordSignature = sig;
		int[] frets = stringFrets;
		for (int i = 0; i < frets.length; i++)
		{
			TreeSet<Integer> pressedFrets = fretSetsPerString.get(i);
			// The old chord fret is removed before the new one is added; a finger pressing the
			// same fret as the old chord loses its entry here too.
			pressedFrets.remove(frets[i]);
			int newChordFret = AppState.getFret(sig, i);
			if (newChordFret >= 0)
			{
				// chordOffset shifts the chord up the neck; updateChordSignature subtracts it
				// again to rebuild the signature.
				newChordFret = newChordFret + AppState.chordOffset;
				pressedFrets.add(newChordFret);
				chordFormed = true;
			}
			frets[i] = newChordFret;
		}
		hasChord = chordFormed;
		updateChordSignature();
		renderThread.requestRedraw();
	}

	/**
	 * Updates the user-facing chord signature to match the state of the chord. If "show chord name"
	 * setting is enabled then we compute this signature so we can display the right note. Otherwise,
	 * we only compute the signature when we are in accelerometer strum mode because that mode requires
	 * the current chord signature to know how to map the accelerometer.
	 */
	private void updateChordSignature()
	{
		// If we're using accelerometer or displaying current chord, then compute the signature.
		// Otherwise we don't need to waste the cycles.
		if (ChordNameDisplay.instance.isEnabled() || SettingsActivity.AppSettings.instance.strumOnAccelerometer)
		{
			String chordNotes = "";
			ArrayList<TreeSet<Integer>> sets = fretSetsPerString;
			for (int i = 0; i < 6; i++)
			{
				TreeSet<Integer> pressedFrets = sets.get(i);
				int chordFret = stringFrets[i] - AppState.chordOffset;
				// Frets are written in base 16, so a single character covers frets 0 to 15;
				// without a chord, untouched strings read as '0'.
				char nextChar = hasChord ? (chordFret < 0 ? 'x' : Character.forDigit(chordFret, 16)) : '0';
				// The highest pressed fret wins over the chord fret, clamped to 0 so offset
				// subtraction never yields a negative digit.
				chordNotes = chordNotes + (pressedFrets.isEmpty() ? nextChar : Character
						.forDigit(Math.max(0, Math.max(pressedFrets.last()
								.intValue()
																- AppState.chordOffset,
														chordFret)),
										16));
			}
			// Due to the way we build the chord signature, any normal non-open chord will look like
			// "000000" when in base position (first fret, chord offset = 0). However, we want that
			// to be recognized as an open strum. Note that it could also be recognized like an open
			// strum if the user made a chord with the first fret "muted", but we treat that as an
			// open strum as well.
			if (chordNotes.equals("000000"))
			{
				chordNotes = "xxxxxx";
			}
			AndroidVersion.log("updated chord sig = "
					+ chordNotes);
			AppState.instance.setChord(chordNotes);
		}
	}

	/**
	 * Implements OnTouchListener to re-direct events to our touch handler.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		try
		{
			if (!AppState.instance.touchEnabled)
			{
				// Returning true still consumes the event, so disabled touch also blocks other
				// listeners.
				return true;
			}
			int action = event.getActionMasked();
			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_MOVE:
					int count = event.getHistorySize();
					int pointerCount = event.getPointerCount();
					// Batched historical samples are replayed first so fast slides across frets
					// register every row crossed, not just the final one.
					for (int h = 0; h < count; h++)
					{
						for (int p = 0; p < pointerCount; p++)
						{
							int id = event.getPointerId(p);
							float x = event.getHistoricalX(p, h);
							float y = event.getHistoricalY(p, h);
							handleTouch(x, y, id, action);
						}
					}
					// A move carries every finger's latest sample; a down only that of the finger
					// named by the action index.
					int actionIndex = event.getActionIndex();
					for (int p = 0; p < pointerCount; p++)
					{
						if (action == MotionEvent.ACTION_MOVE || p == actionIndex)
						{
							handleTouch(event.getX(p), event.getY(p), event.getPointerId(p), action);
						}
					}
					// In immediate mode notes play from handleTouch, so no signature is needed per
					// touch.
					if (action != MotionEvent.ACTION_MOVE
							&& !SettingsActivity.AppSettings.instance.pluckImmediate)
					{
						updateChordSignature();
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_CANCEL:
					// TODO this block should really be in function that clears all
					// input interface objects (pickStates, stringFrets, fretSetsPerString)
					int pointerId = event.getPointerId(event.getActionIndex());
					// Pointer ids of 12 or more are ignored, matching pickStates' size.
					if (pointerId < pickStates.length)
					{
						FretState state = pickStates[pointerId];
						state.fret = -1;
						// Last pointer means the user lifted all fingers, new chord time; a cancel
						// ends every finger at once. For multi-touch operations we rebuild the
						// whole chord
						if (event.getPointerCount() == 1 || action == MotionEvent.ACTION_CANCEL)
						{
							refreshChord();
						}
						// Otherwise only rebuild the chord if we had pressed the fret
						// (if we touched and swiped to dead area then we didn't play
						// a note and so don't backout what hasn't been played)
						else if (state.position != fretY.length)
						{
							try
							{
								fretSetsPerString.get(state.string).remove(state.absoluteFret);
								if (state.secondString != -1)
								{
									fretSetsPerString.get(state.secondString)
											.remove(state.absoluteFret);
									state.secondString = -1;
								}
								updateChordSignature();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						renderThread.requestRedraw();
					}
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure rebuilds the chord from scratch so the fret sets can't stay out of step
			// with the picks.
			refreshChord();
		}
		return true;
	}

	/**
	 * Logic for actually processing touch events.
	 * 
	 * @param x - x value of the touch
	 * @param y - y value of the touch
	 * @param pointerId - The Android-assigned ID of the pointer
	 * @param action - The Android action being performed
	 */
	void handleTouch(float x, float y, int pointerId, int action)
	{
		// Ignore pointers beyond the tracked pick states
		if (pointerId >= pickStates.length)
		{
			return;
		}
		float[] xx = stringX;
		float[] yy = fretY;
		int stringNumber = -1;

		//Compute the string based on the x value
		for (int i = 0; i < xx.length; i++)
		{
			if (x <= xx[i])
			{
				stringNumber = i;
				break;
			}
		}
		// Neighbouring string when the touch lies in the dead zone between strings
		int virtualString = -1;
		// Width of a string's touch zone and of the dead zone at its edges
		float xb = xx[1] - xx[0];
		// The dead zone width is a fraction of a zone width, read from settings on every touch.
		float stringGap
				= SettingsActivity.AppSettings.instance.stringDeadZoneFactor
						* xb;

		// If we did actually press a string then compute gray area bounds and see if instead of
		// for example string 2 we actually played a chord between string 2 and 3
		if (stringNumber != -1)
		{
			// The first string's left edge is edgeMargin, since there is no previous zone edge.
			float f1x = stringNumber == 0 ? edgeMargin + stringGap
					: xx[stringNumber - 1] + stringGap;
			float f2x = xx[stringNumber] - stringGap;
			//If it's in the left dead zone, use the string to the left
			if (x <= f1x && stringNumber > 0)
			{
				virtualString = stringNumber - 1;
			}
			//If it's in the right dead zone, use the string to the right
			else if (x >= f2x && stringNumber < xx.length - 1)
			{
				virtualString = stringNumber + 1;
			}
		}
		//Boolean flag indicates whether the touch is in the dead zone between strings
		boolean inDeadZone = virtualString != -1;
		// Dead zone touches are skipped in immediate mode or when double press is disabled
		if (inDeadZone
				&& (SettingsActivity.AppSettings.instance.pluckImmediate || !SettingsActivity.AppSettings.instance.stringDeadZoneDoublePress))
		{
			return;
		}
		// Compute which fret we are on
		int fretNumber = yy.length;
		for (int i = 0; i < yy.length; i++)
		{
			if (y <= yy[i])
			{
				fretNumber = i;
				break;
			}
		}
		// Packs string and row (0 to yy.length) into one id for change detection
		int absoluteFret = stringNumber * (yy.length + 1) + fretNumber;
		// Start computing if anything changed about the touch
		FretState pickState = pickStates[pointerId];
		// Are we in dead zone now?
		boolean inVirtualString = virtualString != -1;
		// Did we touch a different fret?
		boolean fretEdge = absoluteFret != pickState.fret;
		// Did we touch a different virtual string?
		boolean virtualEdge = virtualString != pickState.secondString;

		// If we pressed an actual string (not "miss" in between strings) and either
		// the fret we pressed changed or the other string associated with the touch changed
		// then we will re-register it and re-compute chord positions, etc.
		if (stringNumber != -1 && (fretEdge || virtualEdge))
		{
			// If we had previously started a move and gone somewhere, take away that chord position
			// Note we do NOT take away the entire chord, just the move that created a difference
			if (action == MotionEvent.ACTION_MOVE)
			{
				// Only on a slide is the previous position taken away; a new DOWN keeps earlier
				// entries until lift.
				fretSetsPerString.get(pickState.string).remove(pickState.absoluteFret);
				if (pickState.secondString != -1)
				{
					fretSetsPerString.get(pickState.secondString).remove(pickState.absoluteFret);
					pickState.secondString = -1;
				}
			}
			pickState.fret = absoluteFret;
			pickState.string = stringNumber;
			pickState.secondString = virtualString;
			pickState.position = fretNumber;
			// The highlighted pick is only used outside immediate pluck mode
			pickState.highlightPick = !SettingsActivity.AppSettings.instance.pluckImmediate;
			//Compute string number relative to right-handed mode
			int myStringNum = 6 - stringNumber;
			// The row past the last fret is the open-string area and maps to fret 0; other rows
			// map to absolute frets from firstFret.
			pickState.absoluteFret = (fretNumber == fretY.length) ? 0 : fretNumber
					+ firstFret;
			boolean openStrum = pickState.absoluteFret == 0;
			// In immediate mode every touch plays a note right away
			if (SettingsActivity.AppSettings.instance.pluckImmediate)
			{
				int noteFret = pickState.absoluteFret;
				// stringFrets is -1 for unplayed strings, so a held fret always wins over a muted
				// chord string.
				int currentFret = stringFrets[pickState.string];
				// If the chord fret on this string is further up than the fret pressed,
				// then we play the chord fret instead
				if (currentFret > noteFret)
				{
					// positon is used for render purposes to show where the pick is on the board
					pickState.position = currentFret - firstFret;
					noteFret = currentFret;
				}
				playNote(noteFret, myStringNum);
			}
			else
			{
				//Update the list of picks associated with chord
				TreeSet<Integer> fretSet = fretSetsPerString.get(stringNumber);
				fretSet.add(pickState.absoluteFret);
				if (inVirtualString && !openStrum)
				{
					TreeSet<Integer> virtualFretSet = fretSetsPerString.get(virtualString);
					virtualFretSet.add(pickState.absoluteFret);
				}
				// Touching the open string area strums the highest fret held on this string
				if (openStrum)
				{
					// The set is never empty here because the open fret 0 was just added; a lone 0
					// means an open string.
					int playFret = fretSet.last().intValue();
					pickState.highlightPick = false;
					// Render the pick at the held fret, or at the touched row if nothing is held
					pickState.position = playFret == 0 ? fretNumber : playFret
							- firstFret;
					// Touches in the dead zone between strings don't play a note
					if (!inVirtualString)
					{
						playNote(playFret, myStringNum);
					}
				}
			}
			// Flag need to re-draw view
			renderThread.requestRedraw();
		}
	}

	/**
	 * Sends a note to the sound engine and gives the optional string hint and
	 * sound/vibration feedback.
	 * @param fret - Fret value which maps to pitch offset
	 * @param stringNum - Number of the string
	 */
	void playNote(int fret, int stringNum)
	{
		if (SettingsActivity.AppSettings.instance.animateStringsV2)
		{
			ActivityHelper.pulse(6 - stringNum);
		}
		// Mirror the string number in left-handed mode
		if (SettingsActivity.AppSettings.instance.leftyMode)
		{
			// Maps 1..6 to 6..1; the hint above uses the unmirrored number.
			stringNum = 6 - stringNum + 1;
		}
		AppState.instance
				.sendNote(fret, stringNum, SettingsActivity.AppSettings.instance.guitarVolume);
		if (SettingsActivity.AppSettings.instance.enableVibration)
		{
			try
			{
				if (SettingsActivity.AppSettings.instance.hapticsEnabled
						&& soundPlayer != null
						&& SoundEffectPlayer.enabled)
				{
					// STRING_LABELS index 6 - stringNum expects stringNum in 1..6 after mirroring.
					soundPlayer.play(STRING_LABELS[6 - stringNum]);
				}
				else 
				{
					vibrator.vibrate(25);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A failing vibrator or sound player disables feedback for the rest of the session
				// instead of failing on every note.
				SettingsActivity.AppSettings.instance.enableVibration = false;
			}

		}
	}

	/**
	 * Clears all pressed frets and pick states and re-applies the current chord.
	 */
	public void refreshChord()
	{
		for (TreeSet<Integer> fretSet : fretSetsPerString)
		{
			fretSet.clear();
		}
		for (FretState state : pickStates)
		{
			state.fret = -1;
			state.secondString = -1;
		}

		setChord(chordSignature);
		renderThread.requestRedraw();
	}

	class ChordRenderThread implements Runnable
	{
		private boolean running = false;
		private final Object lock = new Object();
		private final SurfaceHolder holder;
		private final FretArea view;

		public ChordRenderThread(SurfaceHolder holder, FretArea fretArea)
		{
			this.holder = holder;
			this.view = fretArea;
		}

		public synchronized void setRunning(boolean run)
		{
			synchronized (lock)
			{
				this.running = run;
				// notify is called while holding the thread's monitor, waking run from its 250 ms
				// wait to exit promptly.
				this.notify();
			}
		}

		public synchronized void requestRedraw()
		{
			this.notify();
		}

		@SuppressLint("WrongCall")
		@Override
		public synchronized void run()
		{
			while (this.running)
			{
				Canvas c = null;
				try
				{
					c = holder.lockCanvas(null);
					if (c != null)
					{
						synchronized (holder)
						{
							synchronized (lock)
							{
								// running is checked again under lock so no frame is drawn after
								// setRunning(false), which also takes this lock.
								if (running)
								{
									view.onDraw(c);
								}
							}
						}
					}
				}
				finally
				{
					if (c != null)
					{
						holder.unlockCanvasAndPost(c);
					}
				}
				try
				{
					// Sleep until a redraw is requested, or redraw anyway after 250 ms
					this.wait(250);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Handler for various events associated with the surface.
	 */
	public class SurfaceCallback implements SurfaceHolder.Callback
	{
		Thread drawThread;

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			//start up the render thread
			drawThread = new Thread(FretArea.this.renderThread);
			FretArea.this.renderThread.setRunning(true);
			drawThread.start();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			boolean retry = true;
			// Tell the render thread to quit
			FretArea.this.renderThread.setRunning(false);
			while (retry)
			{
				try
				{
					// Resources are released before join while the thread may still be drawing;
					// onDraw reloads them if paint is null.
					releaseResources();
					drawThread.join();
					retry = false;
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}
}
