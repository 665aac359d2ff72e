/*
 * Customises the splash screen provided by PHSplashActivity. After the base class builds its
 * layout, the code resizes the logo image and replaces it with the app logo. It then restyles the
 * title as bold, capitalised 22dp text painted with a two-colour gradient.
 */
package com.welledor.ig.activities;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welledor.ig.R;
import com.telriro.premiumhelper.ui.splash.PHSplashActivity;

import org.jetbrains.annotations.Nullable;

public class SplashActivity extends PHSplashActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers look up views that the base class's layout provides, so they must run after
        // super.onCreate.
        setLogoImage();
        setLogoTitle();
    }

    private void setLogoImage() {
        ImageView logoImage = findViewById(R.id.ph_splash_logo_image);
        // getDimension returns pixels as a float, and the cast truncates it to whole pixels.
        logoImage.getLayoutParams().width = (int) getResources().getDimension(R.dimen.logo_size);
        logoImage.getLayoutParams().height = (int) getResources().getDimension(R.dimen.logo_size);
        logoImage.setImageResource(R.drawable.logo);
    }

    private void setLogoTitle() {
        TextView logoTitle = findViewById(R.id.ph_splash_title_text);
        logoTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        logoTitle.setTypeface(null, Typeface.BOLD);
        logoTitle.setAllCaps(true);
        // The text is measured after its size and typeface are set, so the gradient spans the text
        // at its final size.
        float width = logoTitle.getPaint().measureText(logoTitle.getText().toString());
        // The gradient runs diagonally from the top-left corner to (text width, line height). With
        // null positions the two colours spread evenly, and CLAMP extends the end colours beyond
        // that span.
        Shader textShader = new LinearGradient(0f, 0f, width, logoTitle.getLineHeight(), new int[]{
                ContextCompat.getColor(this, R.color.ph_gradient_start),
                ContextCompat.getColor(this, R.color.ph_gradient_end)
        }, null, Shader.TileMode.CLAMP);
        logoTitle.getPaint().setShader(textShader);
    }
}
