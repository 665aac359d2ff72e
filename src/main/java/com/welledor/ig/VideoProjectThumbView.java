/*
 * Draws a list of ScribblVideoPath strokes scaled down into a thumbnail. Callers set the scale
 * with setScaleFactor before setList, because setList builds the transform matrix and the dash
 * pattern from the current scaleX and scaleY. Nothing is drawn until setList has been called.
 * onDraw rebuilds each stroke as a Path, transforms it and draws it with one shared paint whose
 * mode changes per stroke: erasing, glowing over a blurred coloured underlay, or plain, each solid
 * or dashed.
 */
package com.welledor.ig;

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

import java.util.ArrayList;

public class VideoProjectThumbView extends View {
    public Paint _paintBlur;
    public Paint _paintSimple;
    public int height;
    public int width;
    ScribblVideoPath currentPath;
    float scaleX, scaleY;
    Path drawPath;
    RectF bounds;
    float strokeWidth;
    int color, style;
    private ArrayList<ScribblVideoPath> list_current_paths;
    public Paint mBitmapPaint;
    public CustomPath mPath;
    /**
     * Delegates to the AttributeSet constructor, which sets up the paints, mPath and eraserMode.
     */
    public VideoProjectThumbView(Context c) {
        this(c, null);
    }

    public VideoProjectThumbView(Context c, AttributeSet attrs) {
        super(c, attrs);


        // BlurMaskFilter, used for the glow underlay, is honoured only when drawing in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mPath = new CustomPath();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        _paintSimple = new Paint();
        _paintSimple.setAntiAlias(true);
        _paintSimple.setDither(true);

        _paintSimple.setColor(-1);
        _paintSimple.setStrokeWidth(20);
        _paintSimple.setStyle(Paint.Style.STROKE);
        _paintSimple.setStrokeJoin(Paint.Join.ROUND);
        _paintSimple.setStrokeCap(Paint.Cap.ROUND);


        eraserMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        _paintBlur = new Paint();
        _paintBlur.set(_paintSimple);

        _paintBlur.setColor(Color.argb(150, 200, 80, 80));
        _paintBlur.setStrokeWidth(120);
        _paintBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        // Unscaled default; setList replaces it with one scaled to the thumbnail.
        dashEffect = new DashPathEffect(new float[]{40, 40}, 20);
    }

    private PorterDuffXfermode eraserMode;
    /**
     * Stroke widths are halved after scaling.
     */
    float strokeDivisor = 2f;
    DashPathEffect dashEffect;

    public void clearDrawing() {
        mPath.reset();
        onSizeChanged(width, height, width, height);
        invalidate();
    }

    Matrix matrix;
    private int getBlurColor(int color) {
        // Keeps the RGB channels and swaps in alpha 150, e.g. opaque 0xFF3366CC becomes
        // 0x963366CC.
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = (color) & 0xFF;
        return Color.argb(150, red, green, blue);
    }

    private void logText(String s) {}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (list_current_paths == null) return;
        for (int i = 0; i < list_current_paths.size(); i++) {
            currentPath = list_current_paths.get(i);
            style = currentPath.getStyle();
            // e.g. scaleX 0.25 and stroke size 40 give a width of 5.
            strokeWidth = (scaleX * currentPath.getSize()) / strokeDivisor;
            color = currentPath.getColor();
            drawPath = new CustomPath(currentPath).createPath();
            drawPath.transform(matrix);
            // The paint is reused for every stroke, so each branch below resets the xfermode,
            // colour and path effect; without that, an eraser's CLEAR mode would carry into the
            // next stroke.
            _paintSimple.setStrokeWidth(strokeWidth);
            if (currentPath.isEraser()) {
                _paintSimple.setPathEffect(null);
                _paintSimple.setColor(Color.TRANSPARENT);
                _paintSimple.setXfermode(eraserMode);
                // Erasing strokes are three times as wide as drawn ones.
                _paintSimple.setStrokeWidth(strokeWidth * 3);
            } else {
                _paintSimple.setXfermode(null);
                if (currentPath.getGlow()) {
                    _paintSimple.setColor(Color.WHITE);
                    // Style 0 is solid; any other style is dashed.
                    if (style == 0) _paintSimple.setPathEffect(null);
                    else _paintSimple.setPathEffect(dashEffect);
                    // The blurred underlay is six times the stroke width and carries the stroke
                    // colour, while the core line drawn over it is white.
                    _paintBlur.setStrokeWidth(strokeWidth * 6);
                    _paintBlur.setColor(getBlurColor(color));
                    canvas.drawPath(drawPath, _paintBlur);
                } else {
                    if (style == 0) _paintSimple.setPathEffect(null);
                    else _paintSimple.setPathEffect(dashEffect);
                    _paintSimple.setColor(color);
                }
            }
            canvas.drawPath(drawPath, _paintSimple);
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
        width = w;

    }

    void setList(ArrayList<ScribblVideoPath> list_current_paths) {
        this.list_current_paths = list_current_paths;
        matrix = new Matrix();
        bounds = new RectF();
        // bounds is a fresh empty rectangle, so its centre is (0,0) and the scaling pivots on the
        // top-left corner.
        matrix.setScale(scaleX, scaleY, bounds.centerX(), bounds.centerY());
        // Dash and gap scale with the thumbnail, e.g. scaleX 0.5 gives 20 on, 20 off with a phase
        // of 10.
        dashEffect = new DashPathEffect(new float[]{scaleX * 40, scaleX * 40}, scaleX * 20);
    }

    public void setScaleFactor(float scaleX, float scaleY) {
        // The matrix and dash pattern pick these up only at the next setList call, while the
        // stroke width in onDraw reads scaleX directly.
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }


}
