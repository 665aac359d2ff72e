/*
 * Draws the video frame's stored strokes, an onion skin of the previous frame and the stroke in
 * progress, and turns touches into free-hand or polygon paths for the hosting
 * VideoDrawingActivity. Touch points are mapped through the inverse of the activity's
 * drawingMatrix and collected in mPath; touch_up or confirmPolygon hands a finished path to
 * activity.savePath and then resets it. onDraw reads most of its state from the activity: stored
 * paths are repainted only when activity.allowDrawing is set and the onion layer only when
 * onlyDrawOnion is set, and each flag is cleared once used. Polygon undo and redo move vertices
 * between mPath and list_current_deleted_points, while polyPointsCount tracks the committed vertex
 * count.
 */
package com.welledor.ig;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welledor.ig.activities.VideoDrawingActivity;

import java.util.ArrayList;

public class VideoDrawingView extends View {

	/**
	 * Outline paint for the ring at the touch point; onDraw switches its colour to red for the
	 * eraser and to white for the offset marker.
	 */
	public Paint circlePaint;
	public Paint rectPaint;

	LinearGradient gradient;
	public int width;
	public int height;

	int color;
	int color2;

	int style;
	float strokeWidth;
	/**
	 * Stored sizes are halved into stroke widths, e.g. size 20 gives a 10 px stroke, or 30 px for
	 * an eraser, which triples it.
	 */
	float sizeDivisor = 2f;

	VideoDrawingActivity activity;

	public CustomPath mPath;

	private float mX, mY;
	public Bitmap mBitmap;
	public Paint mBitmapPaint;

	RectF boundsRect = new RectF();

	private PorterDuffXfermode eraserMode;

	/**
	 * True from touch_start until the stroke or polygon is finished or cleared; while set, onDraw
	 * paints the activity's drawn bitmap and the live mPath.
	 */
	boolean isDrawing = false;

	/**
	 * Set when any point of the current stroke falls inside drawingBounds; a stroke that never
	 * enters them is dropped instead of saved, and the flag is cleared after each save.
	 */
	private boolean isInDrawingArea = false;

	private boolean clearDrawing = false;

	ScribblVideoPath currentPath;
	ScribblVideoPath previousPath;

	CustomPath currentCustomPath;
	CustomPath onionPath;

	public Paint _paintSimple;
	public Paint _paint_onion;
	public Paint _paintBlur;

	Context context;

	/**
	 * Last touch position in drawing coordinates, shifted up when the offset option is on; onDraw
	 * centres the eraser and offset rings on it.
	 */
	float touchX = 0;
	float touchY = 0;

	private static float MIN_ZOOM = 0.5f;
	private static float MAX_ZOOM = 10.0f;
	private float scaleFactor = 1;

	public boolean isPressed = false;
	/**
	 * Polygon vertices committed so far; it is the index passed to addToPolygon, and 0 means no
	 * polygon is in progress.
	 */
	public int polyPointsCount = 0;
	/**
	 * Redo stack of undone polygon vertices, with the most recently undone one at the end.
	 */
	public ArrayList<PointFSerialized> list_current_deleted_points = new ArrayList<PointFSerialized>();
	// Number of polygon points at the moment the first point was undone
	int deletedPointsMark = 0;

	PointFSerialized lastPoint;
	private Matrix mMatrix = new Matrix();

	/**
	 * While true, clearDrawing leaves a multi-vertex polygon alone instead of dropping its last
	 * point.
	 */
	boolean isPolygonTouchFixed = false;

	/**
	 * Set while a scale gesture runs; touches then draw nothing, and the next ACTION_UP clears the
	 * stroke and resets this flag.
	 */
	public boolean scaling = false;
	/**
	 * Dashes and gaps of 40 px with a 20 px phase, used for every non-zero style.
	 */
	DashPathEffect dashEffect;
	/**
	 * Clip area, and the area a stroke must touch to be saved, sized from the activity's sv_width
	 * and sv_height rather than from this view's size.
	 */
	Rect drawingBounds;
	public VideoDrawingView(Context context) {
		this(context, null);
	}

	public VideoDrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Software rendering keeps the BlurMaskFilter used for glow strokes working, since
		// hardware acceleration does not support it on older platform versions.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		this.context = context;
		mPath = new CustomPath();

		mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		// The context must be a VideoDrawingActivity or this cast throws. The one-argument
		// constructor delegates here.
		activity = (VideoDrawingActivity) this.context;

		_paintSimple = new Paint();
		_paintSimple.setAntiAlias(true);
		_paintSimple.setDither(true);
		_paintSimple.setColor(0xFFFFFFFF);
		_paintSimple.setStrokeWidth(20);
		_paintSimple.setStyle(Paint.Style.STROKE);
		_paintSimple.setStrokeJoin(Paint.Join.ROUND);
		_paintSimple.setStrokeCap(Paint.Cap.ROUND);

		eraserMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

		// Onion strokes copy the simple paint's round caps and joins; their colour is replaced for
		// each path with a translucent version.
		_paint_onion = new Paint(_paintSimple);
		_paint_onion.setColor(Color.parseColor("#6EFFEE00"));

		_paintBlur = new Paint();
		_paintBlur.set(_paintSimple);
		_paintBlur.setColor(Color.argb(0x96, 0xC8, 0x50, 0x50));
		_paintBlur.setStrokeWidth(120f);
		// The blur radius stays at 15, while the stroke width is reset for each path to six times
		// the stroke.
		_paintBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

		circlePaint = new Paint();
		circlePaint.setAntiAlias(true);
		circlePaint.setDither(true);
		circlePaint.setColor(Color.WHITE);
		circlePaint.setStrokeWidth(2);
		circlePaint.setStyle(Paint.Style.STROKE);
		// Outline of the selected path's bounds
		rectPaint = new Paint(circlePaint);
		rectPaint.setColor(Color.RED);

