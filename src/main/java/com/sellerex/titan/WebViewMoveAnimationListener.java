package com.sellerex.titan;

import android.view.View;
import android.view.animation.Animation;

/**
 * Ends a moveView animation. With goneWhenDone the web view is hidden and native code is told;
 * otherwise it stays shown where the animation left it.
 */
public class WebViewMoveAnimationListener implements Animation.AnimationListener {
    private TitanWebView owner;
    private boolean goneWhenDone;

    public WebViewMoveAnimationListener(TitanWebView w, boolean goneWhenDone) {
        owner = w;
        this.goneWhenDone = goneWhenDone;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (!goneWhenDone) return;

        owner.webView.setVisibility(View.GONE);
        GameApp.getInstance().runOnView(() -> owner.hideNative());
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
