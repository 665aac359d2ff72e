/*
 * Draws one stroke path in the style of a PathSettings, scaled by sfX and sfY to fit a small
 * preview. setPathSettings has to come first, because it builds the paints and an empty path.
 * setScaleFactor follows, then setmPath, which scales the given path by the current factors and
 * sizes the dash pattern. onDraw casts the context to PhotoDrawingActivity, shifts the path by
 * that activity's adjustment times the scale, draws it and shifts it back, so the stored path is
 * the same after each frame.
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
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.welledor.ig.activities.PhotoDrawingActivity;

public class LayerThumbView extends View {

    private Paint mPaint;
    private PathSettings pathSettings;
    private Bitmap mBitmap;

    public float sfX;
    public float sfY;

    private DashPathEffect dashEffect;
    private Paint mPaintBlur;
    private Paint paintFill;

    private Path mPath;
    Context context;


    public LayerThumbView(Context context) {
        super(context);
    }


    public LayerThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Software rendering is used so the BlurMaskFilter on the highlighter paint takes effect.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        this.context = context;
        paintFill = new Paint();
        paintFill.setColor(Color.parseColor("#FF424242"));
        paintFill.setStyle(Paint.Style.FILL);

    }

    /**
     * Keeps the red, green and blue bytes and sets alpha to 150; e.g. 0xFF3366CC becomes
     * 0x963366CC.
     */
    private int getBlurColor(int orgColor) {
        int red = (orgColor >> 16) & 0xFF;
        int green = (orgColor >> 8) & 0xFF;
        int blue = (orgColor) & 0xFF;

        return Color.argb(150, red, green, blue);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this.mPath.offset(-this.sfX * ((PhotoDrawingActivity) context).x_adjustment, -this.sfY* ((PhotoDrawingActivity) context).y_adjustment);

        int style = pathSettings.getStyle();

        // Stroke width is scaled by sfX only, so the vertical factor does not change line
        // thickness.
        float fSize = pathSettings.getSize() * this.sfX;
        mPaint.setStrokeWidth(fSize);

        boolean useBlur = false;
        if (style == 0) { //normal
            mPaint.setColor(pathSettings.getColor());
            mPaint.setPathEffect(null);

        } else if (style == 1) { //highlighter - over ride color,blur
            mPaint.setColor(Color.WHITE);
            mPaint.setPathEffect(null);
            mPaintBlur.setStrokeWidth(fSize * 6);
            mPaintBlur.setColor(getBlurColor(pathSettings.getColor()));
            useBlur = true;

        } else { //marker
            mPaint.setPathEffect(dashEffect);
            mPaint.setColor(pathSettings.getColor());
        }


        if (useBlur) {
            canvas.drawPath(mPath, mPaintBlur);
        }
        canvas.drawPath(mPath, mPaint);

        this.mPath.offset(this.sfX * ((PhotoDrawingActivity) context).x_adjustment, this.sfY *((PhotoDrawingActivity) context).y_adjustment);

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

    public void setPathSettings(PathSettings pathSettings) {
        this.pathSettings = pathSettings;
        this.mPath = new Path();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(4f);

        // Copies every setting of mPaint first, then overrides color, width and mask filter for
        // the halo.
        mPaintBlur = new Paint();
        mPaintBlur.set(mPaint);

        mPaintBlur.setColor(Color.argb(150, 200, 80, 80));
        mPaintBlur.setStrokeWidth(120f);
        mPaintBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
    }

    /**
     * The vertical factor is the first argument and the horizontal one the second.
     */
    public void setScaleFactor(float scaleFactorY, float scaleFactorX) {
        this.sfX = scaleFactorX;
        this.sfY = scaleFactorY;
    }

    public void setmPath(Path path) {
        Matrix transformMatrix = new Matrix();
        RectF bounds = new RectF();
        // The empty bounds put the pivot at (0, 0), so the path is scaled about the origin; the
        // caller's path is changed in place and kept.
        transformMatrix.setScale(this.sfX, this.sfY, bounds.centerX(), bounds.centerY());
        path.transform(transformMatrix);
        this.mPath = path;

        //set marker effect

        float arr[] = new float[2];
        // Dashes and gaps are 40 units each with a phase of 20, all times sfX; e.g. sfX 0.5 gives
        // 20 on, 20 off and a phase of 10.
        arr[0] = 40 * sfX;
        arr[1] = 40 * sfX;
        dashEffect = new DashPathEffect(arr, 20 * sfX);
    }
}