		dashEffect = new DashPathEffect(new float[] { 40, 40 }, 20);

	}

	/**
	 * Touch handlers call drawingBounds.contains without a null check, so this must have run
	 * before the first touch.
	 */
	public void setRect() {
		drawingBounds = new Rect(0, 0, activity.sv_width, activity.sv_height);
	}

	private void addPolyPoint() {
		lastPoint = list_current_deleted_points.get(list_current_deleted_points.size() - 1);
		mPath.addToPolygon(lastPoint.x, lastPoint.y, polyPointsCount);
		polyPointsCount++;

		list_current_deleted_points.remove(list_current_deleted_points.size() - 1);
	}

	private void removePolyPoint() {
		if (mPath.getPoints().size() <= 0) {
			return;
		}

		lastPoint = mPath.getPoints().get(mPath.getPoints().size() - 1);

		if (list_current_deleted_points.size() == 0) {
			deletedPointsMark = polyPointsCount;
		}
		list_current_deleted_points.add(new PointFSerialized(lastPoint.x, lastPoint.y));
		polyPointsCount--;

		mPath.deleteLastPoint();

	}

	private View getDrawingHolder() {
		return activity.full_drawing_view;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		width = w;
		height = h;

		// The bounds depend on the activity's sizes and are refreshed each time the view is
		// resized.
		setRect();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The clip is applied before setMatrix, so drawingBounds is in view pixels, not drawing
		// coordinates.
		if (drawingBounds != null) {
			canvas.clipRect(drawingBounds);
		}

		// Every later draw call in this method works in drawing coordinates, the same space that
		// getMappedCoords maps touches into.
		canvas.setMatrix(activity.drawingMatrix);
		canvas.save();

				if (activity.allowDrawing) {

					// One-shot: the stored paths are repainted only on the frame after the
					// activity sets this flag.
					activity.allowDrawing = false;

					for (int i = 0; i < activity.list_current_paths.size(); i++) {
						currentPath = activity.list_current_paths.get(i);

						currentCustomPath = new CustomPath(currentPath);

						final Path updatePath = currentCustomPath.createPath();

						style = currentPath.getStyle();

						strokeWidth = currentPath.getSize() / sizeDivisor;

						color = currentPath.getColor();
						color2 = currentPath.getColor2();

						// Eraser strokes clear pixels with CLEAR at three times the width; the
						// shader and the dash are removed because the same paint is reused for
						// every path.
						if (currentPath.isEraser()) {
							_paintSimple.setPathEffect(null);
							_paintSimple.setColor(0x00000000);
							_paintSimple.setXfermode(eraserMode);
							_paintSimple.setStrokeWidth(strokeWidth * 3f);
							_paintSimple.setShader(null);
						} else {
							_paintSimple.setXfermode(null);
							_paintSimple.setStrokeWidth(strokeWidth);

							if (currentPath.getGlow()) {
								_paintSimple.setColor(Color.WHITE);
								_paintSimple.setShader(null);

								if (style == 0) {
									_paintSimple.setPathEffect(null);
								} else {
									_paintSimple.setPathEffect(dashEffect);
								}
								// Glow: a blurred gradient stroke six times as wide is drawn
								// first, and the white core is drawn over it by the shared
								// drawPath below.
								_paintBlur.setStrokeWidth(strokeWidth * 6f);

								_paintBlur.setShader(getBlurGradientColor(color, color2));
								canvas.drawPath(updatePath, _paintBlur);

							} else {
								if (style == 0) {
									_paintSimple.setPathEffect(null);
								} else {
									_paintSimple.setPathEffect(dashEffect);
								}

								_paintSimple.setColor(color);
								_paintSimple.setShader(getGradientColor(color, color2));

							}

						}

						canvas.drawPath(updatePath, _paintSimple);

						// Outlines the bounds of the path chosen by showRect, computed from the
						// path's exact geometry.
						if (rectVisible) {

							if (rectIndex == i) {
								updatePath.computeBounds(boundsRect, true);

								canvas.drawRect(boundsRect, rectPaint);
							}

						}

					}

				}

				// Onion skin of the previous frame: drawn once per onlyDrawOnion request, and only
				// when the checkbox is on, scrolling has stopped, this is not the first frame and
				// that frame has paths.
				if (activity.onlyDrawOnion && !activity.isScrolling && activity.onion_checkbox.isChecked()
						&& activity.currentPosition > 0 && activity.list_previous_paths.size() > 0) {
					activity.onlyDrawOnion = false;

					// A separate layer keeps the CLEAR of onion eraser strokes to onion pixels, so
					// they cannot wipe the rest of the canvas.
					int onionSaveCount = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);

					for (int i = 0; i < activity.list_previous_paths.size(); i++) {
						previousPath = activity.list_previous_paths.get(i);

						if (previousPath.isEraser()) {

							_paint_onion.setPathEffect(null);
							_paint_onion.setStrokeWidth(previousPath.getSize() / sizeDivisor * 3f);

							_paint_onion.setColor(0x00000000);
							_paint_onion.setXfermode(eraserMode);

						} else {
							_paint_onion.setXfermode(null);
							_paint_onion.setStrokeWidth(previousPath.getSize() / sizeDivisor);

							// Alpha 0x64 keeps onion strokes faint; gradients and glow are not
							// applied to them.
							_paint_onion.setColor(getOnionColor(previousPath.getColor()));

							if (previousPath.getStyle() == 0) {
								_paint_onion.setPathEffect(null);
							} else {
								_paint_onion.setPathEffect(dashEffect);
							}
						}

						onionPath = new CustomPath(previousPath);
						canvas.drawPath(onionPath.createPath(), _paint_onion);

					}

					canvas.restoreToCount(onionSaveCount);

				}

				// Live stroke: the activity's bitmap of the frame's existing drawing goes
				// underneath, then mPath is drawn with the activity's current settings.
				if (isDrawing) {
					Bitmap drawn_bitmap = activity.drawnBitmap;

					if (drawn_bitmap != null) {

						canvas.drawBitmap(drawn_bitmap, 0, 0, mBitmapPaint);
					}
					style = activity.style;
					strokeWidth = activity.size / sizeDivisor;
					color = activity.color;

					// With the gradient off, both ends get the same colour, so the shader paints a
					// solid colour.
					if (activity.switch_gradient.isChecked()) {
						color2 = activity.color2;
					} else {
						color2 = activity.color;
					}

					if (activity.isEraser) {
						_paintSimple.setPathEffect(null);
						_paintSimple.setColor(0x00000000);
						_paintSimple.setXfermode(eraserMode);
						_paintSimple.setStrokeWidth(strokeWidth * 3f);
						_paintSimple.setShader(null);

						canvas.drawPath(mPath.createPath(), _paintSimple);

						// The ring shows the eraser's reach: its radius is half the tripled width
						// minus 2, e.g. size 20 gives width 30 and radius 13.
						if (isPressed) {
							circlePaint.setColor(Color.RED);
							canvas.drawCircle(touchX, touchY, strokeWidth * 3 / 2 - 2, circlePaint);
						}

					} else {
						_paintSimple.setXfermode(null);
						_paintSimple.setStrokeWidth(strokeWidth);

						if (activity.glow_checkbox.isChecked()) {
							_paintSimple.setColor(Color.WHITE);
							_paintSimple.setShader(null);
							if (style == 0) {
								_paintSimple.setPathEffect(null);
							} else {
								_paintSimple.setPathEffect(dashEffect);
							}
							_paintBlur.setStrokeWidth(strokeWidth * 6f);
							_paintBlur.setShader(getBlurGradientColor(color, color2));
							canvas.drawPath(mPath.createPath(), _paintBlur);

						} else {
							if (style == 0) {
								_paintSimple.setPathEffect(null);
							} else {
								_paintSimple.setPathEffect(dashEffect);
							}
							_paintSimple.setColor(color);
							_paintSimple.setShader(getGradientColor(color, color2));
						}

						canvas.drawPath(mPath.createPath(), _paintSimple);

						// Marks the shifted touch point so the user can see where a stroke drawn
						// above the finger lands.
						if (((VideoDrawingActivity) context).offset_checkbox.isChecked()) {

							if (isPressed) {

								circlePaint.setColor(Color.WHITE);
								canvas.drawCircle(touchX, touchY, 20, circlePaint);

							}
						}

					}

				}

		canvas.restore();

	}

	/**
	 * Converts a screen point to drawing coordinates with the inverse of drawingMatrix, e.g. under
	 * a pure 2x scale a touch at (200, 100) maps to (100, 50).
	 */
	private float[] getMappedCoords(float mytouchX, float mytouchY) {
		float[] myCoordsToMap = new float[] { mytouchX, mytouchY };

		Matrix myInvertedMatrix = new Matrix();
		activity.drawingMatrix.invert(myInvertedMatrix);

		myInvertedMatrix.mapPoints(myCoordsToMap);

		return myCoordsToMap;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		touchX = event.getX();
		touchY = event.getY();

		float[] my_coords = getMappedCoords(touchX, touchY);

		touchX = my_coords[0];
		touchY = my_coords[1];

		// Draw above the finger when the offset option is on
		if (activity.offset_checkbox.isChecked()) {
			// The shift is applied after mapping, so it is 150 drawing units, and its on-screen
			// distance changes with the zoom.
			touchY = touchY - 150;
		}

		// Extra fingers are ignored here; the scaling flag keeps a pinch from drawing, and the
		// next ACTION_UP discards whatever the pinch started.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
			
		case MotionEvent.ACTION_POINTER_UP:
			break;
				
		case MotionEvent.ACTION_DOWN:
			if (!scaling) {
				isPressed = true;
				touch_start(touchX, touchY);
			}

			break;
		case MotionEvent.ACTION_MOVE:

			if (!scaling) {
				isPressed = true;
				touch_move(touchX, touchY);
			}

			break;
		case MotionEvent.ACTION_UP:
			
			if (!scaling) {
				isPressed = false;
				touch_up();
			} else {
				isPressed = false;
				clearDrawing();
			}
			// Cleared on every lift so the next gesture draws normally.
			scaling = false;

			break;
		}

		// Consuming every event keeps the rest of the gesture's ACTION_MOVE and ACTION_UP events
		// coming to this view.
		return true;
	}

	/**
	 * Fixing stops clearDrawing from trimming the polygon; unfixing resyncs polyPointsCount with
	 * the path's real vertex count. Either way, a count of zero ends polygon mode in the activity.
	 */
	public void setPolygonTouchFixed(boolean shouldBeFixed) {
		logText("setPolygonTouchFixed : " + shouldBeFixed);
		isPolygonTouchFixed = shouldBeFixed;

		if (!shouldBeFixed) {
			if (polyPointsCount != mPath.getPoints().size()) {
				polyPointsCount = mPath.getPoints().size();
			}
		}

		if (polyPointsCount == 0) {
			activity.endPolyDrawing();
		}
	}

	private void logText(String text){
	}
	/**
	 * Non-polygon strokes, and polygons with at most one vertex, are discarded outright and the
	 * activity redraws. A larger polygon loses only its last point, and only once, because the
	 * call fixes it through setPolygonTouchFixed(true); polyPointsCount and the redo stack stay
	 * unchanged.
	 */
	public void clearDrawing() {

		logText("-------------------------------------------------");
		logText("before polyPointsCount : " + polyPointsCount);
logText("before mPath.getPoints().size : "  + mPath.getPoints().size());
		if ( (activity.pathType != CustomPath.PathType.POLYGON) || polyPointsCount <=1 ) {

			logText("-------------------------------------------------");
			logText("Clearing drawing...");
			logText("after polyPointsCount : " + polyPointsCount);
logText("after mPath.getPoints().size : "  + mPath.getPoints().size());

			mPath.reset();

			isDrawing = false;

			// Calls the override to refresh drawingBounds from the activity's current sizes.
			onSizeChanged(width, height, width, height);

			invalidate();
			activity.updateDrawing();

		} else {

			if (!isPolygonTouchFixed) {
			logText("-------------------------------------------------");
				logText("Clearing polygon drawing...");
				setPolygonTouchFixed(true);

				mPath.deleteLastPoint();
				invalidate();
				logText("after polyPointsCount : " + polyPointsCount);
logText("after mPath.getPoints().size : "  + mPath.getPoints().size());
			}

		}

	}

	/**
	 * The gradient axis runs from the origin to one eighth of the view size and mirrors beyond
	 * that, e.g. a 1080 x 1920 view gives a band to (135, 240) repeated back and forth; the
	 * integer division truncates before conversion to float.
	 */
	private Shader getGradientColor(int start_color, int end_color) {

		gradient = new LinearGradient(0f, 0f, getWidth() / 8, getHeight() / 8, start_color, end_color, Shader.TileMode.MIRROR);

		return gradient;
	}

	public void setScaleFactor(float f, float s) {

	}

	private Shader getBlurGradientColor(int start_color, int end_color) {
		gradient = new LinearGradient(0f, 0f, getWidth() / 8, getHeight() / 8, getBlurColor(start_color),
				getBlurColor(end_color), Shader.TileMode.MIRROR);
		return gradient;

	}

	/**
	 * Keeps the RGB of the stroke colour and forces alpha to 0x64, which is 100 of 255.
	 */
	private int getOnionColor(int color) {

		int alpha = 0x64;

		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Keeps the same RGB and forces alpha to 0xB4, which is 180 of 255, for the glow halo.
	 */
	private int getBlurColor(int color) {
		int alpha = 0xB4;

		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Hides the activity's static drawing image so only this view shows while the stroke grows.
	 */
	private void touch_move(float x, float y) {

		activity.drawingImageView.setVisibility(View.GONE);

		if (mPath.getPathType() == CustomPath.PathType.POLYGON) {
			addToPolygon(x, y);
		} else {
			mPath.addTo(x, y);
		}

		mX = x;
		mY = y;

		if (drawingBounds.contains((int) x, (int) y)) {
			isInDrawingArea = true;
		}

		invalidate();
	}

	/**
	 * Clamps polyPointsCount down to the path's point count before using it as the index, e.g. 5
	 * with 3 points becomes 3, so the index never passes the point count.
	 */
	private void addToPolygon(float x, float y) {

		logText("mPath.getPoints().size() : "  + mPath.getPoints().size());
		logText("polyPointsCount : " +  polyPointsCount);

		if (mPath.getPoints().size() < polyPointsCount) {
			polyPointsCount = mPath.getPoints().size();

		}
		mPath.addToPolygon(x, y, polyPointsCount);

	}

	/**
	 * Eraser strokes are always free-hand, whatever path type is selected. A polygon touch adds a
	 * vertex to the existing path, counts the first point as committed and clears the redo stack;
	 * other types reset the path and start a new stroke.
	 */
	private void touch_start(float x, float y) {
		isDrawing = true;

		activity.drawingImageView.setVisibility(View.GONE);

		if (activity.isEraser) {
			mPath.setPathType(CustomPath.PathType.FREE_DRAW);
		} else {

			mPath.setPathType(activity.pathType);
		}

		if (mPath.getPathType() == CustomPath.PathType.POLYGON) {

			addToPolygon(x, y);
			if (polyPointsCount == 0) {
				polyPointsCount++;
			}
			emptyDeletedPointsList();
			activity.startPolyDrawing();

		} else {
			polyPointsCount = 0;

			mPath.reset();
			mPath.addTo(x, y);

		}
		mX = x;
		mY = y;

		if (drawingBounds.contains((int) x, (int) y)) {
			isInDrawingArea = true;
		}
		activity.hideLayers();

		invalidate();
	}

	/**
	 * On lift, a polygon only commits its current vertex. Any other stroke gets its last point
	 * added again, is saved if it touched the drawing area, and then the path is reset and the
	 * activity refreshes.
	 */
	private void touch_up() {

		if (mPath.getPathType() == CustomPath.PathType.POLYGON) {
			polyPointsCount++;
			activity.clearCurrentDeletedPathsList();
		} else {

			mPath.addTo(mX, mY);

			if (drawingBounds.contains((int) mX, (int) mY)) {
				isInDrawingArea = true;
			}

			if (isInDrawingArea) {

				activity.savePath(mPath);

				isInDrawingArea = false;

			}

			mPath.reset();
			clearDrawing = true;

			invalidate();
			isDrawing = false;
			activity.drawingImageView.setVisibility(View.VISIBLE);

			activity.updateDrawing();

			activity.saveThumbData();
		}

	}

	/**
	 * Ends polygon mode in the activity first, even when no vertex is committed; with vertices, it
	 * saves the path if the last or any earlier touch point was inside the drawing area, then
	 * resets state as touch_up does for free-hand strokes.
	 */
	public void confirmPolygon() {
		activity.endPolyDrawing();
		if (polyPointsCount == 0) {
			return;
		}

		polyPointsCount = 0;

		emptyDeletedPointsList();

		if (drawingBounds.contains((int) mX, (int) mY)) {
			isInDrawingArea = true;
		}

		if (isInDrawingArea) {
			activity.savePath(mPath);
			isInDrawingArea = false;
		}

		mPath.reset();
		clearDrawing = true;
		invalidate();
		isDrawing = false;
		activity.drawingImageView.setVisibility(View.VISIBLE);

		activity.updateDrawing();

		activity.saveThumbData();

	}

	/**
	 * If undoing one vertex leaves a single one, that one is removed too, so the polygon never
	 * stays at one point, e.g. a count of 2 goes to 0 in one call.
	 */
	public void undoPolygonPath() {

		if (polyPointsCount == 0) {
			return;
		}

		removePolyPoint();
		if (polyPointsCount == 1) {
			removePolyPoint();
		}

		invalidate();
	}

	/**
	 * Mirrors undo's double removal: when the stack holds exactly deletedPointsMark points, two
	 * are restored. E.g. at count 2, one undo sets mark 2 and leaves a stack of 2; redo then
	 * restores both and the count returns to 2.
	 */
	public void redoPolygonPath() {

		if (list_current_deleted_points.size() == 0) {
			return;
		}

		if (list_current_deleted_points.size() == deletedPointsMark) {
			addPolyPoint();
		}

		addPolyPoint();

		invalidate();

	}

	/**
	 * Resetting the mark with the list stops redo's double-restore test from matching an old
	 * count.
	 */
	public void emptyDeletedPointsList() {
		list_current_deleted_points.clear();
		deletedPointsMark = 0;
	}

	public void setBitmap(Bitmap bm) {
		mBitmap = bm;
	}

	/**
	 * Makes onDraw outline the stored path at this index in list_current_paths; the outline
	 * appears only on frames where the stored paths are repainted.
	 */
	public void showRect(int index) {

		rectVisible = true;
		rectIndex = index;
		invalidate();
	}

	public void hideRect() {

		rectVisible = false;
		invalidate();
	}

	boolean rectVisible = false;
	int rectIndex;



}
