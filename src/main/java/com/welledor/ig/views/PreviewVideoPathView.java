/*
 * Renders a live preview of the path being drawn in a VideoDrawingActivity, reading every setting
 * from the hosting activity on each onDraw instead of storing its own. The context must be that
 * activity, since the constructor casts it. Each frame picks either glow mode (a translucent
 * blurred gradient halo under a white core) or plain mode (a gradient stroke), and adds dashes
 * when style is nonzero.
 */
package com.welledor.ig.views;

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

public class PreviewVideoPathView extends View {

    public Paint _paintBlur, mBitmapPaint;
    public Paint _paintSimple;
    public int width;
    public int height;
    public Path mPath;
    Context context;
    VideoDrawingActivity activity;
    LinearGradient gradient;
    DashPathEffect dashEffect;
    float sizeDivisor = 2;
    float size;
    int style, color, color2;

    public PreviewVideoPathView(Context context) {
        this(context, null);
    }

    public PreviewVideoPathView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Software rendering keeps the BlurMaskFilter on the glow paint effective.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        this.context = context;
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        activity = (VideoDrawingActivity) this.context;

        _paintSimple = new Paint();
        _paintSimple.setAntiAlias(true);
        _paintSimple.setDither(true);
        _paintSimple.setColor(Color.WHITE);
        _paintSimple.setStrokeWidth(20);
        _paintSimple.setStyle(Paint.Style.STROKE);
        _paintSimple.setStrokeJoin(Paint.Join.ROUND);
        _paintSimple.setStrokeCap(Paint.Cap.ROUND);

        _paintBlur = new Paint();
        _paintBlur.set(_paintSimple);
        _paintBlur.setColor(Color.argb(150, 200, 80, 80));
        _paintBlur.setStrokeWidth(120);
        _paintBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        // Created once and reused each frame: 40-pixel dashes and 40-pixel gaps, starting 20
        // pixels into the pattern.
        dashEffect = new DashPathEffect(new float[]{40, 40}, 20);
    }

    private int getBlurColor(int color) {
        float r, g, b;
        r = Color.red(color);
        g = Color.green(color);
        b = Color.blue(color);
        return Color.argb(180, (int) r, (int) g, (int) b);
    }

    /**
     * The gradient runs from the top-left corner to one fifth of the view's width and height and
     * is mirrored beyond that, so the colors sweep back and forth across the canvas; e.g. in a
     * 1000x500 view the first ramp ends at (200,100).
     */
    private Shader getGradientColor(int color, int color2) {
        gradient = new LinearGradient(0f, 0f, getWidth() / 5, getHeight() / 5, color, color2, Shader.TileMode.MIRROR);
        return gradient;
    }

    private Shader getBlurGradientColor(int color, int color2) {
        gradient = new LinearGradient(0f, 0f, getWidth() / 5, getHeight() / 5, getBlurColor(color), getBlurColor(color2), Shader.TileMode.MIRROR);
        return gradient;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    public void clearDrawing() {
        mPath.reset();
        onSizeChanged(width, height, width, height);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (activity.previewPath == null) {
            logText("Null Path");
            return;
        }

        style = activity.style;
        // sizeDivisor halves the activity's size: 20 gives a 10-pixel stroke and, in glow mode, a
        // 60-pixel halo.
        size = activity.size / sizeDivisor;

        color = activity.color;

        // With the gradient switch off, both stops are the same color, so the gradient shader
        // paints one flat color.
        if (activity.switch_gradient.isChecked()) {
            color2 = activity.color2;
        } else {
            color2 = activity.color;
        }

        _paintSimple.setStrokeWidth(size);

        if (activity.glow_checkbox.isChecked()) {

            _paintSimple.setColor(Color.WHITE);
            // The shader is cleared so the core draws plain white; otherwise the gradient from an
            // earlier plain-mode frame would still color it.
            _paintSimple.setShader(null);

            if (style == 0) {
                _paintSimple.setPathEffect(null);
            } else {
                _paintSimple.setPathEffect(dashEffect);
            }

            _paintBlur.setStrokeWidth(size * 6);
            _paintBlur.setShader(getBlurGradientColor(color, color2));
            canvas.drawPath(activity.previewPath, _paintBlur);

        } else {
            if (style == 0) {
                _paintSimple.setPathEffect(null);
            } else {
                _paintSimple.setPathEffect(dashEffect);
            }
            // The shader set next supplies the stroke's colors; the paint color mainly contributes
            // its alpha.
            _paintSimple.setColor(color);
            _paintSimple.setShader(getGradientColor(color, color2));
        }

        canvas.drawPath(activity.previewPath, _paintSimple);

    }

    private void logText(String message) {
        Log.e("drawingView", "logText: " + message);
    }
}
