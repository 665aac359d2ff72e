/*
 * Renders the current frame's saved strokes, an onion skin of the previous frame's strokes and the
 * stroke being drawn, all through the activity's drawing matrix. Touches are mapped back through
 * the inverse of that matrix into drawing coordinates and added to mPath. On lift, or on
 * confirmPolygon for polygon paths, the stroke is handed to the activity through savePath,
 * updateDrawing and saveThumbData. Most shared state lives on the VideoDrawingActivity that the
 * context is cast to: the path lists, the tool settings and the one-shot flags allowDrawing and
 * onlyDrawOnion, which onDraw clears as it consumes them. Polygon drawing keeps polyPointsCount
 * and a stack of deleted points for undo and redo.
 */
package com.welledor.ig.views;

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

import com.welledor.ig.CustomPath;
import com.welledor.ig.PointFSerialized;
import com.welledor.ig.ScribblVideoPath;
import com.welledor.ig.activities.VideoDrawingActivity;

import java.util.ArrayList;

public class VideoDrawingView extends View {

    public int width;
    public int height;
    ScribblVideoPath currentScribblPath;
    ScribblVideoPath previousScribblPath;
    Path currentPath;
    CustomPath onionPath;
    public Bitmap mBitmap;
    public CustomPath mPath;
    /**
     * Passed as the index argument to mPath.addToPolygon; touch_up raises it by one, so each
     * finger lift fixes one more polygon vertex.
     */
    public int polyPointsCount = 0;
    /**
     * Stack of points removed by undoPolygonPath; redo pops from the end, so points come back in
     * reverse order of removal.
     */
    public ArrayList<PointFSerialized> list_current_deleted_points = new ArrayList<>();
    /**
     * Holds polyPointsCount as it was when the first point went onto an empty deleted stack; redo
     * compares the stack size against it.
     */
    int savedDeletedCount = 0;
    boolean polygonTouchFixed = false;
    /**
     * While true, down and move events are ignored and the lift clears the stroke instead of
     * saving it; every lift resets it.
     */
    public boolean scaling = false;
    boolean rectVisible = false;
    boolean isDrawing = false;
    int pathStyle;
    float strokeWidth;
    int pathColor, pathColor2;

    public Paint _paintSimple, _paintBlur, _paint_onion;
    /**
     * Stored sizes are halved to get pixel widths: size 20 gives a 10 px stroke, a 30 px eraser
     * and a 60 px glow halo.
     */
    float sizeDivisor = 2;
    public Paint mBitmapPaint;
    private PorterDuffXfermode eraserMode;

    DashPathEffect dashEffect;
    LinearGradient gradient;

    VideoDrawingActivity activity;
    Rect drawingArea;

    RectF boundsRect = new RectF();

    private Matrix mMatrix = new Matrix();

    private float mX, mY;
    float touchX = 0, touchY = 0;
    private static float MIN_ZOOM = 0.5f;
    private static float MAX_ZOOM = 10.0f;
    private float scaleFactor = 1.0f;

    Context context;
    private boolean isInDrawingArea = false;
    PointFSerialized lastPoint;
    int highlightIndex;

    public Paint circlePaint, rectPaint;
    public boolean isPressed = false;
    float offsetX = 0, offsetY = 0;

    private boolean clearDrawing = false;
    boolean touchEnabled = true;
    float scaleX;
    float scaleY;

    public VideoDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The BlurMaskFilter on _paintBlur is not drawn by the hardware-accelerated pipeline, so
        // this view renders in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        this.context = context;

        mPath = new CustomPath();

        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        // The view must be inflated inside a VideoDrawingActivity; any other context makes this
        // cast throw ClassCastException.
        activity = (VideoDrawingActivity) this.context;

        _paintSimple = new Paint();
        _paintSimple.setAntiAlias(true);
        _paintSimple.setDither(true);
        _paintSimple.setColor(Color.WHITE);
        _paintSimple.setStrokeWidth(20);
        _paintSimple.setStyle(Paint.Style.STROKE);
        _paintSimple.setStrokeJoin(Paint.Join.ROUND);
        _paintSimple.setStrokeCap(Paint.Cap.ROUND);

        eraserMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        // Starts from _paintSimple's round stroke settings; onDraw replaces its colour for every
        // onion path.
        _paint_onion = new Paint(_paintSimple);
        _paint_onion.setColor(Color.parseColor("#6EFFEE00"));

