/*
 * Draws one frame's strokes as a small preview inside a frame list item, with the same per-stroke
 * pipeline as the export view but sized by this view's own dimensions. VideoFramesAdapter sets the
 * scale factors and then the path list before invalidating. That order matters because setList
 * freezes the current factors into the transform matrix and the dash pattern. Unlike the export
 * view, eraser strokes are widened to three times the brush width, and the gradients follow this
 * view's width and height.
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

import com.welledor.ig.activities.VideoDrawingActivity;

import java.util.ArrayList;

public class VideoFrameThumbView extends View {
    public Paint _paintSimple;
    public Paint _paintBlur;
    private PorterDuffXfermode eraserMode;
    Context context;


    private ArrayList<ScribblVideoPath>
            list_current_paths;


    public VideoFrameThumbView(Context context) {
        super(context);
    }

    public VideoFrameThumbView(Context c, AttributeSet attrs) {
        super(c, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null); //Required for Blur Filter to work

        this.context = c;
        mPath = new CustomPath();

        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        // The cast throws ClassCastException unless the view is inflated inside a
        // VideoDrawingActivity.
        VideoDrawingActivity activity = (VideoDrawingActivity) this.context;

        _paintSimple = new Paint();
        _paintSimple.setAntiAlias(true);
        _paintSimple.setDither(true);
        _paintSimple.setColor(Color.WHITE);
        _paintSimple.setStrokeWidth(baseSize * 10);
        _paintSimple.setStyle(Paint.Style.STROKE);
        _paintSimple.setStrokeJoin(Paint.Join.ROUND);

        _paintSimple.setStrokeCap(Paint.Cap.ROUND);
        // Within the software layer, CLEAR makes covered pixels transparent, so eraser strokes cut
        // through strokes drawn earlier in the same frame.
        eraserMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        _paintBlur = new Paint();
        // Takes the current stroke settings of _paintSimple, then overrides color and width and
        // adds a 15 px normal blur mask.
        _paintBlur.set(_paintSimple);
        _paintBlur.setColor(Color.argb(150, 200, 80, 80));
        _paintBlur.setStrokeWidth(120);
        _paintBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
        dashEffect = new DashPathEffect(new float[]{40, 40}, 20);
    }

    public int height, width;
    public CustomPath mPath;
    public Paint mBitmapPaint;
    float baseSize = 2;


    int style;
    int color, color2;

    float strokeWidth;
    ScribblVideoPath currentPath;

    DashPathEffect dashEffect;

    /**
     * Replaces only the alpha with 180; red, green and blue are kept.
     */
    private int getBlurColor(int color) {
        //opacity 180
        return Color.argb(180, Color.red(color), Color.green(color), Color.blue(color));
    }

    private Shader getBlurGradientColor(int color1, int color2) {
        // The axis spans one eighth of this view's measured size, so a 96x170 thumbnail gives the
        // end point (12,21) by integer division. MIRROR repeats the gradient over the rest of the
        // view.
        gradient = new LinearGradient(0, 0, getWidth() / 8, getHeight() / 8, getBlurColor(color1), getBlurColor(color2), Shader.TileMode.MIRROR);
        return gradient;
    }

    private Shader getGradientColor(int color1, int color2) {
        gradient = new LinearGradient(0, 0, getWidth() / 8, getHeight() / 8, color1, color2, Shader.TileMode.MIRROR);
        return gradient;
    }

    private void logText(String text) {
    }


    public void clearDrawing() {

        mPath.reset();

        // Re-reports the stored size, which only reassigns width and height, and then requests a
        // redraw.
        this.onSizeChanged(this.width, this.height, this.width, this.height);
        this.invalidate();
    }

    LinearGradient gradient;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until setList has supplied a list.
        if (list_current_paths == null) {
            return;
        }


        for (int i = 0; i < list_current_paths.size(); i++) {

            //Loop till all paths in the frame index are drawn
            currentPath = list_current_paths.get(i);

            style = currentPath.getStyle();
            // Thumbnail strokes get very thin: size 30 at scale 0.08 gives 30 * 0.08 / 2 = 1.2 px.
            strokeWidth = currentPath.getSize() * scaleX / baseSize;
            color = currentPath.getColor();
            color2 = currentPath.getColor2();


            drawPath = new CustomPath(currentPath).createPath();
            // Scales the freshly built path from drawing coordinates into thumbnail coordinates
            // with the matrix from setList.
            drawPath.transform(scaleMatrix);
            _paintSimple.setStrokeWidth(strokeWidth);

            //Draw a Eraser Path
            if (currentPath.isEraser()) {
                //Eraser Path
                _paintSimple.setPathEffect(null);
                _paintSimple.setColor(Color.TRANSPARENT);
                _paintSimple.setXfermode(eraserMode);
                // Erasers are three times wider than brush strokes. This overrides the width set
                // above on the shared paint.
                _paintSimple.setStrokeWidth(strokeWidth * 3);
                _paintSimple.setShader(null);
            } else {
                //Brush Path
                _paintSimple.setXfermode(null);

                // Resets the width because the previous iteration may have left the tripled eraser
                // width on the shared paint.
                _paintSimple.setStrokeWidth(strokeWidth);
                //Draw a Glow Path
                if (currentPath.getGlow()) {
                    _paintSimple.setColor(Color.WHITE);
                    _paintSimple.setShader(null);
                    // Style 0 draws a solid line; any other value draws a dashed one.
                    if (style == 0) {
                        _paintSimple.setPathEffect(null);
                    } else {
                        _paintSimple.setPathEffect(dashEffect);
                    }
                    //Draw Blur path
                    _paintBlur.setStrokeWidth(strokeWidth * 6);
                    // The halo is six times the core width and uses the semi-transparent gradient.
                    // It is drawn before the core so the white core sits on top.
                    _paintBlur.setShader(getBlurGradientColor(color, color2));
                    canvas.drawPath(drawPath, _paintBlur); //Draw Blur Path
                } else {
                    if (style == 0) {
                        _paintSimple.setPathEffect(null);
                    } else {
                        _paintSimple.setPathEffect(dashEffect);
                    }
                    _paintSimple.setColor(color);
                    // When a shader is set, it supplies the stroke colors and the paint color
                    // contributes only its alpha.
                    _paintSimple.setShader(getGradientColor(color, color2));
                }
            }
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

    void setList(ArrayList<ScribblVideoPath> mList) {
        list_current_paths = mList;
        scaleMatrix = new Matrix();
        bounds = new RectF();

        // The pivot is (0,0) because bounds is empty, so scaling maps the drawing's origin onto
        // the thumbnail's top-left corner.
        scaleMatrix.setScale(this.scaleX, this.scaleY, bounds.centerX(), bounds.centerY());
        // The dash pattern follows the horizontal factor: scaleX 0.1 gives 4 on, 4 off and a phase
        // of 2.
        dashEffect = new DashPathEffect(new float[]{40 * scaleX, 40 * scaleX}, 20 * scaleX);
    }

    /**
     * Must be called before setList, which reads these factors. onDraw also reads scaleX for every
     * stroke.
     */
    public void setScaleFactor(float x, float y) {
        scaleX = x;
        scaleY = y;
    }
}
