/*
 * Draws a single stroke as a small preview, scaled by its own factors and shifted by the
 * activity's x and y adjustments. setScaleFactor must come before setmPath, which copies the
 * stroke's path, scales it about the origin and sizes the dash pattern from the current factors.
 * onDraw needs setmPath to have run, since mPath starts null. Each draw offsets the stored path,
 * paints it and offsets it back. Glow halos use a flat color rather than a gradient, and stroke
 * width is not halved.
 */
package com.welledor.ig;

import android.content.Context;
import android.graphics.Bitmap;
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

import com.welledor.ig.activities.VideoDrawingActivity;

public class VideoLayerThumbView extends View {
    private Path mPath;
    private Paint _paintSimple;
    private Paint _paintBlur;
    private PorterDuffXfermode eraserMode;
    private Bitmap mBitmap;
    private DashPathEffect dashPathEffect;

    Context context;
    VideoDrawingActivity activity;

    public VideoLayerThumbView(Context context) {
        super(context);
    }

    public VideoLayerThumbView(Context c, AttributeSet attrs) {
        super(c, attrs);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null); //Required for Blur Filter to work

        this.context = c;
        activity = (VideoDrawingActivity) this.context;

        eraserMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        _paintSimple = new Paint();
        _paintSimple.setAntiAlias(true);
        _paintSimple.setDither(true);
        _paintSimple.setColor(Color.RED);
        _paintSimple.setStyle(Paint.Style.STROKE);
        _paintSimple.setStrokeJoin(Paint.Join.ROUND);

        _paintSimple.setStrokeCap(Paint.Cap.ROUND);
        _paintSimple.setStrokeWidth(4);

        _paintBlur = new Paint();
        _paintBlur.set(_paintSimple);
        _paintBlur.setColor(Color.argb(150, 200, 80, 80));
        _paintBlur.setStrokeWidth(120);
        // 6 * 2.5 gives a 15 px blur radius for the halo.
        _paintBlur.setMaskFilter(new BlurMaskFilter(6*2.5f, BlurMaskFilter.Blur.NORMAL));
    }

    /**
     * Keeps the stroke's RGB and forces the alpha to 150.
     */
    private int getBlurColor(int color) {
        //opacity 150
        return Color.argb(150, Color.red(color), Color.green(color), Color.blue(color));
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The adjustments are multiplied by the scale factors like the path itself: x_adjustment
        // 100 with sfX 0.2 moves the path 20 px left.
        mPath.offset(-sfX * activity.x_adjustment, -sfY * activity.y_adjustment);

        style = scribblVideoPath.getStyle();
        // The width is not divided by a base size, so size 20 at sfX 0.2 gives 4 px.
        strokeWidth = sfX * scribblVideoPath.getSize();
        color = scribblVideoPath.getColor();
        _paintSimple.setStrokeWidth(strokeWidth);

        //Draw a Eraser Path
        if (scribblVideoPath.isEraser()) {
            //Eraser Path
            _paintSimple.setPathEffect(null);
            _paintSimple.setColor(Color.TRANSPARENT);
            _paintSimple.setXfermode(eraserMode);
            // Eraser strokes are drawn three times wider than the scaled brush width.
            _paintSimple.setStrokeWidth(strokeWidth * 3);
        } else {
            //Brush Path
            _paintSimple.setXfermode(null);

            //Draw a Glow Path
            if (scribblVideoPath.getGlow()) {
                _paintSimple.setColor(Color.WHITE);
                if (style == 0) {
                    _paintSimple.setPathEffect(null);
                } else {
                    _paintSimple.setPathEffect(dashPathEffect);
                }
                //Draw Blur path
                _paintBlur.setStrokeWidth(strokeWidth * 6);
                // The halo uses the stroke color at alpha 150, at six times the core width.
                _paintBlur.setColor(getBlurColor(color));
                canvas.drawPath(mPath, _paintBlur); //Draw Blur Path
            } else {
                if (style == 0) {
                    _paintSimple.setPathEffect(null);
                } else {
                    _paintSimple.setPathEffect(dashPathEffect);
                }
                _paintSimple.setColor(color);
            }
        }
        canvas.drawPath(mPath, _paintSimple);

        // Reverses the offset above so that repeated draws do not build up a shift in the stored
        // path.
        mPath.offset(sfX * activity.x_adjustment, sfY * activity.y_adjustment);

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }


    public float sfX;
    public float sfY;
    int style;
    int color;

    float strokeWidth;

    /**
     * The parameters come Y first, then X: setScaleFactor(0.3f, 0.2f) gives sfX 0.2 and sfY 0.3.
     */
    public void setScaleFactor(float scaleFactorY, float scaleFactorX) {
        this.sfX = scaleFactorX;
        this.sfY = scaleFactorY;

    }

    private ScribblVideoPath scribblVideoPath;


    public void setmPath(ScribblVideoPath scribblVideoPath) {
        this.scribblVideoPath = scribblVideoPath;

        Path tempPath = scribblVideoPath.getPath().createPath();
        // Copies the built path into a new Path, so the transform below changes only this view's
        // copy.
        this.mPath = new Path(tempPath);

        Matrix scaleMatrix;
        RectF bounds;
        scaleMatrix = new Matrix();
        bounds = new RectF();

        // bounds is empty, so the pivot is (0,0) and the stroke scales toward the top-left corner.
        scaleMatrix.setScale(this.sfX, this.sfY, bounds.centerX(), bounds.centerY());
        mPath.transform(scaleMatrix);
        // Dash lengths follow sfX: 0.2 gives 8 on, 8 off and a phase of 4.
        dashPathEffect = new DashPathEffect(new float[]{40 * sfX, 40 * sfX}, 20 * sfX);
    }

}
