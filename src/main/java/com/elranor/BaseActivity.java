package com.elranor;

import android.annotation.SuppressLint;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

/**
 * Base activity for the app's activities; swallows the hardware menu key.
 */
@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {
    /**
     * Returning true consumes the menu key, so AppCompat never handles it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
