/*
 * Draws a list of saved paths, passed in through setList, using the same eraser, glow, dash and
 * gradient rules as the editing view, but with no drawing matrix, no touch handling and no onion
 * skin. After the paths it can overlay the activity's watermark. The host context must be a
 * VideoAnimationActivity. Nothing is drawn, the watermark included, until setList has been given a
 * non-null list.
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
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.welledor.ig.CustomPath;
import com.welledor.ig.ScribblVideoPath;
import com.welledor.ig.activities.VideoAnimationActivity;

import java.util.ArrayList;

public class VideoDrawingViewOut extends View {

    public int width;
    public int height;
    ScribblVideoPath currentScribblPath;
    Path currentPath;
    public Paint _paintSimple, _paintBlur;
    float sizeDivisor = 2;
    public Paint mBitmapPaint;
    private PorterDuffXfermode eraserMode;

    DashPathEffect dashEffect;
    LinearGradient gradient;

    VideoAnimationActivity activity;

    int pathStyle;
    float strokeWidth;
    int pathColor, pathColor2;
    Context context;
    private ArrayList<ScribblVideoPath> list_current_paths;

    public VideoDrawingViewOut(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The blur mask filter on _paintBlur is not drawn by the hardware-accelerated pipeline, so
        // this view renders in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        this.context = context;

        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        // Inflating the view in any other context makes this cast throw ClassCastException.
        activity = (VideoAnimationActivity) this.context;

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
        _paintBlur.set(_paintSimple);
        _paintBlur.setColor(Color.argb(150, 200, 80, 80));
        _paintBlur.setStrokeWidth(120);
        _paintBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        dashEffect = new DashPathEffect(new float[]{40, 40}, 20);
    }

    public VideoDrawingViewOut(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A null list means neither the paths nor the watermark are drawn.
        if (list_current_paths != null) {
            for (int i = 0; i < list_current_paths.size(); i++) {

                currentScribblPath = list_current_paths.get(i);

                pathStyle = currentScribblPath.getStyle();
                strokeWidth = (currentScribblPath.getSize() / sizeDivisor);
                pathColor = currentScribblPath.getColor();
                pathColor2 = currentScribblPath.getColor2();

                currentPath = new CustomPath(currentScribblPath).createPath();

                // The width is set before the eraser branch, so an eraser here clears at the plain
                // stroke width, not at three times it as in VideoDrawingView.
                _paintSimple.setStrokeWidth(strokeWidth);

                // The shared paint is reset in every branch so that the previous path's xfermode,
                // shader or dash does not carry over.
                if (currentScribblPath.isEraser()) {
                    _paintSimple.setPathEffect(null);
                    _paintSimple.setColor(Color.TRANSPARENT);
                    _paintSimple.setXfermode(eraserMode);
                    _paintSimple.setShader(null);
                } else {
                    _paintSimple.setXfermode(null);

                    // A blurred halo six times the stroke width is drawn first, and the white core
                    // drawn below lies over it.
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
            }

            // Watermark goes in the bottom-right corner
            if (activity.showWatermark)
                canvas.drawBitmap(activity.waterMark, width - activity.waterMark.getWidth(), height - activity.waterMark.getHeight(), mBitmapPaint);
        }
    }

    /**
     * The stored size sets where the watermark is placed: in a 1080 px wide view, a 200 px wide
     * watermark starts at x = 880.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;
    }

    /**
     * Re-runs onSizeChanged with the unchanged size and redraws; the path list is kept, so the
     * same paths are drawn again.
     */
    public void clearDrawing() {
        onSizeChanged(width, height, width, height);

        invalidate();
    }

    /**
     * The gradient runs from the origin to an eighth of the view size and mirrors beyond that, so
     * colour bands repeat across the view.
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

    private void logText(String s) {
    }

    /**
     * Keeps the caller's list by reference and does not invalidate, so the caller must trigger the
     * redraw.
     */
    public void setList(ArrayList<ScribblVideoPath> current_paths) {
        list_current_paths = current_paths;
    }
}
