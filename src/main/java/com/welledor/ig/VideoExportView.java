/*
 * Renders the strokes of one animation frame for video export, scaling each stored stroke from
 * drawing coordinates by the factors given through setScaleFactor. Callers must call
 * setScaleFactor before setList, because setList bakes the current factors into the transform
 * matrix and the dash lengths. onDraw draws nothing until setList has supplied a list. Strokes are
 * drawn in list order through two shared Paint objects that are reconfigured for each stroke, so
 * later strokes cover earlier ones and eraser strokes clear what came before them in the same
 * pass.
 */
package com.welledor.ig;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.welledor.ig.activities.VideoAnimationActivity;

import java.util.ArrayList;

public class VideoExportView extends View {
    public Paint _paintSimple;
    public Paint _paintBlur;
    private PorterDuffXfermode eraserMode;
    Context context;
    VideoAnimationActivity activity;
    public Paint mBitmapPaint;

    /**
     * The list reference handed to setList is stored as is. It stays null until then, which makes
     * onDraw return without drawing.
     */
    private ArrayList<ScribblVideoPath>
            list_current_paths;


    public VideoExportView(Context context) {
        this(context, null);
    }

    public VideoExportView(Context c, AttributeSet attrs) {
        super(c, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null); //Required for Blur Filter to work

        this.context = c;
        mPath = new CustomPath();

        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        // Both constructors run this body, which sets up the paints. The cast
        // throws unless the view lives in a VideoAnimationActivity, whose videoWidth and
        // videoHeight size the gradients.
        activity = (VideoAnimationActivity) this.context;

        _paintSimple = new Paint();
        _paintSimple.setAntiAlias(true);
        _paintSimple.setDither(true);
        _paintSimple.setColor(Color.WHITE);
        _paintSimple.setStrokeWidth(baseSize * 10);
        _paintSimple.setStyle(Paint.Style.STROKE);
        _paintSimple.setStrokeJoin(Paint.Join.ROUND);

        _paintSimple.setStrokeCap(Paint.Cap.ROUND);
        // CLEAR makes covered pixels fully transparent. Because the view draws into a software
        // layer, an eraser stroke removes strokes drawn earlier in this view instead of painting a
        // color.
        eraserMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        _paintBlur = new Paint();
        // Copies the stroke style, round join and cap, and anti-aliasing that _paintSimple has at
        // this moment; the lines below then override color and width and add the blur mask.
        _paintBlur.set(_paintSimple);
        _paintBlur.setColor(Color.argb(150, 200, 80, 80));
        _paintBlur.setStrokeWidth(120);
        _paintBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
        // Default dash of 40 px on and 40 px off, starting 20 px into the pattern; setList
        // replaces it with lengths scaled by scaleX.
        dashEffect = new DashPathEffect(new float[]{40, 40}, 20);
    }

    public int height, width;
    public CustomPath mPath;
    float baseSize = 2;


    int style;
    int color, color2;

    float strokeWidth;
    ScribblVideoPath currentPath;

    DashPathEffect dashEffect;

