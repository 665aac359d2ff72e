/*
 * Draws one stroke as a small preview, using the style, size and colour from its PathSettings.
 * setPathSettings must be called first: it creates the paints that onDraw uses and replaces mPath
 * with an empty path. Then setScaleFactor must come before setmPath, because setmPath reads sfX
 * and sfY to shrink the path and size the dash pattern. onDraw shifts the stored path by the
 * activity's x_adjustment and y_adjustment, scaled into thumbnail space, and shifts it back
 * afterwards. The context must be a PhotoDrawingActivity, since onDraw casts it to read those
 * adjustments.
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
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.welledor.ig.PathSettings;
import com.welledor.ig.activities.PhotoDrawingActivity;

public class LayerThumbView extends View {

    private Path mPath;
    Context activity;
    /**
     * Scale from the full drawing canvas to this thumbnail. sfX also scales the stroke width and
     * the dash lengths, so the stroke keeps its look relative to the shrunken path.
     */
    public float sfX, sfY;

    private Bitmap mBitmap;
    private Paint mPaint, paintFill, mPaintBlur;

    private PathSettings pathSettings;

    private DashPathEffect dashEffect;

    public LayerThumbView(Context c, AttributeSet attrs) {
        super(c, attrs);

        // A software layer lets the BlurMaskFilter on mPaintBlur render on this view.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        this.activity = c;

        paintFill = new Paint();
        paintFill.setColor(Color.parseColor("#FF424242"));
        paintFill.setStyle(Paint.Style.FILL);
    }

    public LayerThumbView(Context context) {
        this(context, null);
    }


    /**
     * Keeps the red, green and blue channels and replaces the alpha with 150. For example,
     * 0xFF00FF00 becomes Color.argb(150, 0, 255, 0), a see-through green.
     */
    private int getBlurColor(int color) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = (color) & 0xFF;

        return Color.argb(150, red, green, blue);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The path is already scaled, so the activity's adjustments are scaled the same way before
        // shifting. The opposite offset at the end of onDraw restores the path, so repeated draws
        // do not add up.
        mPath.offset(-sfX * ((PhotoDrawingActivity) activity).x_adjustment, -sfY * ((PhotoDrawingActivity) activity).y_adjustment);

        int style_setting = pathSettings.getStyle();
        // Only sfX scales the width. With size 10 and sfX 0.2, the core stroke is 2 wide and the
        // blurred glow is 12 wide.
        float size_setting = sfX * pathSettings.getSize();

        mPaint.setStrokeWidth(size_setting);

        if (style_setting == 0) { //solid
            mPaint.setColor(pathSettings.getColor());
            mPaint.setPathEffect(null);
        } else if (style_setting == 1) { //blurred
            mPaint.setColor(Color.WHITE);
            mPaint.setPathEffect(null);
            // The glow is drawn first, six times wider than the white core, so the core sits on
            // top of a soft coloured halo.
            mPaintBlur.setStrokeWidth(size_setting * 6);
            mPaintBlur.setColor(getBlurColor(pathSettings.getColor()));
            canvas.drawPath(mPath, mPaintBlur);
        } else { //dashed
            mPaint.setPathEffect(dashEffect);
            mPaint.setColor(pathSettings.getColor());
        }
        canvas.drawPath(mPath, mPaint);

        mPath.offset(sfX * ((PhotoDrawingActivity) activity).x_adjustment, sfY * ((PhotoDrawingActivity) activity).y_adjustment);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }


    /**
     * Passes in information about the values to set
     *
     * @param ps Contains the pathSettings to set
     */
    public void setPathSettings(PathSettings ps) {
        this.pathSettings = ps;

        // The path is reset here, so calling this after setmPath discards the scaled stroke.
        mPath = new Path();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFFFF0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(4);

        mPaintBlur = new Paint();
        // Copies the stroke style, join, cap and anti-alias settings from mPaint before overriding
        // colour, width and the blur mask.
        mPaintBlur.set(mPaint);
        mPaintBlur.setColor(Color.argb(150, 200, 80, 80));
        mPaintBlur.setStrokeWidth(120);
        mPaintBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));


    }

    /**
     * The parameters are in Y, X order, the reverse of the fields they fill.
     */
    public void setScaleFactor(float sfY, float sfX) {
        this.sfX = sfX;
        this.sfY = sfY;
    }

    public void setmPath(Path path) {
        Matrix matrix = new Matrix();

        RectF bounds = new RectF();
        // The RectF is empty, so its centre is (0,0) and the scale is about the origin. With sfX
        // 0.25 and sfY 0.5, the point (400,200) maps to (100,100).
        matrix.setScale(sfX, sfY, bounds.centerX(), bounds.centerY());

        // transform with one argument changes the path in place, so the caller's Path object
        // itself becomes the scaled one that this view keeps.
        path.transform(matrix);

        mPath = path;

        // The dash on and off lengths and the phase scale with sfX. With sfX 0.25 this gives 10
        // on, 10 off and a phase of 5.
        dashEffect = new DashPathEffect(new float[]{40 * sfX, 40 * sfX}, 20 * sfX);
    }
}
