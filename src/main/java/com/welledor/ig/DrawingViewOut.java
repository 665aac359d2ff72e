/*
 * Renders a finished drawing for playback: a background bitmap, then the paths given to setList,
 * each drawn with the PathSettings at the same index from setSettings, then an optional watermark
 * in the bottom-right corner. Each stroke's colour comes from its own setting, a shared random
 * colour, or a rainbow colour. Every setList call advances the rainbow index and flips the random
 * toggle, so successive path lists give cycling or changing colours. Offsets from the hosting
 * PhotoAnimationActivity are added to each path before it is drawn and removed after.
 */
package com.welledor.ig;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.welledor.ig.activities.PhotoAnimationActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DrawingViewOut extends View {

    public Paint mBitmapPaint;
    public Paint _paintSimple;
    public Paint _paintBlur;
    /**
     * Rainbow colour used for every path whose colour style is neither 0 nor 1; changed only by
     * setNextColor.
     */
    int nextColor;
    Context context;
    DashPathEffect dashEffect;
    /**
     * Set per path to 1 for style 1 and to 0 otherwise; only then is the blurred halo drawn.
     */
    int blurActive = 0;
    /**
     * Alternates between 0 and 1, so setRandomColor picks a new colour on every second call.
     */
    int randomToggle = 0;
    /**
     * Position in rainbowColors, advanced by 5 per setList call.
     */
    int colorIndex = 0;
    List<Path> paths;
    List<Integer> rainbowColors;
    List<PathSettings> settings;
    public Bitmap mBitmap;
    public Bitmap mWatermark;
    public int width;
    public int height;
    int randomColor;


    /**
     * Delegates to the two-argument constructor, which creates the paints and colour list.
     */
    public DrawingViewOut(Context context) {
        this(context, null);
    }


    public DrawingViewOut(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Software rendering is used because BlurMaskFilter is not applied under hardware
        // acceleration.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.context = context;
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        // The colour table is built once and read by both the rainbow and the random colour modes.
        rainbowColors = initRainbowColors();

        _paintSimple = new Paint();
        _paintSimple.setAntiAlias(true);
        _paintSimple.setDither(true);
        _paintSimple.setColor(Color.WHITE);
        _paintSimple.setStrokeWidth(5f);
        _paintSimple.setStyle(Paint.Style.STROKE);
        _paintSimple.setStrokeJoin(Paint.Join.ROUND);
        _paintSimple.setStrokeCap(Paint.Cap.ROUND);

        _paintBlur = new Paint();
        _paintBlur.set(_paintSimple);
        _paintBlur.setColor(Color.argb(150, 200, 80, 80));
        _paintBlur.setStrokeWidth(120f);
        _paintBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        dashEffect = new DashPathEffect(new float[]{40, 40}, 20);

        // The view starts with no background bitmap.
        setBitmap(null);
    }

    /**
     * Keeps the RGB channels and sets alpha to 150 for the translucent halo.
     */
    private int getBlurColor(int color) {

        int redColor = (color >> 16) & 0xFF;
        int greenColor = (color >> 8) & 0xFF;
        int blueColor = (color >> 0) & 0xFF;

        color = Color.argb(150, redColor, greenColor, blueColor);
        return color;
    }

    private int getNextColor() {
        return nextColor;
    }


    private int getRandomColor() {
        return randomColor;
    }

    /**
     * Builds 601 colours as six 100-step ramps around the hue circle: green to yellow, yellow to
     * red, red to magenta, magenta to blue, blue to cyan, cyan to green, plus a final pure green.
     * Integer division sets the channel levels; for example i=50 gives 50*255/100 = 127.
     */
    private List<Integer> initRainbowColors() {
        List<Integer> colors = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            int color = Color.rgb((i * 255 / 100), 255, 0);
            colors.add(color);
        }
        for (int i = 100; i > 0; i--) {
            int color = Color.rgb(255, i * 255 / 100, 0);
            colors.add(color);
        }

        for (int i = 0; i < 100; i++) {
            int color = Color.rgb(255, 0, i * 255 / 100);
            colors.add(color);
        }
        for (int i = 100; i > 0; i--) {
            int color = Color.rgb(i * 255 / 100, 0, 255);
            colors.add(color);
        }
        for (int i = 0; i < 100; i++) {
            int color = Color.rgb(0, i * 255 / 100, 255);
            colors.add(color);
        }
        for (int i = 100; i > 0; i--) {
            int color = Color.rgb(0, 255, i * 255 / 100);
            colors.add(color);
        }
        int color = Color.rgb(0, 255, 0);
        colors.add(color);

        return colors;
    }

    private void logText(String message) {
    }

    /**
     * Steps through the table 5 entries at a time and wraps to 0 once the index reaches the size;
     * with 601 colours the indexes run 5, 10, ..., 600, then 0.
     */
    private void setNextColor() {
        int max = rainbowColors.size();
        colorIndex += 5;
        if (colorIndex >= max)
            colorIndex = 0;
        nextColor = rainbowColors.get(colorIndex);
    }

    private void setRandomColor() {
        if (randomToggle == 0) {
            Random rand = new Random();
            // nextInt(size) gives an index from 0 to size-1, so any table entry can be picked.
            int randomIndex = rand.nextInt((rainbowColors.size() - 1) - 0 + 1) + 0;
            randomColor = rainbowColors.get(randomIndex);
            randomToggle = 1;
        } else
            randomToggle = 0;
    }


    /**
     * Only republishes the current size and redraws; the path list set by setList stays in place.
     */
    public void clearDrawing() {
        onSizeChanged(width, height, width, height);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {

            if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            }
            // Until setList is called, only the background is drawn, and the watermark is drawn
            // only when a path list is present.
            if (paths != null) {
                for (int pos = 0; pos < paths.size(); pos++) {
                    Path pathD = paths.get(pos);
                    // The offset changes the shared Path in place; it is undone after drawing so
                    // repeated frames do not add up.
                    pathD.offset(((PhotoAnimationActivity) context).x_adjustment, ((PhotoAnimationActivity) context).y_adjustment);

                    int styleType = settings.get(pos).getStyle();
                    float pathSize = settings.get(pos).getSize();
                    // Colour style 0 uses the stroke's stored colour, 1 uses the shared random
                    // colour, and any other value uses the current rainbow colour.
                    int pathColorType = settings.get(pos).getColorStyle();
                    int currentColor;
                    if (pathColorType == 0) {
                        currentColor = settings.get(pos).getColor();
                    } else if (pathColorType == 1) {
                        currentColor = getRandomColor();
                    } else {
                        currentColor = getNextColor();
                    }

                    _paintSimple.setStrokeWidth(pathSize);

                    // Style 0 is solid, 1 is a white core over a halo six times wider in the
                    // blurred chosen colour, and any other style is dashed.
                    if (styleType == 0) {
                        _paintSimple.setColor(currentColor);
                        _paintSimple.setPathEffect(null);
                        blurActive = 0;
                    } else if (styleType == 1) {
                        _paintSimple.setColor(Color.WHITE);
                        _paintSimple.setPathEffect(null);

                        _paintBlur.setStrokeWidth(pathSize * 6);
                        currentColor = getBlurColor(currentColor);
                        _paintBlur.setColor(currentColor);
                        blurActive = 1;
                    } else {
                        _paintSimple.setPathEffect(dashEffect);
                        _paintSimple.setColor(currentColor);
                        blurActive = 0;
                    }

                    if (blurActive == 1) {
                        canvas.drawPath(pathD, _paintBlur);
                    }
                    canvas.drawPath(pathD, _paintSimple);
                    pathD.offset(-((PhotoAnimationActivity) context).x_adjustment,
                            -((PhotoAnimationActivity) context).y_adjustment);
                }
                // The watermark's bottom-right corner is aligned with the view's bottom-right
                // corner, using the size stored in onSizeChanged.
                if (((PhotoAnimationActivity) context).showWatermark) {
                    canvas.drawBitmap(mWatermark,
                            width - mWatermark.getWidth(),
                            height - mWatermark.getHeight(),
                            mBitmapPaint);
                }
            }

        } catch (Exception ex) {
            // Any exception while drawing, such as a settings list shorter than the path list, is
            // printed and the rest of the frame is skipped.
            ex.printStackTrace();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldwidth, int oldheight) {
        super.onSizeChanged(w, h, oldwidth, oldheight);
        width = w;
        height = h;
    }

    public void setBitmap(Bitmap bmp) {
        mBitmap = bmp;
    }

    /**
     * Each new list moves the rainbow colour forward and may change the random colour, so colours
     * change between successive lists.
     */
    public void setList(List<Path> pathList) {
        paths = pathList;
        setNextColor();
        setRandomColor();
    }

    public void setSettings(List<PathSettings> pathSettings) {
        settings = pathSettings;
    }

    public void setWaterMark(Bitmap mark) {
        mWatermark = mark;
    }


}
