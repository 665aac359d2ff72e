/*
 * The live drawing surface. Single-finger touches are mapped through the inverse of the zoom
 * matrix into image coordinates and built into a smoothed path. Each point is also reported to the
 * activity through store_start, store_pts and store_end. onDraw applies the zoom matrix and clips
 * to the image rectangle offset by the activity's adjustments. It then draws the background
 * bitmap, every stored path from the activity's parallel listPaths and listPathSettings, and
 * finally the stroke in progress using the activity's current settings. Two-finger events go to a
 * ScaleGestureDetector that zooms and pans by updating mMatrix. Once scaling starts, drawing is
 * suppressed, and a stroke that overlapped it is discarded when the gesture ends.
 */
package com.welledor.ig.views;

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

/**
 * Accepts user touch input and draws to a canvas
 */
public class PhotoDrawingView extends View {
    /**
     * Last size seen by onSizeChanged. It is used for the clip rectangle and also copied into the
     * activity's canvasWidth and canvasHeight.
     */
    public int width, height;
    public Bitmap mBitmap;
    public Path mPath;

    Context activity;

    /**
     * In touch_move, a move smaller than 4 units on both axes is ignored.
     */
    private static final float TOUCH_TOLERANCE = 4;
    /**
     * Last accepted point of the current stroke. It becomes the control point of the next
     * quadratic segment.
     */
    private float mX, mY;

    /**
     * Last touch position in image coordinates, after the optional 150-unit offset. The cursor
     * ring is drawn here.
     */
    float touchX = 0, touchY = 0;
    /**
     * Accumulated zoom, clamped to the range MIN_ZOOM to MAX_ZOOM after each scale step.
     */
    private float scaleFactor = 1.f;
    private ScaleGestureDetector detector;
    boolean isDrawing = false;
    /**
     * Set by the scale listener and cleared only on ACTION_UP. While it is true, touches do not
     * draw and onDraw skips the stroke in progress.
     */
    boolean isScaling = false;
    private static float MIN_ZOOM = 0.5f;
    private static float MAX_ZOOM = 5.0f;
    /**
     * Focus of the previous scale event. The difference from the current focus gives the pan
     * distance.
     */
    float lastFocusX = 0, lastFocusY = 0;

    /**
     * Transform from image coordinates to screen coordinates. onDraw applies it, and
     * getMappedCoords inverts it for touches.
     */
    private Matrix mMatrix = new Matrix();

    DashPathEffect dashEffect;

    public PhotoDrawingView(Context c, AttributeSet attrs) {
        super(c, attrs);


        // A software layer lets the BlurMaskFilter on _paintBlur render.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        this.activity = c;

        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        detector = new ScaleGestureDetector(activity, new ScaleListener());

        _paintSimple = new Paint();
        _paintSimple.setAntiAlias(true);
        _paintSimple.setDither(true);
        _paintSimple.setColor(Color.WHITE);
        _paintSimple.setStrokeWidth(20);
        _paintSimple.setStyle(Paint.Style.STROKE);
        _paintSimple.setStrokeJoin(Paint.Join.ROUND);
        _paintSimple.setStrokeCap(Paint.Cap.ROUND);

        _paintBlur = new Paint();
        // Copies the anti-alias, stroke, join and cap settings from _paintSimple before overriding
        // colour, width and the blur mask.
        _paintBlur.set(_paintSimple);
        _paintBlur.setColor(Color.argb(150, 200, 80, 80));
        _paintBlur.setStrokeWidth(120);
        _paintBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        circlePaint = new Paint();
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStrokeWidth(5);
        circlePaint.setStyle(Paint.Style.STROKE);

        // 40 on, 40 off, phase 20, in image units. The dashes therefore grow and shrink with the
        // zoom.
        dashEffect = new DashPathEffect(new float[]{40, 40}, 20);
    }

    public PhotoDrawingView(Context context) {
        this(context, null);
    }

    /**
     * Keeps the red, green and blue channels and sets the alpha to 150. For example, 0xFFFF0000
     * becomes Color.argb(150, 255, 0, 0).
     */
    private int getBlurColor(int color) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = (color) & 0xFF;

