/*
 * Renders a finished list of stroke paths for playback, with the same eraser, glow, dash and
 * gradient styling as the editing view, and optionally a watermark. The hosting
 * VideoAnimationActivity supplies the list through setList, and also the watermark flag and
 * bitmap. onDraw repaints the whole list on every pass and draws nothing until a list has been
 * set.
 */
package com.welledor.ig;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.welledor.ig.activities.VideoAnimationActivity;

import java.util.ArrayList;

public class VideoDrawingViewOut extends View {


	LinearGradient gradient;
	public int width;
	public int height;

	int color;
	int color2;

	int style;
	float strokeWidth;
	float sizeDivisor = 2f;

	VideoAnimationActivity activity;

	Path drawnPath;


	public Paint mBitmapPaint;

	private PorterDuffXfermode eraserMode;


	ScribblVideoPath currentPath;

	public Paint _paintSimple;
	public Paint _paintBlur;

	Context context;


	DashPathEffect dashEffect;

	public VideoDrawingViewOut(Context context) {
		this(context, null);
	}

	public VideoDrawingViewOut(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Software rendering keeps the glow's BlurMaskFilter working where hardware acceleration
		// does not support it.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		this.context = context;

		mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		// The context must be a VideoAnimationActivity, or this cast throws.
		activity = (VideoAnimationActivity) this.context;

		_paintSimple = new Paint();
		_paintSimple.setAntiAlias(true);
		_paintSimple.setDither(true);
		_paintSimple.setColor(0xFFFFFFFF);
		_paintSimple.setStrokeWidth(20);
		_paintSimple.setStyle(Paint.Style.STROKE);
		_paintSimple.setStrokeJoin(Paint.Join.ROUND);
		_paintSimple.setStrokeCap(Paint.Cap.ROUND);

		eraserMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

		_paintBlur = new Paint();
		_paintBlur.set(_paintSimple);
		
		_paintBlur.setColor(Color.argb(0x96, 0xC8, 0x50, 0x50));
		
		_paintBlur.setStrokeWidth(120f);
		_paintBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

		// Dashes and gaps of 40 px with a 20 px phase, used for every non-zero style.
		dashEffect = new DashPathEffect(new float[] { 40, 40 }, 20);

	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		width = w;
		height = h;

	}

	/**
	 * Only reruns the size bookkeeping and requests a redraw; the list from setList stays, so the
	 * same paths are drawn again.
	 */
	public void clearDrawing() {

		onSizeChanged(width, height, width, height);

		invalidate();
	}

	private Shader getGradientColor(int start_color, int end_color) {

		// The axis runs to one eighth of the view size and mirrors beyond it, e.g. 720 x 1280
		// gives (90, 160).
		gradient = new LinearGradient(0f, 0f, getWidth() / 8, getHeight() / 8, start_color, end_color, Shader.TileMode.MIRROR);

		return gradient;
	}

	private Shader getBlurGradientColor(int start_color, int end_color) {
		gradient = new LinearGradient(0f, 0f, getWidth() / 8, getHeight() / 8, getBlurColor(start_color),
				getBlurColor(end_color), Shader.TileMode.MIRROR);
		return gradient;

	}

	/**
	 * Keeps the stroke's RGB and forces alpha to 0xB4 for the glow halo.
	 */
	private int getBlurColor(int color) {
		int alpha = 0xB4;

		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	private void logText(String text){
	}

	private ArrayList<ScribblVideoPath> list_current_paths;
	/**
	 * Stores the caller's list reference, so later changes to that list show up on the next
	 * redraw.
	 */
	public void setList(ArrayList<ScribblVideoPath> list) {
		list_current_paths = list;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (list_current_paths == null) {
			return;
		}
		for (int i = 0; i < list_current_paths.size(); i++) {
			currentPath = list_current_paths.get(i);

			style = currentPath.getStyle();

			strokeWidth = currentPath.getSize() / sizeDivisor;

			color = currentPath.getColor();
			color2 = currentPath.getColor2();

			drawnPath = new CustomPath(currentPath).createPath();

			// Set before the eraser branch, so erasers here use the plain stroke width, not a
			// tripled one.
			_paintSimple.setStrokeWidth(strokeWidth);

			if (currentPath.isEraser()) {
				_paintSimple.setPathEffect(null);
				_paintSimple.setColor(0x00000000);
				_paintSimple.setXfermode(eraserMode);

				_paintSimple.setShader(null);
			} else {
				_paintSimple.setXfermode(null);

				if (currentPath.getGlow()) {
					_paintSimple.setColor(0xFFFFFFFF);
					_paintSimple.setShader(null);

					if (style == 0) {
						_paintSimple.setPathEffect(null);
					} else {
						_paintSimple.setPathEffect(dashEffect);
					}

					// The blurred halo, six times the stroke width, is drawn before the white core
					// that follows.
					_paintBlur.setStrokeWidth(strokeWidth * 6f);
					_paintBlur.setShader(getBlurGradientColor(color, color2));

					canvas.drawPath(drawnPath, _paintBlur);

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

			canvas.drawPath(drawnPath, _paintSimple);
		}
		
			// Watermark in the bottom-right corner
			if(activity.showWatermark){
				Bitmap watermark = activity.waterMark;
				
				// The offsets use the width and height recorded in onSizeChanged, e.g. a 100 x 40
				// watermark in a 1080 x 1920 view is drawn at (980, 1880).
				canvas.drawBitmap(watermark, width -watermark.getWidth() , height -watermark.getHeight(), mBitmapPaint);
			}
		
	}

}
