/*
 * Draws a list of ScribblVideoPath strokes onto a software-rendered canvas, each stroke scaled by
 * factors given through setScaleFactor. Call setScaleFactor before setList, because setList bakes
 * the current scaleX and scaleY into the matrix and dash intervals that onDraw uses. onDraw
 * rebuilds each stroke as a Path, transforms it, and draws it in list order. It uses one of three
 * stylings (eraser, glow, or gradient line) on Paint objects that all strokes share. The gradient
 * extent is taken from the hosting activity's video dimensions rather than from the view's own
 * size.
 */
package com.welledor.ig.views;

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

import com.welledor.ig.CustomPath;
import com.welledor.ig.ScribblVideoPath;
import com.welledor.ig.activities.VideoAnimationActivity;

import java.util.ArrayList;

public class VideoExportView extends View {

    private ArrayList<ScribblVideoPath> list_current_paths;
    public int width;
    public int height;
    float size;
    float sizeDivisor = 2;
    int color, color2;
    LinearGradient gradient;
    int style;
    DashPathEffect dashEffect;
    public CustomPath mPath;
    public Paint _paintSimple;
    public Paint mBitmapPaint;
    public Paint _paintBlur;
    private PorterDuffXfermode eraserMode;
    VideoAnimationActivity activity;
    Context context;
    ScribblVideoPath currentPath;
    RectF bounds;
    Matrix matrix;
    Path path;
    float scaleX,scaleY;

    public VideoExportView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Software rendering keeps the BlurMaskFilter glow and the CLEAR eraser mode working on
        // canvases where hardware acceleration would ignore or mishandle them.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.context=context;
        mPath = new CustomPath();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        // The cast ties this view to VideoAnimationActivity; inflating it in any other Context
        // throws ClassCastException. The activity's videoWidth and videoHeight size the gradients.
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
        // The blur paint inherits the stroke style, joins and caps from _paintSimple. Its color
        // and width set here are defaults only, because onDraw overwrites the width and shader for
        // every glow stroke.
        _paintBlur.set(_paintSimple);
        _paintBlur.setColor(Color.argb(150, 200, 80, 80));
        _paintBlur.setStrokeWidth(120F);
        _paintBlur.setMaskFilter(new BlurMaskFilter(15.0f, BlurMaskFilter.Blur.NORMAL));

        // Unscaled dash of 40 on, 40 off, phase 20; setList replaces it with a version scaled by
        // scaleX.
        dashEffect = new DashPathEffect(new float[]{40, 40}, 20);


    }

    public VideoExportView(Context context) {
        this(context, null);
    }

    private void logText(String text) {
    }

    /**
     * Keeps the RGB channels and forces alpha to 180, so a glow is always translucent. For
     * example, opaque 0xFF336699 becomes argb(180, 0x33, 0x66, 0x99).
     */
    private int getBlurColor(int color) {
        float a = 180;
        float r = (color >> 16) & 0xff;
        float g = (color >> 8) & 0xff;
        float b = color & 0xff;

        return Color.argb((int) a, (int) r, (int) g, (int) b);

    }

    //Linear Gradient ( Glow )
    private Shader getBlurGradientColor(int color, int color2) {

        // The gradient runs from the origin to an eighth of the video size and mirrors beyond it.
        // A 1080x1920 video gives an end point of (135, 240) after integer division, so the
        // colours repeat in bands across the stroke.
        gradient = new LinearGradient(0,
                0,
                activity.videoWidth / 8,
                activity.videoHeight / 8,
                getBlurColor(color),
                getBlurColor(color2),
                Shader.TileMode.MIRROR
        );
        return gradient;

    }


    //Linear Gradient (No Glow)
    private Shader getGradientColor(int color, int color2) {

        // Same geometry as the glow gradient, but the two stroke colours keep their own alpha.
        gradient = new LinearGradient(0,
                0,
                activity.videoWidth / 8,
                activity.videoHeight / 8,
                color,
                (color2),
                Shader.TileMode.MIRROR
        );
        return gradient;

    }

    /**
     * Resets only mPath; re-running onSizeChanged with the stored size just reassigns width and
     * height. The stroke list is untouched, so the redraw still shows every stroke.
     */
    public void clearDrawing() {

        mPath.reset();
        onSizeChanged(width, height, width, height);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        if (list_current_paths != null)
            for (int i = 0; i < list_current_paths.size(); i++) {
                currentPath = list_current_paths.get(i);
                style = currentPath.getStyle();
                // Stroke width scales by scaleX only and is halved by sizeDivisor: scaleX 0.5 and
                // stroke size 20 give 0.5*20/2 = 5 px.
                size = (scaleX * currentPath.getSize()) / sizeDivisor;
                color = currentPath.getColor();
                color2 = currentPath.getColor2();
                path = new CustomPath(currentPath).createPath();
                // matrix is created in setList; the list is non-null only after setList, so the
                // null check above also guarantees matrix exists here.
                path.transform(matrix);
                _paintSimple.setStrokeWidth(size);
                // Because _paintSimple is shared across strokes, every branch resets the xfermode,
                // shader, colour and path effect that another branch may have left behind. The
                // eraser clears pixels of strokes already drawn earlier in the list.
                if (currentPath.isEraser()) {
                    _paintSimple.setPathEffect(null);
                    _paintSimple.setColor(Color.TRANSPARENT);
                    _paintSimple.setXfermode(eraserMode);
                    _paintSimple.setShader(null);
                } else {

                    _paintSimple.setXfermode(null);
                    // A glow stroke is drawn twice: first a blurred halo six times wider with the
                    // translucent gradient, then a plain white core line from the shared drawPath
                    // below.
                    if (currentPath.getGlow()) {
                        _paintSimple.setColor(Color.WHITE);
                        _paintSimple.setShader(null);
                        if (style == 0)
                            _paintSimple.setPathEffect(null);
                        else
                            _paintSimple.setPathEffect(dashEffect);
                        _paintBlur.setStrokeWidth(size * 6f);
                        _paintBlur.setShader(getBlurGradientColor(color, color2));
                        canvas.drawPath(path, _paintBlur);
                    } else {
                        if (style == 0)
                            _paintSimple.setPathEffect(null);
                        else
                            _paintSimple.setPathEffect(dashEffect);
                        _paintSimple.setColor(color);
                        _paintSimple.setShader(getGradientColor(color, color2));
                    }
                }
                // Reached by every branch, so eraser, glow core and gradient line all draw with
                // _paintSimple here.
                canvas.drawPath(path, _paintSimple);
            }


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;


    }

    /**
     * The pivot is the centre of an empty RectF, i.e. (0, 0), so the matrix scales about the
     * origin. Dash lengths scale by scaleX: scaleX 0.5 gives 20 on, 20 off, phase 10.
     */
    public void setList(ArrayList<ScribblVideoPath> list_current_paths) {
        this.list_current_paths = list_current_paths;
        matrix = new Matrix();
        bounds = new RectF();
        matrix.setScale(scaleX, scaleY, bounds.centerX(), bounds.centerY());
        dashEffect = new DashPathEffect(new float[]{40f*scaleX, 40f*scaleX}, 20f*scaleX);
    }





    /**
     * Stores the factors only; they take effect when setList next rebuilds the matrix and dash,
     * and in onDraw's width calculation.
     */
    public void setScaleFactor(float sx,float sy) {

        this.scaleX=sx;
        this.scaleY=sy;


    }




}
