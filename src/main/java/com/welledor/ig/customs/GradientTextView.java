/*
 * Draws its text with a linear gradient between two colors, which can be set from XML attributes
 * and otherwise stay green and blue. Every constructor ends in init, which reads the attributes
 * and sets the plain text color to the start color. onLayout then puts a gradient shader on the
 * paint that runs from the top-left to the bottom-right corner, and rebuilds it whenever the
 * layout bounds change.
 */
package com.welledor.ig.customs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.welledor.ig.R;

public class GradientTextView extends AppCompatTextView {

    private int startColor = Color.GREEN;
    private int endColor = Color.BLUE;

    public GradientTextView(Context context) {
        super(context);
        init(context, null);
    }

    public GradientTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GradientTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * attrs is null only for the code-only constructor, so that path keeps the default colors.
     * Looping up to getIndexCount visits only the attributes actually set in XML, so any color
     * left out keeps its default.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GradientTextView);
            int count = array.getIndexCount();
            for (int i = 0; i < count; i++) {
                int attr = array.getIndex(i);
                if (attr == R.styleable.GradientTextView_gradientStartColor) {
                    startColor = array.getColor(attr, startColor);
                } else if (attr == R.styleable.GradientTextView_gradientEndColor) {
                    endColor = array.getColor(attr, endColor);
                }
            }
            // Returns the TypedArray to the framework pool, so it must come after the last read.
            array.recycle();
        }

        setTextColor(startColor);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The gradient spans getWidth by getHeight, so it is rebuilt only when the bounds change.
        if (changed) {
            LinearGradient shader = new LinearGradient(
                    0, 0, getWidth(), getHeight(),
                    startColor, endColor, Shader.TileMode.CLAMP
            );
            getPaint().setShader(shader);
        }
    }
}
