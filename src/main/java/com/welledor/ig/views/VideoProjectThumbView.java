/*
 * Draws a list of ScribblVideoPath strokes as a scaled project thumbnail without depending on any
 * particular activity. Set the scale factors before setList, which fixes the origin-pivoted matrix
 * and the scaled dash. onDraw rebuilds each stroke, transforms it, and draws it in list order, on
 * shared Paint objects, as an eraser, a solid glow or a solid line. Strokes use a single colour
 * here, with no gradient.
 */
package com.welledor.ig.views;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.welledor.ig.CustomPath;
import com.welledor.ig.ScribblVideoPath;

import java.util.ArrayList;

public class VideoProjectThumbView extends View {

    private ArrayList<ScribblVideoPath> list_current_paths;
    public int width;
    public int height;
    float size;
    float sizeDivisor = 2;
    int color;
    int style;
    DashPathEffect dashEffect;
    public CustomPath mPath;
    public Paint mBitmapPaint;
    public Paint _paintSimple;
    private PorterDuffXfermode eraserMode;
    public Paint _paintBlur;
    Context context;
    ScribblVideoPath currentPath;
    RectF bounds;
    Matrix matrix;
    Path path;
    float scaleX,scaleY;

    public VideoProjectThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Software layer so the glow blur and the eraser's CLEAR mode render.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.context=context;
        mPath = new CustomPath();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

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
        // Inherits the stroke style from _paintSimple; onDraw then sets width and colour for each
        // glow stroke.
        _paintBlur.set(_paintSimple);
        _paintBlur.setColor(Color.argb(150, 200, 80, 80));
        _paintBlur.setStrokeWidth(120F);
        _paintBlur.setMaskFilter(new BlurMaskFilter(15.0f, BlurMaskFilter.Blur.NORMAL));

        // Default dashing of 40 on, 40 off, phase 20; setList swaps in a scaled version.
        dashEffect = new DashPathEffect(new float[]{40, 40}, 20);


    }

    public VideoProjectThumbView(Context context) {
        this(context, null);
    }

    private void logText(String text) {

    }

    /**
     * Keeps RGB and sets alpha to 150: opaque 0xFF0000FF becomes argb(150, 0, 0, 255).
     */
    private int getBlurColor(int color) {
        float a = 150;
        float r = (color >> 16) & 0xff;
        float g = (color >> 8) & 0xff;
        float b = color & 0xff;

        return Color.argb((int) a, (int) r, (int) g, (int) b);

    }


    /**
     * Only mPath and the size fields are touched, so the list drawn by onDraw stays in place.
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
                // Width scales by scaleX and is halved: scaleX 0.2 with size 50 gives 0.2*50/2 = 5
                // px.
                size = (scaleX * currentPath.getSize()) / sizeDivisor;
                color = currentPath.getColor();
                path = new CustomPath(currentPath).createPath();
                // matrix is set in setList together with the list, so a non-null list implies a
                // matrix.
                path.transform(matrix);
                // Set for every stroke before branching, so the tripled eraser width never carries
                // over to the next stroke.
                _paintSimple.setStrokeWidth(size);

                // The CLEAR mode erases strokes drawn earlier in the list wherever this stroke
                // passes.
                if (currentPath.isEraser()) {
                    _paintSimple.setPathEffect(null);
                    _paintSimple.setColor(Color.TRANSPARENT);
                    _paintSimple.setXfermode(eraserMode);
                    _paintSimple.setStrokeWidth(size * 3f);
                } else {

                    _paintSimple.setXfermode(null);
                    // The blurred halo is six times the stroke width in the stroke's translucent
                    // colour, followed by a white core line.
                    if (currentPath.getGlow()) {
                        _paintSimple.setColor(Color.WHITE);
                        if (style == 0)
                            _paintSimple.setPathEffect(null);
                        else
                            _paintSimple.setPathEffect(dashEffect);
                        _paintBlur.setStrokeWidth(size * 6f);
                        _paintBlur.setColor(getBlurColor(color));
                        canvas.drawPath(path, _paintBlur);
                    } else {
                        if (style == 0)
                            _paintSimple.setPathEffect(null);
                        else
                            _paintSimple.setPathEffect(dashEffect);
                        _paintSimple.setColor(color);
                    }
                }
                // Common draw for all three branches, with whatever _paintSimple state that branch
                // set.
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
     * Scaling pivots on (0, 0) from an empty RectF's centre; dash lengths scale by scaleX, e.g.
     * 0.2 gives 8 on, 8 off, phase 4.
     */
    void setList(ArrayList<ScribblVideoPath> list_current_paths) {
        this.list_current_paths = list_current_paths;
        matrix = new Matrix();
        bounds = new RectF();
        matrix.setScale(scaleX, scaleY, bounds.centerX(), bounds.centerY());
        dashEffect = new DashPathEffect(new float[]{40f*scaleX, 40f*scaleX}, 20f*scaleX);


    }


    /**
     * Takes effect only when setList next runs, and in onDraw's width calculation.
     */
    public void setScaleFactor(float sx,float sy) {

        this.scaleX=sx;
        this.scaleY=sy;


    }


}
