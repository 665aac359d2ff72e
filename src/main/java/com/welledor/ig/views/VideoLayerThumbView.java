/*
 * Draws one ScribblVideoPath as a layer thumbnail inside VideoDrawingActivity. Call setScaleFactor
 * first, then setmPath, which builds a scaled copy of the stroke and its dash; onDraw dereferences
 * both mPath and the stored stroke, so drawing before setmPath throws NullPointerException. Each
 * draw shifts the path by the activity's scaled x and y adjustments, strokes it, then shifts it
 * back so repeated draws start from the same geometry. Glow uses a solid translucent colour rather
 * than a gradient.
 */
package com.welledor.ig.views;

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

import com.welledor.ig.ScribblVideoPath;
import com.welledor.ig.activities.VideoDrawingActivity;

public class VideoLayerThumbView extends View {



    int style, color;
    float strokeWidth;
    private DashPathEffect dashPathEffect;
    private Bitmap mBitmap;
    private Path mPath;
    private PorterDuffXfermode eraserMode;
    private Paint _paintSimple, _paintBlur;

    VideoDrawingActivity activity;
    Context context;

    public VideoLayerThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Software rendering so the blur mask and CLEAR eraser take effect.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.context=context;
        // Throws ClassCastException for any Context other than VideoDrawingActivity; x_adjustment
        // and y_adjustment are read from it on every draw.
        activity = (VideoDrawingActivity) context;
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
        _paintBlur.setStrokeWidth(120F);
        _paintBlur.setMaskFilter(new BlurMaskFilter(15.0f, BlurMaskFilter.Blur.NORMAL));

    }

    public VideoLayerThumbView(Context context) {
        this(context, null);
    }


/**
 * Forces alpha to 150 while keeping RGB, e.g. opaque 0xFFFF0000 becomes argb(150, 255, 0, 0).
 */
private int getBlurColor(int color){
    float a = 150;
    float r = (color >> 16) & 0xff;
    float g = (color >> 8) & 0xff;
    float b = color & 0xff;

    return Color.argb((int) a, (int) r, (int) g, (int) b);
}

    /**
     * Horizontal and vertical scale factors; setScaleFactor assigns them in swapped argument
     * order.
     */
    public float sfX, sfY;

    private ScribblVideoPath scribblVideoPath;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Temporarily moves the path by the scaled adjustments: sfX 0.5 and x_adjustment 100 shift
        // it 50 px left. The matching offset after drawing undoes this.
        mPath.offset(-sfX * activity.x_adjustment, -sfY * activity.y_adjustment);
        style = scribblVideoPath.getStyle();
        // Unlike the list-based views, width is not halved: sfX 0.5 and size 20 give 10 px.
        strokeWidth = sfX * scribblVideoPath.getSize();
        color = scribblVideoPath.getColor();


        _paintSimple.setStrokeWidth(strokeWidth);

        // Erasers clear pixels at three times the stroke width.
        if (scribblVideoPath.isEraser()) {
            _paintSimple.setPathEffect(null);
            _paintSimple.setColor(Color.TRANSPARENT);
            _paintSimple.setXfermode(eraserMode);
            _paintSimple.setStrokeWidth(strokeWidth * 3f);
        } else {

            _paintSimple.setXfermode(null);
            // Draws a blurred halo six times wider in the stroke's translucent colour, then a
            // white core line on top.
            if (scribblVideoPath.getGlow()) {

                _paintSimple.setColor(Color.WHITE);

                if (style == 0) _paintSimple.setPathEffect(null);
                else _paintSimple.setPathEffect(dashPathEffect);
                _paintBlur.setStrokeWidth(strokeWidth * 6f);
                _paintBlur.setColor(getBlurColor(color));
                canvas.drawPath(mPath, _paintBlur);
            } else {
                if (style == 0) _paintSimple.setPathEffect(null);
                else _paintSimple.setPathEffect(dashPathEffect);
                _paintSimple.setColor(color);

            }
        }

        canvas.drawPath(mPath, _paintSimple);

        // Reverses the earlier offset; it must use the same adjustment values, or the path drifts
        // further on each draw.
        mPath.offset(sfX * activity.x_adjustment, sfY * activity.y_adjustment);


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Recreated at the new size on every size change; Bitmap.createBitmap rejects a zero width
        // or height.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);


    }


    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    /**
     * The first argument is stored as the vertical factor and the second as the horizontal one.
     */
    public void setScaleFactor(float sy,float sx) {
        this.sfX=sx;
        this.sfY=sy;
    }

    public void setmPath(ScribblVideoPath scribblVideoPath) {
        this.scribblVideoPath=scribblVideoPath;
        // A new Path is built from the stroke's geometry and then transformed, so scaling happens
        // on that new object.
        Path temp = scribblVideoPath.getPath().createPath();

        mPath = new Path(temp);

        Matrix matrix = new Matrix();
        RectF bounds = new RectF();
        // Pivot is the centre of an empty RectF, (0, 0), so scaling is about the origin using the
        // current sfX and sfY.
        matrix.setScale(sfX, sfY, bounds.centerX(), bounds.centerY());
        mPath.transform(matrix);
        // Dash spacing scales with sfX: 0.5 gives 20 on, 20 off, phase 10.
        dashPathEffect = new DashPathEffect(new float[]{40f * sfX, 40f * sfX}, 20f * sfX);
    }
}