    /**
     * Only the alpha changes: opaque red 0xFFFF0000 becomes 0xB4FF0000, since 180 is 0xB4.
     */
    private int getBlurColor(int color) {
        //opacity 180
        return Color.argb(180, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Same gradient as getGradientColor, but both end colors go through getBlurColor so the halo
     * is semi-transparent.
     */
    private Shader getBlurGradientColor(int color1, int color2) {
        gradient = new LinearGradient(0, 0, activity.videoWidth / 8, activity.videoHeight / 8, getBlurColor(color1), getBlurColor(color2), Shader.TileMode.MIRROR);
        return gradient;
    }

    private Shader getGradientColor(int color1, int color2) {
        // The gradient axis runs from the origin to one eighth of the video size, using integer
        // division, so 1080x1920 gives the end point (135,240). MIRROR tiling reflects the
        // gradient back and forth across the rest of the frame.
        gradient = new LinearGradient(0, 0, activity.videoWidth / 8, activity.videoHeight / 8, color1, color2, Shader.TileMode.MIRROR);
        return gradient;
    }

    private void logText(String text) {
    }


    public void clearDrawing() {

        mPath.reset();

        // Passing the stored size back to onSizeChanged only reassigns width and height;
        // invalidate then schedules onDraw.
        onSizeChanged(width, height, width, height);
        invalidate();
    }

    LinearGradient gradient;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (list_current_paths == null) {
            return;
        }


        for (int i = 0; i < list_current_paths.size(); i++) {

            //Loop till all paths in the frame index are drawn
            currentPath = list_current_paths.get(i);
            style = currentPath.getStyle();
            // Stroke size is scaled and then halved by baseSize: size 20 with scaleX 0.5 gives 20
            // * 0.5 / 2 = 5 px. Only the horizontal factor is used.
            strokeWidth = currentPath.getSize() * scaleX / baseSize;
            color = currentPath.getColor();
            color2 = currentPath.getColor2();


            drawPath = new CustomPath(currentPath).createPath();
            // Moves the freshly built Path into view coordinates with the matrix prepared in
            // setList.
            drawPath.transform(scaleMatrix);
            _paintSimple.setStrokeWidth(strokeWidth);

            //Draw a Eraser Path
            if (currentPath.isEraser()) {
                //Eraser Path
                _paintSimple.setPathEffect(null);
                // Every branch resets the path effect, xfermode and shader because the paint is
                // shared across iterations; a leftover CLEAR mode or gradient would otherwise
                // affect the next stroke.
                _paintSimple.setColor(Color.TRANSPARENT);
                _paintSimple.setXfermode(eraserMode);
                _paintSimple.setShader(null);
            } else {
                //Brush Path
                _paintSimple.setXfermode(null);

                //Draw a Glow Path
                if (currentPath.getGlow()) {
                    // A glow stroke is a white core over a blurred halo. The halo is drawn first
                    // in this branch so the core lands on top of it.
                    _paintSimple.setColor(Color.WHITE);
                    _paintSimple.setShader(null);
                    // Style 0 gives a solid line; any other value uses the dash effect.
                    if (style == 0) {
                        _paintSimple.setPathEffect(null);
                    } else {
                        _paintSimple.setPathEffect(dashEffect);
                    }
                    //Draw Blur path
                    _paintBlur.setStrokeWidth(strokeWidth * 6);
                    // The halo is six times the core width, so a 5 px core gets a 30 px blurred
                    // band.
                    _paintBlur.setShader(getBlurGradientColor(color, color2));
                    canvas.drawPath(drawPath, _paintBlur); //Draw Blur Path
                } else {
                    if (style == 0) {
                        _paintSimple.setPathEffect(null);
                    } else {
                        _paintSimple.setPathEffect(dashEffect);
                    }
                    _paintSimple.setColor(color);
                    _paintSimple.setShader(getGradientColor(color, color2));
                }
            }
            // One draw call covers all three cases, using whatever the branch above configured.
            canvas.drawPath(drawPath, _paintSimple);


        }


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
    }

    float scaleX;
    float scaleY;
    Path drawPath;
    Matrix scaleMatrix;
    RectF bounds;

    public void setList(ArrayList<ScribblVideoPath> mList) {
        list_current_paths = mList;
        scaleMatrix = new Matrix();
        bounds = new RectF();

        // bounds is a fresh empty RectF, so the pivot is (0,0) and points scale toward the
        // top-left corner: (1000,400) with factors 0.5 lands at (500,200).
        scaleMatrix.setScale(this.scaleX, this.scaleY, bounds.centerX(), bounds.centerY());
        // Dash and gap lengths follow the horizontal factor, so scaleX 0.25 gives 10 on, 10 off
        // and a phase of 5.
        dashEffect = new DashPathEffect(new float[]{40 * scaleX, 40 * scaleX}, 20 * scaleX);
    }

    /**
     * Only stores the factors. They take effect at the next setList call and in the stroke width
     * computed by onDraw.
     */
    public void setScaleFactor(float x, float y) {
        scaleX = x;
        scaleY = y;
    }
}
