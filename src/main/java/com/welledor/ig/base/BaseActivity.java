package com.welledor.ig.base;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity that routes the system back action through backPressed(), so subclasses can
 * override it and call super to fall through to the default behaviour.
 */
public class BaseActivity extends AppCompatActivity{

    private final OnBackPressedCallback onBackPressedCallback=new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            backPressed();
        }
    };

    //================================================================================
    // Life cycle
    //================================================================================

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(onBackPressedCallback);
    }

    /**
     * Disables the callback before dispatching so the dispatcher runs the default back handling
     * instead of calling handleOnBackPressed again. The callback is enabled again afterwards.
     */
    public void backPressed(){
        onBackPressedCallback.setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
        onBackPressedCallback.setEnabled(true);
    }

}
