/*
 * Renders a finished drawing for playback: the background bitmap, then each path in the list with
 * its PathSettings, then an optional watermark. A stroke colour comes from one of three sources:
 * its own fixed colour, one random colour shared by all paths, or one rainbow colour shared by all
 * paths. Each setList call moves the rainbow colour forward five steps and toggles the
 * random-colour phase. Each path is shifted by the PhotoAnimationActivity's adjustments only while
 * it is drawn.
 */
package com.welledor.ig.views;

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

import com.welledor.ig.PathSettings;
import com.welledor.ig.activities.PhotoAnimationActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PhotoDrawingViewOut extends View {
    public int width, height;
    public Bitmap mBitmap, mWatermark;

    Context activity;
    public Paint _paintSimple, _paintBlur;
    public Paint mBitmapPaint;
    List<Path> pathList;
    List<PathSettings> settingsList;

    /**
     * 1 means the current path gets a blurred glow under its white core. It is set again for every
     * path.
     */
    int blurMode = 0;

    DashPathEffect dashEffect;

    /**
     * Toggles between 0 and 1 on each setList call. A new random colour is picked only at 0, so
     * each random colour lasts for two calls.
     */
    int randomPhase = 0;
    int randomColor;
    List<Integer> rainbowColors;
    /**
     * Index into rainbowColors. It moves forward by 5 on each setList call.
     */
    int colorIndex = 0;
    int nextColor;

    public PhotoDrawingViewOut(Context c, AttributeSet attrs) {
        super(c, attrs);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        this.activity = c;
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
        _paintBlur.set(_paintSimple);
        _paintBlur.setColor(Color.argb(150, 200, 80, 80));
        _paintBlur.setStrokeWidth(120);
        _paintBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        dashEffect = new DashPathEffect(new float[]{40, 40}, 20);

        // The view starts with no background bitmap until setBitmap is called.
        setBitmap(null);
    }

    public PhotoDrawingViewOut(Context context) {
        this(context, null);
    }

    private void logText(String msg) {
    }

    /**
     * Keeps the red, green and blue channels and sets the alpha to 150, giving a see-through glow
     * colour.
     */
    private int getBlurColor(int color) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = (color) & 0xFF;

        return Color.argb(150, red, green, blue);
    }

    /**
     * Builds 601 colours around the colour wheel: six ramps of 100 steps each, plus a final pure
     * green. Integer division sets the channel values. For example, i = 50 in the first ramp gives
     * Color.rgb(127, 255, 0).
     */
    private List<Integer> initRainbowColors() {
        List<Integer> colors = new ArrayList<>();

        int jump = 100;
        int chan = 255;
        int maxChan = 255;
        int minChan = 0;

        for (int i = 0; i < jump; i++) {
            //green to yellow
            colors.add(Color.rgb(chan * i / jump, maxChan, minChan));
        }
        for (int i = jump; i > 0; i--) {
            //yellow to red
            colors.add(Color.rgb(maxChan, chan * i / jump, minChan));
        }
        for (int i = 0; i < jump; i++) {
            // red to magenta
            colors.add(Color.rgb(maxChan, minChan, chan * i / jump));
        }
        for (int i = jump; i > 0; i--) {
            // magenta to blue
            colors.add(Color.rgb(chan * i / jump, minChan, maxChan));
        }
        for (int i = 0; i < jump; i++) {
            //blue to cyan
            colors.add(Color.rgb(minChan, chan * i / jump, maxChan));
        }
        for (int i = jump; i > 0; i--) {
            //cyan to green
            colors.add(Color.rgb(minChan, maxChan, chan * i / jump));
        }
        //end on pure green
        colors.add(Color.rgb(minChan, maxChan, minChan));
        return colors;
    }

    private void setNextColor() {

        int maxSteps = rainbowColors.size();
        int skip = 5;
        // Steps by 5 and wraps to 0 once the index reaches the list size. From 0 the calls give 5,
        // 10, up to 600, and then 605 wraps to 0.
        colorIndex = colorIndex + skip;
        if (colorIndex >= maxSteps) {
            colorIndex = 0;
        }
        int newColor = rainbowColors.get(colorIndex);
        this.nextColor = newColor;
    }

    private void setRandomColor() {

        if (randomPhase == 0) {
            //start of cycle
            Random rand = new Random();
            // The index is drawn uniformly from the whole 601-entry rainbow.
            int randomIndex = rand.nextInt(rainbowColors.size());
            randomColor = rainbowColors.get(randomIndex);
            randomPhase = 1;
        } else {
            randomPhase = 0;
        }

    }

    private int getNextColor() {
        return nextColor;
    }

    private int getRandomColor() {
        return randomColor;
    }

    /**
     * Clears the drawing and calls invalidate to redraw
     */
    public void clearDrawing() {
        onSizeChanged(width, height, width, height);
        invalidate();
    }

    /**
     * Draws the bitmap and paths
     *
     * @param canvas The canvas to draw on
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Any exception while drawing is printed, and the rest of the frame is skipped.
        try {

            if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            }

            if (pathList != null) {


                for (int pos = 0; pos < pathList.size(); pos++) {

                    Path eachPath = pathList.get(pos);
                    // The stored path is moved into place for drawing and moved back after it is
                    // drawn, so the list keeps its original coordinates.
                    eachPath.offset(((PhotoAnimationActivity) activity).x_adjustment, ((PhotoAnimationActivity) activity).y_adjustment);

                    int styleNum = settingsList.get(pos).getStyle();

                    float size_setting = settingsList.get(pos).getSize();

                    // Colour style 0 uses the path's own colour. Style 1 uses the shared random
                    // colour. Any other value uses the shared rainbow colour, so every rainbow
                    // path in a frame has the same hue.
                    int nextColorStyle = settingsList.get(pos).getColorStyle();
                    int eachColor;
                    if (nextColorStyle == 0) {
                        eachColor = settingsList.get(pos).getColor();
                    } else if (nextColorStyle == 1) {
                        eachColor = getRandomColor();
                    } else {
                        //use rainbow colors
                        eachColor = getNextColor();
                    }

                    _paintSimple.setStrokeWidth(size_setting);

                    if (styleNum == 0) { //solid
                        _paintSimple.setColor(eachColor);
                        _paintSimple.setPathEffect(null);
                        blurMode = 0;
                    } else if (styleNum == 1) { //blurred
                        _paintSimple.setColor(Color.WHITE);
                        _paintSimple.setPathEffect(null);
                        _paintBlur.setStrokeWidth(size_setting * 6);
                        _paintBlur.setColor(getBlurColor(eachColor));
                        blurMode = 1;
                    } else { // dashed
                        _paintSimple.setPathEffect(dashEffect);
                        _paintSimple.setColor(eachColor);
                        blurMode = 0;
                    }


                    if (blurMode == 1) {
                        canvas.drawPath(eachPath, _paintBlur);
                    }
                    canvas.drawPath(eachPath, _paintSimple);

                    eachPath.offset(-((PhotoAnimationActivity) activity).x_adjustment, -((PhotoAnimationActivity) activity).y_adjustment);

                }

                //draw the watermark, move to bottom right corner
                if (((PhotoAnimationActivity) activity).showWatermark) {
                    // Aligns the watermark's bottom-right corner with the view's bottom-right
                    // corner. It is drawn only when a path list has been set.
                    canvas.drawBitmap(mWatermark, width - mWatermark.getWidth(), height - mWatermark.getHeight(), mBitmapPaint);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;
    }


    public void setBitmap(Bitmap bm) {
        mBitmap = bm;
    }

    public void setWaterMark(Bitmap bm) {
        mWatermark = bm;
    }

    public void setList(List<Path> pths) {
        // The list is kept by reference, not copied. Each call also moves the colour state
        // forward, so successive lists step through the rainbow.
        pathList = pths;

        setNextColor();
        setRandomColor();
    }

    public void setSettings(List<PathSettings> settings) {
        // Read at the same indices as pathList, so it needs at least as many entries.
        settingsList = settings;
    }
}
