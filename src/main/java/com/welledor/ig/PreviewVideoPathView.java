/*
 * Draws the path preview for VideoDrawingActivity, reading the path and every drawing option
 * straight from that activity's fields and widgets on each onDraw. The stroke is half the
 * activity's size and filled with a mirrored linear gradient between the two chosen colours, or
 * with one colour when the gradient switch is off. The glow checkbox adds a blurred gradient
 * stroke under a white core, and any style other than 0 dashes the line. The view must be created
 * with a VideoDrawingActivity as its context.
 */
package com.welledor.ig;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.welledor.ig.activities.VideoDrawingActivity;

public class PreviewVideoPathView extends View
{

    public Path mPath;
    public Paint _paintSimple, _paintBlur, mBitmapPaint;
    public int width, height;
    Context context;
    float sizeDivisor = 2;
    VideoDrawingActivity activity;
    LinearGradient gradient;
    int style;
    float strokeWidth;
    DashPathEffect dashEffect;
    int color;
    int activeColor;

    public PreviewVideoPathView(Context context)
    {
        this(context, null);
    }

    public PreviewVideoPathView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Software layer so the BlurMaskFilter on the glow paint is rendered.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        this.context = context;
        //set fixed properties of brushes
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        // The cast fails at construction if the context is not a VideoDrawingActivity; all drawing
        // state is read through this reference.
        activity = (VideoDrawingActivity) this.context;

        // init paint
        _paintSimple = new Paint();
        _paintSimple.setAntiAlias(true);
        _paintSimple.setDither(true);
        _paintSimple.setColor(Color.WHITE);
        _paintSimple.setStrokeWidth(20);
        _paintSimple.setStyle(Paint.Style.STROKE);
        _paintSimple.setStrokeJoin(Paint.Join.ROUND);
        _paintSimple.setStrokeCap(Paint.Cap.ROUND);

        // init paint Blur
        _paintBlur = new Paint();
        _paintBlur.set(_paintSimple);
        _paintBlur.setColor(Color.argb(150, 200, 80, 80));  // color with 60% alpha
        _paintBlur.setStrokeWidth(120);
        _paintBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        // Dash of 40 on, 40 off, starting 20 into the pattern; built once and shared by both
        // branches of onDraw.
        dashEffect = new DashPathEffect(new float[]{40, 40}, 20);

    }

    private int getBlurColor(int color)
    {
        // Keeps the RGB of the colour and sets alpha to 180 of 255.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = (color >> 0) & 0xFF;
        return Color.argb(180, r, g, b);
    }

    /**
     * getBlurGradientColor() Builds a mirrored gradient between the semi-transparent versions of both colors.
     *
     * @return start color to end color gradient.
     * @see Shader
     */

    private Shader getBlurGradientColor(int startColor, int endColor)
    {
        // The gradient runs from the top-left corner to a fifth of the width and height and then
        // mirrors, so the colours repeat in bands across the view: on a 1000 by 500 view the end
        // point is (200, 100). Each call allocates a new gradient.
        gradient = new LinearGradient(0, 0, getWidth() / 5, getHeight() / 5, getBlurColor(startColor), getBlurColor(endColor), Shader.TileMode.MIRROR);
        return gradient;
    }

    private Shader getGradientColor(int startColor, int endColor)
    {
        gradient = new LinearGradient(0, 0, getWidth() / 5, getHeight() / 5, startColor, endColor, Shader.TileMode.MIRROR);
        return gradient;
    }


    private void logText(String text)
    {
        Log.e("drawingView", "logText: " + text);
    }

    /**
     * clearDrawing This method resets the path and redraws the view.
     */
    public void clearDrawing()
    {
        mPath.reset();
        // Passing the current size as both new and old only re-stores width and height; invalidate
        // then schedules onDraw.
        onSizeChanged(width, height, width, height);
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (activity.previewPath == null)
        {
            logText("Null Path");
            return;
        }

        style = activity.style;
        // sizeDivisor halves the activity size: size 40 gives a 20-pixel stroke and, with glow, a
        // 120-pixel blur.
        strokeWidth = activity.size / sizeDivisor;
        color = activity.color;

        // With the switch off both gradient ends get the same colour, so the stroke comes out as
        // one solid colour.
        if (activity.switch_gradient.isChecked())
            activeColor = activity.color2;
        else
            activeColor = activity.color;

        /** Updating the Paint.style and PathEffect */
        _paintSimple.setStrokeWidth(strokeWidth);
        // In glow mode the core is white with no shader, and the blur stroke, drawn first beneath
        // it, carries the gradient at alpha 180.
        if (activity.glow_checkbox.isChecked())
        {
            _paintSimple.setColor(Color.WHITE);
            _paintSimple.setShader(null);

            if (style == 0)
                _paintSimple.setPathEffect(null);
            else
                _paintSimple.setPathEffect(dashEffect);

            _paintBlur.setStrokeWidth(strokeWidth * 6);
            _paintBlur.setShader(getBlurGradientColor(color, activeColor));
            canvas.drawPath(activity.previewPath, _paintBlur);

        }
        else
        {
            if (style == 0)
                _paintSimple.setPathEffect(null);
            else
                _paintSimple.setPathEffect(dashEffect);
            _paintSimple.setColor(color);
            _paintSimple.setShader(getGradientColor(color, activeColor));
        }

        canvas.drawPath(activity.previewPath, _paintSimple);
    }


    /**
     * onSizeChanged Stores the new size of the view.
     *
     * @param w    Width to be changed to.
     * @param h    Height to be changed to.
     * @param oldw Previous Width to be changed.
     * @param oldh Previous Height to be changed.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }
}