        return Color.argb(150, red, green, blue);
    }

    /**
     * Handles scale touch
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            isScaling = true;

            // The product is formed before clamping, so the range check below sees the value this
            // step would reach.
            scaleFactor *= detector.getScaleFactor();

            Matrix transformationMatrix = new Matrix();
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

//Zoom focus is where the fingers are centered,
            transformationMatrix.postTranslate(-focusX, -focusY);
            // The scale step is applied only while the accumulated factor stays in range. For
            // example, at 4.8 a step of 1.1 reaches 5.28, so only the translation is applied and
            // scaleFactor is clamped to 5.
            if (scaleFactor < MIN_ZOOM || scaleFactor > MAX_ZOOM) {

            } else {
                transformationMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor());
            }

            scaleFactor = Math.max(MIN_ZOOM, Math.min(scaleFactor, MAX_ZOOM));

/* Adding focus shift to allow for scrolling with two pointers down. */
            float focusShiftX = focusX - lastFocusX;
            float focusShiftY = focusY - lastFocusY;
            // Together with the earlier translate by -focus, the net shift is the focus movement.
            // If the focus moves from 100 to 110, the content pans 10 pixels along with the
            // fingers.
            transformationMatrix.postTranslate(focusX + focusShiftX, focusY + focusShiftY);
            // postConcat adds this step to the existing zoom in screen space, so zoom and pan
            // build up over the gesture.
            getZoomMatrix(PhotoDrawingView.this).postConcat(transformationMatrix);
            lastFocusX = focusX;
            lastFocusY = focusY;

            triggerShowResetView(PhotoDrawingView.this);

            invalidate();

            return true;

        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Starting from the current focus means the first onScale of a gesture has no pan jump
            // left over from an earlier gesture.
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    }

    private void showResetView() {
        ((PhotoDrawingActivity) activity).showResetView();
    }

    private void logText(String msg) {
    }


    /**
     * Maps a screen point into image coordinates. With a scale of 2 and no translation, (200,100)
     * maps to (100,50). If mMatrix cannot be inverted, the inverse stays the identity and the
     * point passes through unchanged.
     */
    private float[] getMappedCoords(float x, float y) {
        float[] inPt = new float[]{x, y};

        Matrix inverse = new Matrix();
        mMatrix.invert(inverse);

        inverse.mapPoints(inPt);
        return inPt;
    }

    private void touch_start(float x, float y) {
        // The path is reset so it holds only the current stroke.
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves towards the midpoint, using the previous point as the control point, which
            // smooths the line. From (0,0) to (10,0), the curve has control (0,0) and ends at
            // (5,0).
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }

    }

    private void touch_up() {
        // Closes the stroke at the last accepted point, which the final midpoint curve did not
        // reach.
        mPath.lineTo(mX, mY);
    }

    /**
     * Clears the drawing and calls invalidate to redraw
     */
    public void clearDrawing() {
        mPath.reset();
        // Calling onSizeChanged again with the same size only re-stores the dimensions, including
        // in the activity. It does not clear the activity's stored path lists.
        onSizeChanged(width, height, width, height);
        invalidate();
    }

    public Paint mBitmapPaint;
    public Paint _paintSimple, _paintBlur, circlePaint;

    /**
     * Draws the bitmap and paths
     *
     * @param canvas The canvas to draw on
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // setMatrix is called before save, so restore removes only the clip. The matrix is set
        // again at the start of each draw.
        canvas.setMatrix(mMatrix);

        //clip the out of bounds part
        canvas.save();
        // Clips to the image rectangle, offset by the activity's adjustments, so strokes outside
        // the picture are not shown.
        canvas.clipRect(((PhotoDrawingActivity) activity).x_adjustment, ((PhotoDrawingActivity) activity).y_adjustment, width + ((PhotoDrawingActivity) activity).x_adjustment, height + ((PhotoDrawingActivity) activity).y_adjustment);


        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, ((PhotoDrawingActivity) activity).x_adjustment, ((PhotoDrawingActivity) activity).y_adjustment, mBitmapPaint);
        }


        // listPathSettings is read at the same index, so it must have at least as many entries as
        // listPaths.
        int numPaths = ((PhotoDrawingActivity) activity).listPaths.size();

        // an unknown style keeps the blur mode of the previous path
        boolean blurMode = false;
        // For lasso (3) and unknown styles, the colour and path effect are also left over from the
        // previous path. Only the stroke width is set for them.
        for (int i = 0; i < numPaths; i++) {//redraw stored paths
            Path p = ((PhotoDrawingActivity) activity).listPaths.get(i);
            int style_setting = ((PhotoDrawingActivity) activity).listPathSettings.get(i).getStyle();
            float size_setting = ((PhotoDrawingActivity) activity).listPathSettings.get(i).getSize();
            _paintSimple.setStrokeWidth(size_setting);

            if (style_setting == 0) { //solid
                _paintSimple.setColor(((PhotoDrawingActivity) activity).listPathSettings.get(i).getColor());
                _paintSimple.setPathEffect(null);
                blurMode = false;
            } else if (style_setting == 1) { //blurred
                _paintSimple.setColor(Color.WHITE);
                _paintSimple.setPathEffect(null);
                // The glow is six times the stroke width. A size of 20 gives the 120 width set in
                // the constructor.
                _paintBlur.setStrokeWidth(size_setting * 6);
                _paintBlur.setColor(getBlurColor(((PhotoDrawingActivity) activity).listPathSettings.get(i).getColor()));
                blurMode = true;
            } else if (style_setting == 2) { // dashed
                _paintSimple.setPathEffect(dashEffect);
                _paintSimple.setColor(((PhotoDrawingActivity) activity).listPathSettings.get(i).getColor());
                blurMode = false;
            } else if (style_setting == 3) { // lasso

                blurMode = false;
            }
            if (blurMode) {
                canvas.drawPath(p, _paintBlur);
            }
            canvas.drawPath(p, _paintSimple);
        }


        // The stroke in progress uses the activity's current settings. Unlike the loop above, any
        // style other than 0 or 1, including 3, is drawn dashed here.
        if (!isScaling) {
            int style_setting = ((PhotoDrawingActivity) activity).setting_style;
            float size_setting = ((PhotoDrawingActivity) activity).setting_size;
            _paintSimple.setStrokeWidth(size_setting);

            if (style_setting == 0) { //solid
                _paintSimple.setColor(((PhotoDrawingActivity) activity).setting_color);
                _paintSimple.setPathEffect(null);

            } else if (style_setting == 1) { //blurred
                _paintSimple.setColor(Color.WHITE);
                _paintSimple.setPathEffect(null);
                _paintBlur.setStrokeWidth(size_setting * 6);
                _paintBlur.setColor(getBlurColor(((PhotoDrawingActivity) activity).setting_color));
                canvas.drawPath(mPath, _paintBlur);


            } else { //dashed
                _paintSimple.setPathEffect(dashEffect);
                _paintSimple.setColor(((PhotoDrawingActivity) activity).setting_color);
            }
            canvas.drawPath(mPath, _paintSimple);

            // When the offset checkbox is checked, the stroke is drawn 150 units above the finger.
            // A ring marks that point while drawing.
            if (((PhotoDrawingActivity) activity).offset_checkbox.isChecked()) {

                if (isDrawing) {
                    canvas.drawCircle(touchX, touchY, 20, circlePaint);

                }

            }
        }

        canvas.restore();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        ((PhotoDrawingActivity) activity).canvasHeight = h;
        ((PhotoDrawingActivity) activity).canvasWidth = w;
    }

    /**
     * Checks for user touches on the canvas and draws the touch input
     *
     * @param event The Motion event
     * @return return true
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();

        // Mapping happens before the offset, so the 150 units are image units. At zoom 2 the
        // stroke appears 300 screen pixels above the finger.
        float[] newCoordinates = getMappedCoords(touchX, touchY);
        touchX = newCoordinates[0];
        touchY = newCoordinates[1];

        if (((PhotoDrawingActivity) activity).offset_checkbox.isChecked()) {
            touchY -= 150;
        }

        // Only events with exactly two pointers reach the detector, so scaling is recognised only
        // during two-finger contact.
        if (event.getPointerCount() == 2) {
            detector.onTouchEvent(event);
        }

        int action = event.getAction();
        // Masking removes the pointer index bits. Pointer-down and pointer-up actions have no case
        // here and do nothing.
        switch (action & MotionEvent.ACTION_MASK) {


            case MotionEvent.ACTION_DOWN:

                // A stroke starts only if no scale is in progress. isScaling is still set if a
                // scale ended without an ACTION_UP.
                if (!isScaling) {
                    isDrawing = true;
                    touch_start(touchX, touchY);
                    ((PhotoDrawingActivity) activity).store_start(touchX, touchY);
                    invalidate();

                }
                break;

            case MotionEvent.ACTION_MOVE:

                if (!isScaling) {
                    isDrawing = true;
                    touch_move(touchX, touchY);
                    ((PhotoDrawingActivity) activity).store_pts(touchX, touchY);

                    invalidate();
                }

                break;

            case MotionEvent.ACTION_UP:

                if (!isScaling) {
                    isDrawing = false;

                    touch_up();
                    ((PhotoDrawingActivity) activity).store_end();



                    // The preview path is emptied once the end has been reported to the activity.
                    mPath.reset();
                    invalidate();
                } else {
                    isDrawing = false;
                    clearDrawing();
                }
                isScaling = false;
        }
        return true;
    }

    public void resetZoom() {
        logText("Reset zoom");
        // setScale(1,1) sets the matrix to the identity, removing any pan as well as the zoom.
        mMatrix.setScale(1.0f, 1.0f);//  reset.
        scaleFactor = 1.f;
        invalidate();
    }

    public void setBitmap(Bitmap bm) {
        mBitmap = bm;

    }

    public void setColor(Integer eachColor) {
        _paintSimple.setColor(eachColor);
    }

    /**
     * Package-level accessors, used by ScaleListener to reach the enclosing view's matrix and
     * reset hook.
     */
    static Matrix getZoomMatrix(PhotoDrawingView view) {
        return view.mMatrix;
    }

    static float getScaleFactor(PhotoDrawingView view) {
        return view.scaleFactor;
    }

    static void setScaleFactor(PhotoDrawingView view, float scaleFactor) {
        view.scaleFactor = scaleFactor;
    }

    static void triggerShowResetView(PhotoDrawingView view) {
        view.showResetView();
    }

    static float getMaxZoom() {
        return MAX_ZOOM;
    }

    static float getMinZoom() {
        return MIN_ZOOM;
    }
}
