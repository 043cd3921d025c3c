package com.sellerex.titan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;

/**
 * The game's Activity. Its content is a plain view that stands for the engine's render surface;
 * TitanWebView lays its own layers over it, and native code gets its events through runOnView.
 */
public class GameApp extends Activity {
    private static GameApp instance;
    private View gameView;
    /**
     * Set by TitanWebView's file chooser, and answered when the picker returns with request 103.
     */
    public ValueCallback valuecallback;

    public static GameApp getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        System.loadLibrary("ohio");
        gameView = new View(this);
        setContentView(gameView);
        setSystemUiVisibility();
    }

    public void runOnView(Runnable runnable) {
        gameView.post(runnable);
    }

    public void setSystemUiVisibility() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void setSystemUiVisibilityDelayed(int delayMillis) {
        gameView.postDelayed(this::setSystemUiVisibility, delayMillis);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 103) return;

        Uri picked = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
        valuecallback.onReceiveValue(picked == null ? null : new Uri[] { picked });
        valuecallback = null;
    }
}
