package com.brirobex.SoloAir;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Draws a six-string chord diagram or note grid; layout is recomputed on every draw from the
 * current view size and chord code.
 */
public class ChordImage extends ImageView {
	private static final int sideMargin = AndroidVersion.dpToPx(11);
	private static final int verticalMargin = AndroidVersion.dpToPx(15);
	private static final float markSize = AndroidVersion.dpToPx(5.5f);

	private Paint gridPaint;
	private Paint accentPaint;
	private Paint labelPaint;

	private float[] stringX;
	private float[] fretY;
	private float[] labelY;
	private AppState player;

	private String chordCode = "x02210";
	private boolean isDeleted = false;
	private boolean leftHanded = false;
	private boolean playOnTouch = true;
	private int highlightedString = -1;
	private int highlightedFret = -1;
	private int maxFrets = 4;
	private boolean layoutDirty = true;
	private boolean chordMode = true;

	public ChordImage(Context context) {
		super(context);
	}

	public ChordImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChordImage(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	// sets the chord to display
	// chordcode is a string in the "xx0011" format
	// isDeleted overlays the deleted image
	// leftHanded flips the image
	public void setChord(String chordcode, boolean isDeleted, boolean leftHanded) {
		this.chordCode = chordcode;
		this.isDeleted = isDeleted;
		this.leftHanded = leftHanded;
		highlightedString = -1;
		layoutDirty = true;
		postInvalidate();
	}

	public void setHighlightedString(int stringNum) {
		this.highlightedString = stringNum;
		postInvalidate();
	}
	public void setHighlight(int stringNum, int fretNum) {
		this.highlightedString = stringNum;
		this.highlightedFret = fretNum;
		postInvalidate();
	}
	// set the image to be able to display up to <numFrets>
	public void setMaxFrets(int numFrets) {
		layoutDirty = true;
		this.maxFrets = numFrets;
		postInvalidate();
	}
	public void setChordMode(boolean chordMode) {
		this.chordMode = chordMode;
	}
	public boolean getChordMode() {
		return this.chordMode;
	}
	public void invalidateLayout() {
		this.layoutDirty = true;
	}
	public void setPlayOnTouch(boolean playOnTouch) {
		this.playOnTouch = playOnTouch;
	}
	private void initPaints() {
		gridPaint = new Paint();
		accentPaint = new Paint();
		accentPaint.setColor(Color.RED);
		accentPaint.setStrokeWidth(1.5f);
		labelPaint = new Paint();
		labelPaint.setColor(Color.argb(100,250,250,250));
		labelPaint.setTextAlign(Paint.Align.CENTER);

		stringX = new float[6];
		// Integer division: six equal columns, each string centred in its column, so for a 300px
		// width with 22px margins each gap is 46px and the first string sits 23px in from the
		// margin.
		float betweenLines = (getWidth() - (sideMargin * 2)) / (6);
		float currentLine = (betweenLines / 2) + sideMargin;

		// set up a list of where the strings should be located
		for (int a=0; a<6; a++) {
			stringX[a] = currentLine;
			currentLine += betweenLines;
		}
		player = AppState.instance;

		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (playOnTouch) {
					player.playChord(chordCode, false, false);
				}
			}
		});
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (playOnTouch && event.getAction()==MotionEvent.ACTION_DOWN) {
					player.playChord(chordCode, false, false);
				}
				// Consuming every touch stops the click listener from firing, so a chord plays
				// once on ACTION_DOWN rather than twice.
				return true;	// return true so we skip the onClickListener
			}
		});
	}

	// compute active frets, and calculate their positions
	private void computeLayout() {
		String chordCode = this.chordCode;

		// In chord mode the row count grows to the highest fret in the code; it never drops below
		// four.
		int neededFrets = 4;// at least 4 frets are always shown
		if (chordMode) {
			for (int ii=0; ii<6; ii++) {
				int next = AppState.getFret(chordCode, ii);
				neededFrets = next>neededFrets?next:neededFrets;
			}
		}
		else {
			// Note-grid mode ignores the chord and shows max(4, maxFrets) rows.
			neededFrets = Math.max(4, maxFrets);
		}

		float[] fretY = new float[neededFrets];
		// Doubling the usable height makes the first-half-octave geometry fill the view: each fret
		// sits at totalHeight divided by fretRatio^i.
		float totalHeight = ((getHeight() - (verticalMargin*2))) * 2;
		// Twelfth-root-style spacing scaled to neededFrets; with 4 frets the ratio is 2^(1/4) ≈
		// 1.189, so the frets end at half of totalHeight, which is exactly the usable height.
		float fretRatio = (float)Math.pow(2, (1f / (neededFrets)));
		float lastFretY = totalHeight;
		for (int i=0; i<neededFrets; i++) {
			float currentY = (lastFretY) / fretRatio;
			// Measured from the top margin, then lifted by markSize so the last fret stays clear
			// of the bottom edge.
			fretY[i] = totalHeight - currentY + verticalMargin - markSize;
			lastFretY = currentY;
		}
		this.fretY = fretY;

		// find label positions
		float[] labelY = new float[neededFrets];
		float lastTop = verticalMargin;
		for (int ii=0; ii<neededFrets; ii++) {
			// Each label is centred between the previous fret (or the nut) and its own fret.
			labelY[ii] = lastTop + ((fretY[ii]-lastTop) / 2);
			lastTop = fretY[ii];
		}
		this.labelY = labelY;
		// Text size is 60% of the last row's height, the narrowest row; this reads
		// fretY[neededFrets-2], so at least two frets are required, which the minimum of four
		// guarantees.
		labelPaint.setTextSize((fretY[neededFrets-1] - fretY[neededFrets-2]) * 0.60f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (chordMode) {
			drawChordDiagram(canvas);
		}
		else {
			drawNoteGrid(canvas);
		}
	}
	void drawChordDiagram(Canvas canvas) {
		// initPaints must run after layout because string positions come from getWidth(); a later
		// width change does not move them.
		if (gridPaint==null) {
			// first draw: set up paints and string positions
			initPaints();
		}
		computeLayout();
		Paint gridPaint = this.gridPaint;
		int bottom = getHeight();

		// background
		gridPaint.setARGB(170, 220, 220, 220);
		float radius = AndroidVersion.dpToPx(8);
		canvas.drawRoundRect(new RectF(0,0,getWidth(),getHeight()), radius, radius, gridPaint);

		// display deleted
		if (isDeleted) {
			gridPaint.setAlpha(80);
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.deleted);
			canvas.drawBitmap(bmp, (getWidth()/2)-(bmp.getWidth()/2), (bottom/2)-(bmp.getHeight()/2), gridPaint);
		}

		// draw fretting values
		float labelLeft = getWidth()/2;
		float textCenter = labelPaint.getFontSpacing() / 2;
		float[] labelY = this.labelY;
		Paint labelPaint = this.labelPaint;
		for (int i=0; i<labelY.length; i++) {
			canvas.drawText(String.valueOf(i+1), labelLeft, labelY[i] + textCenter, labelPaint);
		}

		// draw lines
		float[] stringX = this.stringX;
		gridPaint.setColor(Color.BLACK);

		// note: gridPaint is not specific to a line (text or guitar grid), it's per-image

		// widen the horizontal lines out past the outer strings
		int extra = AndroidVersion.dpToPx(6);

		// draw the nut
		gridPaint.setStrokeWidth(AndroidVersion.dpToPx(4));
		canvas.drawLine(stringX[0]-extra, verticalMargin, stringX[5]+extra, verticalMargin, gridPaint);

		// the fret lines
		gridPaint.setStrokeWidth(AndroidVersion.dpToPx(2));
		for (float y : fretY) {
			canvas.drawLine(stringX[0]-extra, y, stringX[5]+extra, y, gridPaint);
		}

		// the string lines
		gridPaint.setColor(Color.BLACK);
		gridPaint.setStrokeWidth(AndroidVersion.dpToPx(1));
		for (int i=0; i<6; i++) {
			canvas.drawLine(stringX[i], verticalMargin, stringX[i], bottom - verticalMargin, gridPaint);
		}

		// draw the fretting marks
		gridPaint.setColor(Color.BLACK);
		// Marks are placed on label centres, between fret lines, not on the fret lines themselves.
		float[] markY = this.labelY;
		String chordCode = this.chordCode;

		// flip the chord for left-handers
		chordCode = leftHanded?new StringBuffer(chordCode).reverse().toString():chordCode;
		float radiusF = AndroidVersion.dpToPx(4);
		float markSize = ChordImage.markSize;
		accentPaint.setStrokeWidth(AndroidVersion.dpToPx(1));
		// draw the marks
		for (int ii=0; ii<6; ii++) {
			int fretNum = AppState.getFret(chordCode, ii);
			switch (fretNum) {
			case -1:		// muted string
				canvas.drawLine(stringX[ii] - markSize, verticalMargin - markSize, stringX[ii] + markSize, verticalMargin + markSize, accentPaint);
				canvas.drawLine(stringX[ii] + markSize, verticalMargin - markSize, stringX[ii] - markSize, verticalMargin + markSize, accentPaint);
				break;
			case 0:
				// open string: print nothing
				break;
			default:
				// Index fretNum-1 is within range only because computeLayout sized the arrays to
				// the largest fret in this same code.
				canvas.drawCircle(stringX[ii], markY[fretNum-1], radiusF, gridPaint);
			}
		}
		// reset dirty var, if it needs to be reset
		layoutDirty = false;
		// now draw the highlight
		int activeString = this.highlightedString-1;
		if (activeString>=0) {
			Paint paint = this.accentPaint;
			paint.setStrokeWidth(AndroidVersion.dpToPx(1));
			canvas.drawLine(stringX[activeString], verticalMargin, stringX[activeString], getHeight() - verticalMargin, paint);
		}
	}
	void drawNoteGrid(Canvas canvas) {
		if (gridPaint==null) {
			// first draw: set up paints and string positions
			initPaints();
		}
		computeLayout();
		Paint gridPaint = this.gridPaint;
		int bottom = getHeight();

		// background
		gridPaint.setARGB(170, 220, 220, 220);
		float radius = AndroidVersion.dpToPx(8);
		canvas.drawRoundRect(new RectF(0,0,getWidth(),getHeight()), radius, radius, gridPaint);

		// draw fretting values
		float labelLeft = getWidth()/2;
		float textCenter = labelPaint.getFontSpacing() / 2;
		float[] labelY = this.labelY;
		Paint labelPaint = this.labelPaint;
		for (int i=0; i<labelY.length; i++) {
			canvas.drawText(String.valueOf(i+1), labelLeft, labelY[i] + textCenter, labelPaint);
		}

		// draw lines
		float[] stringX = this.stringX;
		gridPaint.setColor(Color.BLACK);

		// note: gridPaint is not specific to a line (text or guitar grid), it's per-image

		// widen the horizontal lines out past the outer strings
		int extra = AndroidVersion.dpToPx(6);

		// draw the nut
		gridPaint.setStrokeWidth(AndroidVersion.dpToPx(4));
		canvas.drawLine(stringX[0]-extra, verticalMargin, stringX[5]+extra, verticalMargin, gridPaint);

		// the fret lines
		gridPaint.setStrokeWidth(AndroidVersion.dpToPx(2));
		for (float y : fretY) {
			canvas.drawLine(stringX[0]-extra, y, stringX[5]+extra, y, gridPaint);
		}

		// the string lines
		gridPaint.setColor(Color.BLACK);
		gridPaint.setStrokeWidth(AndroidVersion.dpToPx(1));
		for (int i=0; i<6; i++) {
			canvas.drawLine(stringX[i], verticalMargin, stringX[i], bottom - verticalMargin, gridPaint);
		}

		// reset dirty var, if it needs to be reset
		layoutDirty = false;

		// the fretting mark
		Paint paint = gridPaint;
		paint.setColor(Color.BLACK);
		float[] markY = this.labelY;
		int activeString = this.highlightedString-1;
		int activeFret = this.highlightedFret;

		// Fret 0 means an open string, so no dot is drawn; fret indices are 1-based.
		if (activeFret>0 && activeString >= 0) {
			float radiusF = AndroidVersion.dpToPx(3);
			// activeFret must not exceed the row count from max(4, maxFrets), or the index
			// overruns labelY.
			canvas.drawCircle(stringX[activeString], markY[activeFret-1], radiusF, paint);
		}
		paint = this.accentPaint;
		// now draw the highlight
		if (activeString>=0) {
			paint.setStrokeWidth(AndroidVersion.dpToPx(1));
			canvas.drawLine(stringX[activeString], verticalMargin, stringX[activeString], getHeight() - verticalMargin, paint);
		}
	}
}
