/*
 * Draws one stored path with its PathSettings as a preview, choosing colour and stroke on every
 * onDraw. The colour comes from the settings, from a random pick, or from stepping through a
 * precomputed rainbow list; the stroke is plain, a white core over a wide blurred glow, or dashed.
 * setPath and setPathSetting supply the input; with no path nothing is drawn, and once a path is
 * set the settings must be set too.
 */
package com.welledor.ig;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PreviewAnimView extends View {
    /**
     * end point random color.
     * Using when some randomColor is used.
     */
    int randomColor;

    /**
     * Path in Preview to be drawn.
     */
    Path path;

    /**
     * Current size of the view.
     */
    public int width, height;

    public Paint _paintSimple, _paintBlur, mBitmapPaint;

    List<Integer> rainbowColors;

    /**
     * Style, size and color settings of the previewed path.
     */
    PathSettings pathSettings;

    /**
     * Flags and indexes
     * <br/> <b>blurActive</b> toggle flag for blur effect.
     * <br/> <b>randomToggle</b> Alternating flag for randomizing.
     * <br/> <b>colorIndex</b> used for multiColor generation.
     */
    int blurActive = 0, randomToggle = 0, colorIndex = 0;
    /**
     * The two-argument constructor, the one layout inflation uses, creates the paints and
     * colour list; this constructor delegates to it.
     */
    public PreviewAnimView(Context context)
    {
        this(context, null);
    }

    public PreviewAnimView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Software layer so the glow paint's BlurMaskFilter is rendered; hardware-accelerated
        // drawing does not apply mask filters.
        setLayerType( LAYER_TYPE_SOFTWARE, null );

        //set fixed properties of brushes
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        rainbowColors = initRainbowColors();

        // init paint
        _paintSimple = new Paint();
        _paintSimple.setAntiAlias(true);
        _paintSimple.setDither(true);
        _paintSimple.setColor(Color.WHITE);
        _paintSimple.setStrokeWidth(5);
        _paintSimple.setStyle(Paint.Style.STROKE);
        _paintSimple.setStrokeJoin(Paint.Join.ROUND);
        _paintSimple.setStrokeCap(Paint.Cap.ROUND);

        // init paint Blur
        _paintBlur = new Paint();
        _paintBlur.set(_paintSimple);
        _paintBlur.setColor( Color.argb(150, 200, 80, 80)  );  // color with 60% alpha
        _paintBlur.setStrokeWidth( 120 );
        // The blur radius of 15 softens the wide stroke into a glow; its width and colour are
        // replaced on each draw in onDraw.
        _paintBlur.setMaskFilter( new BlurMaskFilter( 15, BlurMaskFilter.Blur.NORMAL ) );
    }

    private int getBlurColor(int color)
    {
        // Keeps the RGB of the colour and forces alpha to 150 of 255: 0xFF3366CC becomes argb(150,
        // 0x33, 0x66, 0xCC).
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = (color >> 0) & 0xFF;
        return  Color.argb(150, r,g,b);
    }

    private int getNextColor()
    {
        int size = rainbowColors.size();
        // Steps five entries per call through the 601-entry list and wraps to 0 past index 600: 5,
        // 10, ..., 600, then 0, so a full lap takes 121 draws.
        colorIndex += 5;
        if (colorIndex >= size)
            colorIndex = 0;
        return rainbowColors.get(colorIndex);
    }

    private int getRandomColor()
    {
        // A new colour is picked only when the toggle is 0, so each random colour is returned for
        // two consecutive calls.
        if (randomToggle == 0)
        {
            int min = 0, max = rainbowColors.size() - 1;
            // nextInt(601) gives an index from 0 to 600, covering the whole list.
            int randomNum = new Random().nextInt((max - min) + 1) + min;
            randomColor = rainbowColors.get(randomNum);
            randomToggle = 1;
        }
        else
            randomToggle = 0;
        return randomColor;
    }

    private List<Integer> initRainbowColors()
    {
        List<Integer> colors = new ArrayList<>();
        // Six ramps of 100 entries plus one final colour, 601 in all, running green, yellow, red,
        // magenta, blue, cyan and back to pure green; each ramp moves i between 0 and 100 without
        // reaching the far end, so adjacent ramps do not repeat their shared colour.
        int i = 0, step = 100;

        while (i < step)
        {
            colors.add(Color.rgb(i * 255 / step, 255, 0));
            i++;

        }
        while (i > 0)
        {
            colors.add(Color.rgb(255, i * 255 / step, 0));
            i--;
        }

        while (i < step)
        {
            colors.add(Color.rgb(255, 0, i * 255 / step));
            i++;

        }
        while (i > 0)
        {
            colors.add(Color.rgb(i * 255 / step, 0, 255));
            i--;
        }

        while (i < step)
        {
            colors.add(Color.rgb(0, i * 255 / step, 255));
            i++;
        }
        while (i > 0)
        {
            colors.add(Color.rgb(0, 255, i * 255 / step));
            i--;

        }

        colors.add(Color.rgb(0, 255, 0));

        return colors;
    }

    private void logText(String text) {
        Log.e("drawingView", "logText: " + text);
    }

    /**
     * clearDrawing This method resets the path and redraws the view.
     */
    public void clearDrawing()
    {
        // Resets the same Path object that was passed to setPath, since only the reference is
        // stored; path must be non-null here.
        path.reset();
        // Passing the current size as both new and old only re-stores width and height.
        onSizeChanged(width, height, width, height);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (path == null)
            return;
        // pathSettings is read on every draw, so it must be set whenever path is non-null.
        int style = pathSettings.getStyle();
        float size = pathSettings.getSize();
        _paintSimple.setStrokeWidth(size);
        int color;
        int colorStyle = pathSettings.getColorStyle();
        // colorStyle 0 uses the stored colour, 1 the random pick, and any other value the rainbow
        // stepper, so the last two change colour on redraws even when the path is unchanged.
        if (colorStyle == 0)
        {
            color = pathSettings.getColor();
        }
        else if (colorStyle == 1)
        {
            color = getRandomColor();
        }
        else
        {
            color = getNextColor();
        }

        // Style 0 draws the colour solid; style 1 draws a white core over a blur stroke six times
        // as wide in the colour at alpha 150; any other style dashes 40 on, 40 off, starting 20
        // into the pattern. Example: size 10 gives a 10-pixel core and a 60-pixel glow.
        if (style == 0)
        {
            _paintSimple.setColor(color);
            _paintSimple.setPathEffect(null);
            blurActive = 0;
        }
        else if (style == 1)
        {
            _paintSimple.setColor(Color.WHITE);
            _paintSimple.setPathEffect(null);
            _paintBlur.setStrokeWidth(size * 6);
            _paintBlur.setColor(getBlurColor(color));
            blurActive = 1;
        }
        else
        {
            _paintSimple.setPathEffect(new DashPathEffect(new float[] {40, 40}, 20));
            _paintSimple.setColor(color);
            blurActive = 0;
        }

        // The glow is drawn first so the core paints over it.
        if (blurActive == 1)
            canvas.drawPath(path, _paintBlur);   // Glow
        canvas.drawPath(path, _paintSimple);
    }




    /**
     * onSizeChanged Stores the new size of the view.
     *
     * @param w
     * @param h
     * @param oldw
     * @param oldh
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;

    }

    public void setPath(Path _path)
    {
        path = _path;
    }

    public void setPathSetting(PathSettings pSettings)
    {
        pathSettings = pSettings;
    }
}