        _paintBlur = new Paint();
        _paintBlur.set(_paintSimple);
        _paintBlur.setColor(Color.argb(150, 200, 80, 80));
        _paintBlur.setStrokeWidth(120);
        _paintBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setDither(true);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStrokeWidth(2);
        circlePaint.setStyle(Paint.Style.STROKE);

        rectPaint = new Paint(circlePaint);
        rectPaint.setColor(Color.RED);

        // Dashes of 40 px followed by gaps of 40 px, starting 20 px into the pattern.
        dashEffect = new DashPathEffect(new float[]{40, 40}, 20);
    }

    /**
     * The index refers to activity.list_current_paths; the outline is drawn only on a pass where
     * allowDrawing is set.
     */
    public void showRect(int index) {
        highlightIndex = index;
        rectVisible = true;
        invalidate();
    }

    public void hideRect() {
        rectVisible = false;
        invalidate();
    }

    /**
     * The area is used both to clip onDraw and to decide whether a stroke touched the drawing
     * surface.
     */
    public void setRect() {
        drawingArea = new Rect(0, 0, activity.sv_width, activity.sv_height);
    }

    public VideoDrawingView(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The clip is applied before setMatrix, so it is in view coordinates and does not move
        // with the drawing matrix.
        if (drawingArea != null) canvas.clipRect(drawingArea);

        canvas.setMatrix(activity.drawingMatrix);

        canvas.save();

        // One-shot flag: clearing it means later passes, such as those triggered by touch_move,
        // skip the saved paths until the activity sets it again.
        if (activity.allowDrawing) {

            activity.allowDrawing = false;

            for (int i = 0; i < activity.list_current_paths.size(); i++) {

                currentScribblPath = activity.list_current_paths.get(i);

                // Each saved path is rebuilt from its stored points on every pass.
                currentPath = new CustomPath(currentScribblPath).createPath();

                pathStyle = currentScribblPath.getStyle();
                strokeWidth = (currentScribblPath.getSize() / sizeDivisor);
                pathColor = currentScribblPath.getColor();
                pathColor2 = currentScribblPath.getColor2();

                // _paintSimple is shared by every path, so each branch resets the xfermode, shader
                // and path effect; otherwise the previous path's settings would carry over. An
                // eraser clears pixels at three times the stroke width.
                if (currentScribblPath.isEraser()) {
                    _paintSimple.setPathEffect(null);
                    _paintSimple.setColor(Color.TRANSPARENT);
                    _paintSimple.setXfermode(eraserMode);
                    _paintSimple.setStrokeWidth(strokeWidth * 3);
                    _paintSimple.setShader(null);
                } else {
                    _paintSimple.setXfermode(null);
                    _paintSimple.setStrokeWidth(strokeWidth);

                    // Glow draws a blurred, gradient-coloured halo six times as wide first, and
                    // the white core drawn below then lies on top of it.
                    if (currentScribblPath.getGlow()) {
                        _paintSimple.setColor(Color.WHITE);
                        _paintSimple.setShader(null);

                        if (pathStyle == 0) _paintSimple.setPathEffect(null);
                        else _paintSimple.setPathEffect(dashEffect);

                        _paintBlur.setStrokeWidth(strokeWidth * 6);
                        _paintBlur.setShader(getBlurGradientColor(pathColor, pathColor2));
                        canvas.drawPath(currentPath, _paintBlur);
                    } else {
                        if (pathStyle == 0) _paintSimple.setPathEffect(null);
                        else _paintSimple.setPathEffect(dashEffect);

                        _paintSimple.setColor(pathColor);
                        _paintSimple.setShader(getGradientColor(pathColor, pathColor2));
                    }
                }

                canvas.drawPath(currentPath, _paintSimple);

                // The highlighted path gets a red box around its computed bounds.
                if (rectVisible && highlightIndex == i) {
                    currentPath.computeBounds(boundsRect, true);
                    canvas.drawRect(boundsRect, rectPaint);
                }
            }
        }

        // Onion skin needs its own one-shot flag, no scrolling, the checkbox ticked, a frame after
        // the first and at least one previous path.
        if (activity.onlyDrawOnion && !activity.isScrolling && activity.onion_checkbox.isChecked() && activity.currentPosition > 0 && activity.list_previous_paths.size() > 0) {

            activity.onlyDrawOnion = false;

            // Drawing into an offscreen layer lets an eraser stroke from the previous frame clear
            // only onion pixels, not the current strokes underneath; restoreToCount then
            // composites the layer.
            int onionLayer = canvas.saveLayer(null, null);

            for (int i = 0; i < activity.list_previous_paths.size(); i++) {

                previousScribblPath = activity.list_previous_paths.get(i);

                if (previousScribblPath.isEraser()) {
                    _paint_onion.setPathEffect(null);
                    _paint_onion.setStrokeWidth((previousScribblPath.getSize() / sizeDivisor) * 3);
                    _paint_onion.setColor(Color.TRANSPARENT);
                    _paint_onion.setXfermode(eraserMode);
                } else {
                    _paint_onion.setXfermode(null);
                    _paint_onion.setStrokeWidth(previousScribblPath.getSize() / sizeDivisor);
                    // Onion strokes use only the first colour at alpha 100 and ignore gradient and
                    // glow.
                    _paint_onion.setColor(getOnionColor(previousScribblPath.getColor()));
                    if (previousScribblPath.getStyle() == 0)
                        _paint_onion.setPathEffect(null);
                    else _paint_onion.setPathEffect(dashEffect);
                }

                onionPath = new CustomPath(previousScribblPath);

                canvas.drawPath(onionPath.createPath(), _paint_onion);
            }

            canvas.restoreToCount(onionLayer);
        }

        // touch_start hides drawingImageView, so while a finger is down the activity's drawnBitmap
        // is painted here beneath the live stroke.
        if (isDrawing && activity.drawnBitmap != null)
            canvas.drawBitmap(activity.drawnBitmap, 0, 0, mBitmapPaint);

        if (isDrawing) {

            pathStyle = activity.style;
            strokeWidth = (activity.size / sizeDivisor);

            pathColor = activity.color;
            // Without the gradient switch both ends get the same colour, so the shader paints a
            // flat colour.
            pathColor2 = (activity.switch_gradient.isChecked()) ? activity.color2 : activity.color;

            if (activity.isEraser) {
                _paintSimple.setPathEffect(null);
                _paintSimple.setColor(Color.TRANSPARENT);
                _paintSimple.setXfermode(eraserMode);
                _paintSimple.setStrokeWidth(strokeWidth * 3);
                _paintSimple.setShader(null);
                canvas.drawPath(mPath.createPath(), _paintSimple);

                if (isPressed) {
                    circlePaint.setColor(Color.RED);
                    // The ring outlines the eraser's edge: size 20 gives a 30 px eraser, so the
                    // radius is 15 - 2 = 13.
                    canvas.drawCircle(touchX, touchY, (((strokeWidth * 3) / 2) - 2), circlePaint);
                }
            } else {
                _paintSimple.setXfermode(null);
                _paintSimple.setStrokeWidth(strokeWidth);

                if (activity.glow_checkbox.isChecked()) {
                    _paintSimple.setColor(Color.WHITE);
                    _paintSimple.setShader(null);

                    if (pathStyle == 0)
                        _paintSimple.setPathEffect(null);
                    else _paintSimple.setPathEffect(dashEffect);

                    _paintBlur.setStrokeWidth(strokeWidth * 6);
                    _paintBlur.setShader(getBlurGradientColor(pathColor, pathColor2));
                    canvas.drawPath(mPath.createPath(), _paintBlur);
                } else {
                    if (pathStyle == 0) _paintSimple.setPathEffect(null);
                    else _paintSimple.setPathEffect(dashEffect);

                    _paintSimple.setColor(pathColor);
                    _paintSimple.setShader(getGradientColor(pathColor, pathColor2));
                }

                canvas.drawPath(mPath.createPath(), _paintSimple);

                // In offset mode a 20 px ring marks the point that is drawn, which is 150 units
                // above the finger.
                if (((VideoDrawingActivity) context).offset_checkbox.isChecked()) {
                    if (isPressed) {
                        circlePaint.setColor(Color.WHITE);
                        canvas.drawCircle(touchX, touchY, 20, circlePaint);
                    }
                }
            }
        }

        // Pairs with the save() made before any drawing.
        canvas.restore();
    }

    // Maps view coordinates into drawing coordinates using the inverse of the drawing matrix
    private float[] getMappedCoords(float x, float y) {

        float[] axis = new float[]{x, y};

        // If the matrix cannot be inverted, invert leaves this identity matrix in place and the
        // coordinates pass through unchanged.
        Matrix inverse = new Matrix();

        activity.drawingMatrix.invert(inverse);

        inverse.mapPoints(axis);

        return axis;
    }

    /**
     * clearDrawing calls this with the unchanged size just to rebuild drawingArea.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        setRect();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        touchX = event.getX();
        touchY = event.getY();

        float[] axis = getMappedCoords(touchX, touchY);

        touchX = axis[0];
        touchY = axis[1];

        // Draw above the finger when offset drawing is enabled
        if (activity.offset_checkbox.isChecked()) touchY = touchY - 150;

        // The mask strips the pointer index; only DOWN, MOVE and UP are handled, and every other
        // action is still consumed by returning true.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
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
            // A lift that ends a scaling gesture discards the stroke through clearDrawing, then
            // both flags are reset for the next gesture.
            case MotionEvent.ACTION_UP:

                if (!scaling) {
                    isPressed = false;
                    touch_up();
                } else {
                    isPressed = false;
                    clearDrawing();
                }

                scaling = false;
                touchEnabled = true;
                break;
        }

        return true;
    }

    private void touch_start(float x, float y) {
        isDrawing = true;
        activity.drawingImageView.setVisibility(View.GONE);

        // The eraser always draws freehand, whatever path type the activity has selected.
        if (activity.isEraser) mPath.setPathType(CustomPath.PathType.FREE_DRAW);
        else mPath.setPathType(activity.pathType);

        // On the first polygon touch the count is 0, so the point goes in at index 0 and the count
        // becomes 1. Moves then target index 1, and the lift raises the count to 2. A new vertex
        // empties the redo stack.
        if (mPath.getPathType() == CustomPath.PathType.POLYGON) {
            addToPolygon(x, y);

            if (polyPointsCount == 0) polyPointsCount++;
            emptyDeletedPointsList();
            activity.startPolyDrawing();
        } else {
            polyPointsCount = 0;
            mPath.reset();
            mPath.addTo(x, y);
        }

        mX = x;
        mY = y;

        // isInDrawingArea latches true once any sampled point falls inside the area; strokes that
        // never enter it are not saved.
        if (drawingArea.contains((int) mX, (int) mY))
            isInDrawingArea = true;

        activity.hideLayers();

        invalidate();
    }

    private void touch_move(float x, float y) {
        activity.drawingImageView.setVisibility(View.GONE);

        if (mPath.getPathType() == CustomPath.PathType.POLYGON) addToPolygon(x, y);
        else
            mPath.addTo(x, y);

        mX = x;
        mY = y;

        if (drawingArea.contains((int) mX, (int) mY))
            isInDrawingArea = true;

        invalidate();
    }


    private void touch_up() {

        // A polygon lift only fixes the current vertex; the path is saved later by confirmPolygon.
        if (mPath.getPathType() == CustomPath.PathType.POLYGON) {
            polyPointsCount++;
            activity.clearCurrentDeletedPathsList();
        } else {
            // The last touch point is added again before the stroke is finished.
            mPath.addTo(mX, mY);

            if (drawingArea.contains((int) mX, (int) mY))
                isInDrawingArea = true;

            if (isInDrawingArea) {
                // savePath runs before mPath.reset(), which clears the same object.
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
     * The activity leaves polygon mode even when no vertex was placed; after that the method
     * mirrors the freehand branch of touch_up.
     */
    public void confirmPolygon() {
        activity.endPolyDrawing();

        if (polyPointsCount == 0) return;
        polyPointsCount = 0;
        emptyDeletedPointsList();

        if (drawingArea.contains((int) mX, (int) mY))
            isInDrawingArea = true;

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
     * Removes the last vertex. If only one would remain, that is removed too: a count of 2 drops
     * to 1 and then to 0, so a lone vertex is never left.
     */
    public void undoPolygonPath() {
        if (polyPointsCount == 0) return;

        removePolyPoint();

        if (polyPointsCount == 1)
            removePolyPoint();

        invalidate();
    }

    private void removePolyPoint() {
        int savedPath = mPath.getPoints().size();
        if (savedPath <= 0) return;

        lastPoint = mPath.getPoints().get(savedPath - 1);

        // Records the vertex count only when the deleted stack starts out empty.
        if (list_current_deleted_points.size() == 0) savedDeletedCount = polyPointsCount;

        list_current_deleted_points.add(new PointFSerialized(lastPoint.x, lastPoint.y));

        polyPointsCount--;
        mPath.deleteLastPoint();
    }

    /**
     * Undoes a double removal: after undoing from a count of 2, the stack holds 2 points and
     * savedDeletedCount is 2, so redo restores both.
     */
    public void redoPolygonPath() {

        if (list_current_deleted_points.size() == 0) return;
        if (list_current_deleted_points.size() == savedDeletedCount)
            addPolyPoint();

        addPolyPoint();

        invalidate();
    }

    private void addPolyPoint() {

        // Pops the most recently deleted point and inserts it at the current vertex index.
        lastPoint = list_current_deleted_points.get(list_current_deleted_points.size() - 1);

        mPath.addToPolygon(lastPoint.x, lastPoint.y, polyPointsCount);
        polyPointsCount++;
        list_current_deleted_points.remove(list_current_deleted_points.size() - 1);
    }

    public void emptyDeletedPointsList() {
        list_current_deleted_points.clear();
        savedDeletedCount = 0;
    }

    public void clearDrawing() {
        logText("-------------------------------------------------");
        logText("before polyPointsCount : " + polyPointsCount);
        logText("before mPath.getPoints().size : " + mPath.getPoints().size());

        // The check uses the activity's selected type, not mPath's. Freehand strokes, and polygons
        // with at most one vertex, are wiped completely.
        if (activity.pathType != CustomPath.PathType.POLYGON || polyPointsCount <= 1) {
            logText("-------------------------------------------------");
            logText("Clearing drawing...");
            logText("after polyPointsCount : " + polyPointsCount);
            logText("after mPath.getPoints().size : " + mPath.getPoints().size());

            mPath.reset();

            isDrawing = false;
            onSizeChanged(width, height, width, height);

            invalidate();
            activity.updateDrawing();

        } else if (!polygonTouchFixed) {
            logText("-------------------------------------------------");
            logText("Clearing polygon drawing...");
            setPolygonTouchFixed(true);

            mPath.deleteLastPoint();
            invalidate();
            logText("after polyPointsCount : " + polyPointsCount);
            logText("after mPath.getPoints().size : " + mPath.getPoints().size());
        }
    }

    /**
     * The gradient runs from the origin to an eighth of the view size and mirrors beyond that: in
     * an 800x1600 view it ends at (100, 200), so colour bands repeat along that diagonal in
     * drawing coordinates.
     */
    private Shader getGradientColor(int color1, int color2) {
        gradient = new LinearGradient(0, 0, getWidth() / 8, getHeight() / 8, color1, color2, Shader.TileMode.MIRROR);
        return gradient;
    }

    private Shader getBlurGradientColor(int color1, int color2) {
        gradient = new LinearGradient(0, 0, getWidth() / 8, getHeight() / 8, getBlurColor(color1), getBlurColor(color2), Shader.TileMode.MIRROR);
        return gradient;
    }

    /**
     * Keeps the RGB and sets alpha to 180 for the glow halo.
     */
    private int getBlurColor(int color) {
        return Color.argb(180, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Keeps the RGB and sets alpha to 100 for onion strokes.
     */
    private int getOnionColor(int color) {
        return Color.argb(100, Color.red(color), Color.green(color), Color.blue(color));
    }

    private View getDrawingHolder() {
        return ((VideoDrawingActivity) context).full_drawing_view;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    private void logText(String s) {
    }

    private void addToPolygon(float x, float y) {
        logText("mPath.getPoints().size() : " + mPath.getPoints().size());
        logText("polyPointsCount : " + polyPointsCount);

        if (mPath.getPoints().size() < polyPointsCount) polyPointsCount = mPath.getPoints().size();

        mPath.addToPolygon(x, y, polyPointsCount);

    }

    /**
     * Unfixing resynchronises the vertex count with the path's point count, and a count of zero
     * takes the activity out of polygon mode.
     */
    public void setPolygonTouchFixed(boolean tof) {
        logText("setPolygonTouchFixed : " + tof);

        polygonTouchFixed = tof;

        if (!tof && polyPointsCount != mPath.getPoints().size())
            polyPointsCount = mPath.getPoints().size();

        if (polyPointsCount == 0) activity.endPolyDrawing();
    }

    public void setScaleFactor(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }
}
