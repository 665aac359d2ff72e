/*
 * Draws a single preview stroke of a Path, using style and color settings from a PathSettings
 * object. The owner supplies both through setPathSetting and setPath. Each onDraw reads the
 * settings and picks a color: a fixed one, a random one, or the next step through a 601-entry
 * rainbow list built once in the constructor. It then picks a style (solid, glow or dashed) and
 * strokes the path. The two Paint objects are reused across frames, so each branch resets the
 * effect or color it does not want.
 */
package com.welledor.ig.views;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.welledor.ig.PathSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PreviewAnimView extends View {

    public Paint _paintBlur, mBitmapPaint;
    public Paint _paintSimple;
    public int width;
    public int height;
    Path path;
    PathSettings pathSettings;
    Context context;
    int blurFlag = 0;
    int randomColor;
    int randomToggle = 0;
    List<Integer> rainbowColors;
    int colorIndex = 0;

    public PreviewAnimView(Context context) {
        this(context, null);
    }

    public PreviewAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Software rendering is needed because the glow paint uses a BlurMaskFilter, which
        // hardware-accelerated canvases do not apply.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        this.context = context;

        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        rainbowColors = initRainbowColors();

        _paintSimple = new Paint();
        _paintSimple.setAntiAlias(true);
        _paintSimple.setDither(true);
        _paintSimple.setColor(Color.WHITE);
        _paintSimple.setStrokeWidth(5);
        _paintSimple.setStyle(Paint.Style.STROKE);
        _paintSimple.setStrokeJoin(Paint.Join.ROUND);
        _paintSimple.setStrokeCap(Paint.Cap.ROUND);

        _paintBlur = new Paint();
        // The blur paint copies the rounded stroke settings of the simple paint, then gets its own
        // translucent color, wide width and 15-pixel blur; onDraw overrides the width and color in
        // glow mode.
        _paintBlur.set(_paintSimple);
        _paintBlur.setColor(Color.argb(150, 200, 80, 80));
        _paintBlur.setStrokeWidth(120);
        _paintBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

    }

    /**
     * Keeps the RGB channels and replaces the alpha with 150 so the halo is translucent; e.g.
     * opaque red 0xFFFF0000 becomes 0x96FF0000.
     */
    private int getBlurColor(int color) {
        float r, g, b;
        r = Color.red(color);
        g = Color.green(color);
        b = Color.blue(color);
        return Color.argb(150, (int) r, (int) g, (int) b);
    }

    /**
     * Advances five entries per call through the 601-entry list, so each frame jumps a visible
     * step in hue. The index runs 5, 10, ..., 600; the next step to 605 passes the end, so that
     * call returns index 0 and the cycle restarts.
     */
    private int getNextColor() {
        int totalColors = rainbowColors.size();
        colorIndex = colorIndex + 5;
        if (colorIndex >= totalColors) {
            colorIndex = 0;
        }
        return rainbowColors.get(colorIndex);
    }

    /**
     * onDraw calls this once per frame, so the random color changes every second frame.
     */
    private int getRandomColor() {
        // A new random color is picked on every other call
        if (randomToggle == 0) {
            Random random = new Random();
            randomColor = rainbowColors.get(random.nextInt(rainbowColors.size()));
            randomToggle = 1;
            return randomColor;
        } else {
            randomToggle = 0;
            return randomColor;
        }


    }

    /**
     * Builds a hue cycle of six 100-step ramps plus one closing entry, 601 colors in all: green to
     * yellow, yellow to red, red to magenta, magenta to blue, blue to cyan, and cyan back to
     * green. Integer division truncates each channel, e.g. i = 50 gives 50*255/100 = 127.
     */
    private List<Integer> initRainbowColors() {
        List<Integer> colorList = new ArrayList<>();

        for (int i = 0; i < 100; i++) {
            colorList.add(Color.rgb((i * 255 / 100), 255, 0));
        }

        for (int i = 100; i > 0; i--) {
            colorList.add(Color.rgb(255, i * 255 / 100, 0));
        }
        for (int i = 0; i < 100; i++) {
            colorList.add(Color.rgb(255, 0, i * 255 / 100));
        }
        for (int i = 100; i > 0; i--) {
            colorList.add(Color.rgb(i * 255 / 100, 0, 255));
        }
        for (int i = 0; i < 100; i++) {
            colorList.add(Color.rgb(0, i * 255 / 100, 255));
        }
        for (int i = 100; i > 0; i--) {
            colorList.add(Color.rgb(0, 255, i * 255 / 100));
        }
        colorList.add(Color.rgb(0, 255, 0));

        return colorList;
    }

    private void logText(String message) {
        Log.e("drawingView", "logText: " + message);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    /**
     * Empties the shared path, re-stores the current size and schedules a redraw, so the next
     * onDraw strokes nothing.
     */
    public void clearDrawing() {
        path.reset();
        onSizeChanged(width, height, width, height);
        invalidate();
    }

    public void setPathSetting(PathSettings pathSetting) {
        this.pathSettings = pathSetting;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Once a path is set, pathSettings must be set too, because it is read below without a
        // check.
        if (path == null) {
            return;
        }

        int style = pathSettings.getStyle();
        float size = (float) pathSettings.getSize();
        _paintSimple.setStrokeWidth(size);

        int color;
        int colorStyle = pathSettings.getColorStyle();

        // 0 uses the fixed color, 1 the random pair generator, and any other value the rainbow
        // stepper; both generators advance their state on every frame drawn.
        if (colorStyle == 0) {
            //Single
            color = pathSettings.getColor();
        } else if (colorStyle == 1) {
            //Random
            color = getRandomColor();
        } else {
            //Rainbow
            color = getNextColor();
        }

        // 0 is solid, 1 is glow and any other value is dashed; every branch sets the path effect
        // explicitly because the paint keeps the previous frame's effect.
        if (style == 0) {
            //Solid
            _paintSimple.setColor(color);
            _paintSimple.setPathEffect(null);
            blurFlag = 0;
        } else if (style == 1) {
            //Glow
            _paintSimple.setColor(Color.WHITE);
            _paintSimple.setPathEffect(null);
            // The halo is six times the core width, e.g. size 10 gives a 60-pixel blurred band
            // behind the 10-pixel white line.
            _paintBlur.setStrokeWidth(size * 6);
            _paintBlur.setColor(getBlurColor(color));
            blurFlag = 1;
        } else {
            //Dash
            _paintSimple.setPathEffect(new DashPathEffect(new float[]{40, 40}, 20));
            _paintSimple.setColor(color);
            blurFlag = 0;
        }

        // The halo is drawn first so the core stroke lands on top of it.
        if (blurFlag == 1)
            canvas.drawPath(path, _paintBlur);

        canvas.drawPath(path, _paintSimple);

    }

}
