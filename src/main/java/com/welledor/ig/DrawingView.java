/*
 * Provides a zoomable freehand drawing surface. Touches are mapped through the inverse of the zoom
 * matrix and built into a smoothed path. Each stroke is reported to the hosting
 * PhotoDrawingActivity through store_start, store_pts and store_end, and the activity keeps
 * finished strokes in listPaths and listPathSettings. onDraw replays those stored strokes with
 * their own style, size and colour, then draws the stroke in progress with the activity's current
 * settings. Two-finger gestures go to a ScaleGestureDetector whose listener updates mMatrix and
 * sets zooming, which blocks stroke capture until the next ACTION_UP. The context is cast to
 * PhotoDrawingActivity on every draw and touch.
 */
package com.welledor.ig;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.welledor.ig.activities.PhotoDrawingActivity;

public class DrawingView extends View {

    /**
     * Minimum movement along either axis, in mapped drawing units, before touch_move extends the
     * path; smaller jitter is ignored.
     */
    private static final float TOUCH_TOLERANCE = 4;
    /**
     * Bounds for the cumulative scaleFactor, enforced in onScale.
     */
    private static float MAX_ZOOM = 5.f;
    private static float MIN_ZOOM = 0.5f;
    public Path mPath;
    public Paint _paintSimple;
    public Paint _paintBlur;
    public int width;
    public int height;
    float touchX = 0;
    float touchY = 0;
    Context context;
    DashPathEffect dashEffect;
    /**
     * Last point accepted into mPath; touch_move uses it as the quadratic control point and
     * touch_up ends the stroke on it.
     */
    private float mX, mY;
    public Paint circlePaint;
    /**
     * Zoom relative to the last reset, clamped to MIN_ZOOM..MAX_ZOOM after each scale event.
     */
    private float scaleFactor = 1.f;
    private ScaleGestureDetector detector;
    public Paint mBitmapPaint;
    /**
     * True while a finger is drawing; the offset cursor circle is shown only while it is set.
     */
    boolean touching = false;
    public Bitmap mBitmap;
    /**
     * Set by onScale; while true, down and move events draw nothing and ACTION_UP discards the
     * stroke, and every ACTION_UP clears it again.
     */
    boolean zooming = false;
    /**
     * Pinch focus from the previous scale event, used to turn finger movement during a pinch into
     * panning.
     */
    float focusX = 0.f;
    float focusY = 0.f;

    /**
     * View transform for zoom and pan; onDraw applies it to the canvas and getMappedCoords inverts
     * it for touch input.
     */
    private Matrix mMatrix = new Matrix();

    public DrawingView(Context context) {
        super(context);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null); //Disable Hardware Acceleration required for blur filter on paint
        this.context = context;
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        // Only events with exactly two pointers are passed to this detector, in onTouchEvent.
        detector = new ScaleGestureDetector(this.context, new ScaleListener());
        _paintSimple = new Paint();
        _paintSimple.setAntiAlias(true);
        _paintSimple.setDither(true);
        _paintSimple.setColor(Color.WHITE);
        _paintSimple.setStrokeWidth(20f);
        _paintSimple.setStyle(Paint.Style.STROKE);
        _paintSimple.setStrokeJoin(Paint.Join.ROUND);
        _paintSimple.setStrokeCap(Paint.Cap.ROUND);

        // The blur paint copies the simple paint's anti-aliasing, stroke style, join and cap, then
        // gets a wider width and a blur mask so it can be drawn under a stroke as a glow.
        _paintBlur = new Paint();
        _paintBlur.set(_paintSimple);
        _paintBlur.setColor(Color.argb(150, 200, 80, 80));
        _paintBlur.setStrokeWidth(120f);
        _paintBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        circlePaint = new Paint();
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStrokeWidth(5f);
        circlePaint.setStyle(Paint.Style.STROKE);

