/*
 * Renders a frame's list of ScribblVideoPath strokes as a scaled thumbnail inside
 * VideoDrawingActivity. Call setScaleFactor before setList, since setList fixes the matrix and
 * dash spacing from the current factors. onDraw rebuilds and transforms each stroke, then draws it
 * in list order with eraser, glow or gradient styling on shared Paint objects. Unlike the export
 * view, gradient extent follows this view's own width and height, and erasers draw three times
 * wider.
 */
package com.welledor.ig.views;

import android.content.Context;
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
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.welledor.ig.CustomPath;
import com.welledor.ig.ScribblVideoPath;
import com.welledor.ig.activities.VideoDrawingActivity;

import java.util.ArrayList;

public class VideoFrameThumbView extends View {

    private ArrayList<ScribblVideoPath> list_current_paths;
    public int width;
    public int height;
    float size;
    float sizeDivisor = 2;
    int color, color2;
    LinearGradient gradient;
    int style;
    DashPathEffect dashEffect;
    public CustomPath mPath;
    public Paint mBitmapPaint;
    public Paint _paintSimple;
    private PorterDuffXfermode eraserMode;
    public Paint _paintBlur;
    VideoDrawingActivity activity;
    Context context;
    ScribblVideoPath currentPath;
    RectF bounds;
    Matrix matrix;
    Path path;
    float scaleX,scaleY;

    public VideoFrameThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Software layer so the blurred glow and the CLEAR eraser render as intended.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.context=context;
        mPath = new CustomPath();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        // Throws ClassCastException unless the view's Context is a VideoDrawingActivity.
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

        _paintBlur = new Paint();
        // Copies the stroke style from _paintSimple before overriding colour, width and blur.
        // onDraw replaces the width and shader per glow stroke.
        _paintBlur.set(_paintSimple);
        _paintBlur.setColor(Color.argb(150, 200, 80, 80));
        _paintBlur.setStrokeWidth(120F);
        _paintBlur.setMaskFilter(new BlurMaskFilter(15.0f, BlurMaskFilter.Blur.NORMAL));

        // Default dash of 40 on, 40 off, phase 20, replaced by a scaled one in setList.
        dashEffect = new DashPathEffect(new float[]{40, 40}, 20);


    }

    public VideoFrameThumbView(Context context) {
        this(context, null);
    }

    private void logText(String text) {
    }

    /**
     * Replaces alpha with 180 and keeps RGB: opaque 0xFF00FF00 becomes argb(180, 0, 255, 0).
     */
    private int getBlurColor(int color) {
        float a = 180;
        float r = (color >> 16) & 0xff;
        float g = (color >> 8) & 0xff;
        float b = color & 0xff;

        return Color.argb((int) a, (int) r, (int) g, (int) b);

    }

    //Linear Gradient ( Glow )
    private Shader getBlurGradientColor(int color, int color2) {

        // The gradient ends at an eighth of the view's current size; a 200x400 thumbnail ends at
        // (25, 50) and mirrors from there. A zero-size view gives a zero-length gradient.
        gradient = new LinearGradient(0,
                0,
                getWidth() / 8,
                getHeight() / 8,
                getBlurColor(color),
                getBlurColor(color2),
                Shader.TileMode.MIRROR
        );
        return gradient;

    }


    //Linear Gradient (No Glow)
    private Shader getGradientColor(int color, int color2) {

        // Same extent as the glow gradient, using the stroke colours unchanged.
        gradient = new LinearGradient(0,
                0,
                getWidth() / 8,
                getHeight() / 8,
                color,
                (color2),
                Shader.TileMode.MIRROR
        );
        return gradient;

    }

    /**
     * Only mPath is reset and width and height are reassigned to themselves; the stroke list
     * remains, so the invalidate redraws it.
     */
    public void clearDrawing() {

        mPath.reset();
        onSizeChanged(width, height, width, height);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        if (list_current_paths != null)
            for (int i = 0; i < list_current_paths.size(); i++) {
                currentPath = list_current_paths.get(i);
                style = currentPath.getStyle();
                // scaleX 0.25 with stroke size 40 gives 0.25*40/2 = 5 px; scaleY affects geometry
                // through the matrix but not width.
                size = (scaleX * currentPath.getSize()) / sizeDivisor;
                color = currentPath.getColor();
                color2 = currentPath.getColor2();
                path = new CustomPath(currentPath).createPath();
                // matrix exists only after setList, which is also what makes the list non-null.
                path.transform(matrix);
                _paintSimple.setStrokeWidth(size);
                if (currentPath.isEraser()) {
                    _paintSimple.setPathEffect(null);
                    _paintSimple.setColor(Color.TRANSPARENT);
                    _paintSimple.setXfermode(eraserMode);
                    // Erasers are widened to three times the scaled size, e.g. 5 px becomes 15 px,
                    // and clear earlier strokes beneath them.
                    _paintSimple.setStrokeWidth(size * 3f);
                    _paintSimple.setShader(null);
                } else {

                    _paintSimple.setXfermode(null);
                    // Restores the base width after an eraser stroke left the shared paint at
                    // triple width.
                    _paintSimple.setStrokeWidth(size);

                    // Glow draws a six-times-wider blurred halo with the translucent gradient,
                    // then a white core from the shared drawPath below.
                    if (currentPath.getGlow()) {
                        _paintSimple.setColor(Color.WHITE);
                        _paintSimple.setShader(null);
                        if (style == 0)
                            _paintSimple.setPathEffect(null);
                        else
                            _paintSimple.setPathEffect(dashEffect);
                        _paintBlur.setStrokeWidth(size * 6f);
                        _paintBlur.setShader(getBlurGradientColor(color, color2));
                        canvas.drawPath(path, _paintBlur);
                    } else {
                        if (style == 0)
                            _paintSimple.setPathEffect(null);
                        else
                            _paintSimple.setPathEffect(dashEffect);
                        _paintSimple.setColor(color);
                        _paintSimple.setShader(getGradientColor(color, color2));
                    }
                }
                // Single draw shared by the eraser, glow core and plain gradient branches.
                canvas.drawPath(path, _paintSimple);
            }


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;


    }

    /**
     * Scales about (0, 0), the centre of an empty RectF. Dash spacing is scaled by scaleX, so 0.25
     * gives 10 on, 10 off, phase 5.
     */
    public void setList(ArrayList<ScribblVideoPath> list_current_paths) {
        this.list_current_paths = list_current_paths;
        matrix = new Matrix();
        bounds = new RectF();
        matrix.setScale(scaleX, scaleY, bounds.centerX(), bounds.centerY());
        dashEffect = new DashPathEffect(new float[]{40f*scaleX, 40f*scaleX}, 20f*scaleX);
    }





    /**
     * The factors do not reach the matrix until setList is called again.
     */
    public void setScaleFactor(float sx,float sy) {

        this.scaleX=sx;
        this.scaleY=sy;


    }




}