        // Dashes 40 units long with 40-unit gaps, starting 20 units into the pattern.
        dashEffect = new DashPathEffect(new float[]{40, 40}, 20);

    }

    /**
     * Keeps the RGB channels and forces alpha to 150, so the halo is translucent; for example
     * opaque argb(255, 51, 102, 153) becomes argb(150, 51, 102, 153).
     */
    private int getBlurColor(int color) {

        int redColor = (color >> 16) & 0xFF;
        int greenColor = (color >> 8) & 0xFF;
        int blueColor = (color >> 0) & 0xFF;

        color = Color.argb(150, redColor, greenColor, blueColor);
        return color;
    }

    /**
     * Converts a screen point to drawing coordinates with the inverse of mMatrix; for example,
     * with a plain 2x scale, a touch at (200, 100) maps to (100, 50), so strokes line up with the
     * zoomed content.
     */
    private float[] getMappedCoords(float x, float y) {
        float[] pts = {x, y};

        Matrix itemMatrix = new Matrix();
        mMatrix.invert(itemMatrix);
        itemMatrix.mapPoints(pts);
        return pts;
    }

    private void logText(String message) {
    }

    private void showResetView() {
        ((PhotoDrawingActivity) context).showResetView();
    }

    /**
     * Smooths the stroke by using the previous point as the control point and the midpoint as the
     * end; moving from mX=10 to x=20 adds a curve ending at 15.
     */
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    /**
     * Only one stroke in progress is held here, so each new touch starts the path again; finished
     * strokes live in the activity's lists.
     */
    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    /**
     * Extends the path from the last midpoint to the last accepted point, so the stroke reaches
     * where the finger stopped.
     */
    private void touch_up() {
        mPath.lineTo(mX, mY);
    }

    /**
     * Re-running onSizeChanged with the current size publishes it to the activity again before the
     * redraw.
     */
    public void clearDrawing() {
        mPath.reset();
        onSizeChanged(width, height, width, height);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The matrix is set before clipping and drawing, so the clip, the bitmap and all strokes
        // are zoomed and panned together.
        canvas.setMatrix(mMatrix);
        canvas.save();
        // Clips to a width-by-height area shifted by the activity's adjustment, which is where the
        // bitmap is drawn, so strokes outside the image are hidden.
        canvas.clipRect(((PhotoDrawingActivity) context).x_adjustment, ((PhotoDrawingActivity) context).y_adjustment,
                width + ((PhotoDrawingActivity) context).x_adjustment,
                height + ((PhotoDrawingActivity) context).y_adjustment);

        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, ((PhotoDrawingActivity) context).x_adjustment,
                    ((PhotoDrawingActivity) context).y_adjustment, mBitmapPaint);
        }
        boolean blurActive = false;
        // listPaths and listPathSettings are parallel lists: the settings at index pos describe
        // the path at the same index.
        for (int pos = 0; pos < ((PhotoDrawingActivity) context).listPaths.size(); pos++) {
            Path pathD = ((PhotoDrawingActivity) context).listPaths.get(pos);

            int styleType = ((PhotoDrawingActivity) context).listPathSettings.get(pos).getStyle();
            float pathSize = ((PhotoDrawingActivity) context).listPathSettings.get(pos).getSize();

            _paintSimple.setStrokeWidth(pathSize);

            // Style codes: 0 is a solid coloured line; 1 is a white core over a blurred coloured
            // halo; 2 is a dashed coloured line; 3 reuses whatever colour and effect the previous
            // stroke left on the paint.
            if (styleType == 0) {
                _paintSimple.setColor(((PhotoDrawingActivity) context).listPathSettings.get(pos).getColor());
                _paintSimple.setPathEffect(null);
                blurActive = false;
            } else if (styleType == 1) {
                _paintSimple.setColor(Color.WHITE);
                _paintSimple.setPathEffect(null);

                // The halo is six times the stroke width; a stroke of size 20 gets a 120-wide
                // blurred halo.
                _paintBlur.setStrokeWidth(pathSize * 6);
                int currentColor = ((PhotoDrawingActivity) context).listPathSettings.get(pos).getColor();
                currentColor = getBlurColor(currentColor);
                _paintBlur.setColor(currentColor);
                blurActive = true;
            } else if (styleType == 2) {
                _paintSimple.setPathEffect(dashEffect);
                _paintSimple.setColor(((PhotoDrawingActivity) context).listPathSettings.get(pos).getColor());
                blurActive = false;
            } else if (styleType == 3) {
                blurActive = false;
            }

            // The halo is drawn first so the white core sits on top of it.
            if (blurActive) {
                canvas.drawPath(pathD, _paintBlur);
            }
            canvas.drawPath(pathD, _paintSimple);
        }
        // The stroke in progress is hidden during a pinch; here any style other than 0 and 1 is
        // drawn dashed, including 3.
        if (!zooming) {
            int style_current = ((PhotoDrawingActivity) context).setting_style;
            float size_current = ((PhotoDrawingActivity) context).setting_size;
            _paintSimple.setStrokeWidth(size_current);
            // If style effect is normal
            if (style_current == 0) {
                _paintSimple.setColor(((PhotoDrawingActivity) context).setting_color);
                _paintSimple.setPathEffect(null);
                blurActive = false;
            } else if (style_current == 1) {
                _paintSimple.setColor(Color.WHITE);
                _paintSimple.setPathEffect(null);
                _paintBlur.setStrokeWidth(size_current * 6);
                int currentColor = ((PhotoDrawingActivity) context).setting_color;
                currentColor = getBlurColor(currentColor);
                _paintBlur.setColor(currentColor);
                blurActive = true;
            } else {
                _paintSimple.setPathEffect(dashEffect);
                _paintSimple.setColor(((PhotoDrawingActivity) context).setting_color);
                blurActive = false;
            }

            if (blurActive) {
                canvas.drawPath(mPath, _paintBlur);
            }
            canvas.drawPath(mPath, _paintSimple);
            // In offset mode, a 20-radius ring marks the finger position while the stroke is drawn
            // 150 units above it.
            if (((PhotoDrawingActivity) context).offset_checkbox.isChecked() && touching)
                canvas.drawCircle(touchX, touchY, 20f, circlePaint);
        }
        // Pairs with the save before clipRect, so the clip does not carry over to later drawing.
        canvas.restore();
    }

    /**
     * Besides storing its own size, the view pushes its size to the activity's canvasWidth and
     * canvasHeight.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldwidth, int oldheight) {
        super.onSizeChanged(w, h, oldwidth, oldheight);
        width = w;
        height = h;
        ((PhotoDrawingActivity) context).canvasHeight = height;
        ((PhotoDrawingActivity) context).canvasWidth = width;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();

        // Coordinates are mapped before use, so the stroke, the stored points and the cursor
        // circle are all in drawing space.
        float mappedCoords[] = getMappedCoords(touchX, touchY);

        touchX = mappedCoords[0];
        touchY = mappedCoords[1];
        // Offset mode shifts the stroke 150 units up so it is not hidden under the finger.
        if (((PhotoDrawingActivity) context).offset_checkbox.isChecked()) {
            touchY -= 150;
        }

        if (event.getPointerCount() == 2) {
            detector.onTouchEvent(event);
        }
        // Masking drops the pointer-index bits, so only the basic action decides the case.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (!zooming) {
                    touching = true;
                    touch_start(touchX, touchY);
                    ((PhotoDrawingActivity) context).store_start(touchX, touchY);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!zooming) {
                    touching = true;
                    touch_move(touchX, touchY);
                    ((PhotoDrawingActivity) context).store_pts(touchX, touchY);
                    invalidate();
                }
                break;
            // A normal stroke is closed and handed to the activity through store_end, then the
            // local path is reset because the activity now draws it from its list.
            case MotionEvent.ACTION_UP:
                if (!zooming) {
                    touching = false;
                    touch_up();
                    ((PhotoDrawingActivity) context).store_end();
                    mPath.reset();
                    invalidate();
                } else {
                    touching = false;
                    clearDrawing();
                }
                zooming = false;
                break;
        }
        // Every event is consumed so the view keeps receiving the rest of the gesture.
        return true;
    }

    public void resetZoom() {
        logText("Reset zoom");
        // setScale replaces the whole matrix, so any pan translation is cleared along with the
        // zoom.
        mMatrix.setScale(1, 1);
        scaleFactor = 1.f;
        invalidate();
    }

    /**
     * Does not trigger a redraw; the new bitmap appears on the next invalidate.
     */
    public void setBitmap(Bitmap bmp) {
        mBitmap = bmp;
    }

    public void setColor(Integer color) {
        _paintSimple.setColor(color);
    }

    /**
     * Turns pinch gestures into zoom around the fingers' centre plus panning from the movement of
     * that centre.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Recording the starting focus makes the pan shift of the first onScale zero.
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Marking zooming here stops the pinch's pointer moves from being drawn and makes its
            // ACTION_UP discard the stroke.
            zooming = true;
            scaleFactor *= detector.getScaleFactor();

            Matrix transformationMatrix = new Matrix();
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

            //Zoom focus is where the fingers are centered,
            transformationMatrix.postTranslate(-focusX, -focusY);
            // The checked value already includes this event's factor, so a step that would leave
            // the bounds is skipped: at 4.8 with factor 1.1 the product 5.28 is out of range, no
            // scale is applied, and scaleFactor is clamped to 5.
            if (DrawingView.this.scaleFactor >= MIN_ZOOM && DrawingView.this.scaleFactor <= MAX_ZOOM) {
                transformationMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor());
            }
            DrawingView.this.scaleFactor = Math.max(MIN_ZOOM, Math.min(DrawingView.this.scaleFactor, MAX_ZOOM));

            // Adding focus shift to allow for scrolling with two pointers down.
            float focusShiftX = focusX - DrawingView.this.focusX;
            float focusShiftY = focusY - DrawingView.this.focusY;
            // Moving back to the focus plus its movement since the last event keeps zoom centred
            // on the fingers and lets a two-finger drag pan the view.
            transformationMatrix.postTranslate(focusX + focusShiftX, focusY + focusShiftY);
            // postConcat applies this step on top of the accumulated zoom and pan.
            DrawingView.this.mMatrix.postConcat(transformationMatrix);
            DrawingView.this.focusX = focusX;
            DrawingView.this.focusY = focusY;
            // Asks the activity to show its control for resetting the zoom.
            showResetView();
            invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    }

}
