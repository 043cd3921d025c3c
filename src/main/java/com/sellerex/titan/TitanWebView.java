/*
 * Wraps an Android WebView laid over the game window and drives it from outside calls. Most public
 * methods post their work through GameApp.runOnUiThread, while page events from TitanWebViewClient
 * and swipes from SwipeListener are handed through GameApp.runOnView to the native callbacks
 * declared here. init must run first, since every other call uses webView, container or
 * chromeClient: createViews builds the container, the WebView and a second full-screen layer for
 * custom views. If the render process dies, the WebView is rebuilt and given the last loadURL
 * address, the saved layout and the old visibility.
 */
package com.sellerex.titan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import io.sentry.Sentry;

public class TitanWebView {
    /**
     * Public, but replaced by recreateWebView after a render-process loss, so it should be read
     * afresh rather than kept.
     */
    public WebView webView = null;
    private FrameLayout container;
    /**
     * Set through setObjPtr and reset to 0 by close before the UI work is posted.
     */
    private long objPtr = 0L;
    /**
     * Static, like currentChromeClient, so at most one custom view is shown across all instances
     * at a time.
     */
    private static View customView;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private TitanWebChromeClient chromeClient;
    private static TitanWebChromeClient currentChromeClient;
    /**
     * Cached on the UI thread after each finished page, so canGoBack can answer without calling
     * into the WebView.
     */
    private boolean canGoBackFlag;
    /**
     * Last params set by showInternal, reapplied to the rebuilt WebView after a crash.
     */
    private ViewGroup.MarginLayoutParams savedLayoutParams;
    /**
     * Set only by loadUrlInternal, so pages from loadHTML or reached by links don't change it and
     * a crash rebuild returns to the last loadURL target.
     */
    private String currentUrl;

    public long getObjPtr() {
        return objPtr;
    }

    public void setObjPtr(long objPtr) {
        this.objPtr = objPtr;
    }

    /**
     * Runs on the caller's thread with no posting; does nothing unless a chrome client is showing
     * a custom view, else runs its hide path, which also answers the page's callback.
     */
    public static void hideCustomView() {
        if (currentChromeClient == null) return;

        currentChromeClient.onHideCustomView();
    }

    public static boolean isInCustomView() {
        return customView != null;
    }

    /**
     * Counts a fling as a right swipe when it moves more than 120 pixels rightward with horizontal
     * speed above 200 in either direction; from x=10 to x=200 at 500 px/s qualifies (190 > 120),
     * from x=200 to x=10 does not.
     */
    class SwipeListener extends GestureDetector.SimpleOnGestureListener {
        private TitanWebView owner;

        public SwipeListener(TitanWebView w) {
            owner = w;
        }

        @Override
        public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY) {
            if (endEvent.getX() - startEvent.getX() > 120 && Math.abs(velocityX) > 200) {
                GameApp.getInstance().runOnView(() -> notifySwipeRight());
            }
            // Reports the fling as unconsumed, whether or not a swipe was sent.
            return false;
        }

        private void notifySwipeRight() {
            owner.onSwipeRight();
        }
    }
    /**
     * Forwards page events to the owner's native callbacks through GameApp.runOnView, and rebuilds
     * the WebView when its render process is gone.
     */
    public class TitanWebViewClient extends WebViewClient {
        private TitanWebView owner;

        public TitanWebViewClient(TitanWebView w) {
            owner = w;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            GameApp.getInstance().runOnView(() -> notifyPageStarted(url));
        }

        private void notifyPageStarted(final String url) {
            owner.onPageStarted(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            GameApp game = GameApp.getInstance();
            // canGoBack is read on the UI thread, where WebView calls are made, and kept for
            // canGoBack(); the native notice is posted on its own.
            game.runOnUiThread(() -> updateBackState());
            game.runOnView(() -> notifyPageFinished(url));
        }

        // UI thread
        private void updateBackState() {
            canGoBackFlag = webView.canGoBack();
        }

        private void notifyPageFinished(final String url) {
            owner.onPageFinished(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            GameApp.getInstance().runOnView(() -> notifyReceivedError(failingUrl));
        }

        private void notifyReceivedError(final String url) {
            owner.onReceivedError(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The base result is ignored; the native callback decides, and true stops the WebView
            // from loading the URL itself.
            super.shouldOverrideUrlLoading(view, url);
            return owner.shouldOverrideUrlLoading(url);
        }

        @Override
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
            // Visibility is read now, before the view is destroyed, so the replacement gets the
            // same state.
            final int visibility = view.getVisibility();
            if (GameApp.getInstance() != null) {
                GameApp.getInstance().runOnUiThread(() -> recreateWebView(visibility));
            }
            // Returning true tells the system the loss was handled so the app process is not
            // killed; the dead WebView must then not be used, which is why it is removed and
            // destroyed.
            return true;
        }

        // UI thread
        private void recreateWebView(final int visibility) {
            Sentry.addBreadcrumb("TitanWebViewClient reloading after crash on " + currentUrl + " Was visible: " + (visibility == View.VISIBLE));

            // The dead view is detached and destroyed before createWebView adds a new one to the
            // same container.
            container.removeView(webView);
            webView.destroy();
            webView = null;

            // Reuses the existing chromeClient and a fresh TitanWebViewClient; the new view starts
            // invisible and at alpha 0.
            createWebView();

            if (savedLayoutParams != null) {
                webView.setLayoutParams(savedLayoutParams);
            }

            if (currentUrl != null) {
                webView.loadUrl(currentUrl);
            }

            // Alpha is not restored here, so the view stays at 0 from createWebView until setAlpha
            // or moveView sets it.
            webView.setVisibility(visibility);
        }
    }

    /**
     * Shows full-screen custom views in customViewContainer and routes file picking to the
     * activity.
     */
    public class TitanWebChromeClient extends WebChromeClient {
        private TitanWebView owner;

        public TitanWebChromeClient(TitanWebView w) {
            owner = w;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view at a time: a second request is dismissed at once through its
            // own callback.
            if (customView != null) {
                callback.onCustomViewHidden();
            } else {
                customView = view;
                // Recorded so the static hideCustomView can reach the client now showing the view.
                currentChromeClient = this;
                customViewContainer.setVisibility(View.VISIBLE);
                customViewContainer.addView(customView);
                customViewCallback = callback;
            }
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();

            // Returns early when nothing is shown, so repeated hide calls do nothing.
            if (customView == null) {
                return;
            }

            customViewContainer.setVisibility(View.GONE);
            customView.setVisibility(View.GONE);
            customViewContainer.removeView(customView);
            // The page is told the view is gone before the static state is cleared.
            customViewCallback.onCustomViewHidden();
            customView = null;
            currentChromeClient = null;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_GET_CONTENT);
            i.setType("*/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // The context is GameApp.getInstance(), as passed to the WebView in createWebView.
            Activity activity = (Activity) TitanWebView.this.webView.getContext();
            activity.startActivityForResult(i, 103);
            ((GameApp) activity).valuecallback = filePathCallback;
            return true;
        }
    }

    /**
     * Creation runs on the UI thread; createViews returns early when a WebView exists, so repeat
     * init calls add no views.
     */
    public void init(final boolean isDebugBuild) {
        GameApp game = GameApp.getInstance();
        game.runOnUiThread(() -> createViews(game, this, isDebugBuild));
    }
    private void createViews(final GameApp game, final TitanWebView curWebView, final boolean isDebugBuild) {
        if (webView != null) {
            return;
        }

        container = new FrameLayout(game);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // Left-to-right layout makes the default start gravity mean left, so the margins set in
        // showInternal measure from the left edge in any locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            container.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        // The container goes full screen over the existing content.
        game.getWindow().addContentView(container, lp);

        chromeClient = new TitanWebChromeClient(curWebView);
        createWebView();

        customViewContainer = new FrameLayout(game);
        FrameLayout.LayoutParams customViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        customViewContainer.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            customViewParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        // Added after the container, so custom views lie above the WebView.
        game.getWindow().addContentView(customViewContainer, customViewParams);
        // Remote debugging of web contents is turned on only for debug builds on API 19 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isDebugBuild) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
    /**
     * Builds a hidden, transparent WebView with JavaScript and DOM storage on, attaches the
     * clients and adds it to container; container and chromeClient must already exist.
     */
    private void createWebView() {
        webView = new WebView(GameApp.getInstance());
        webView.setVisibility(View.INVISIBLE);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setAlpha(0.0f);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new TitanWebViewClient(this));
        webView.setWebChromeClient(chromeClient);

        container.addView(webView);
    }

    public void close() {
        GameApp game = GameApp.getInstance();
        // Cleared at once on the calling thread, before the posted UI work runs.
        objPtr = 0;
        game.runOnUiThread(() -> clearWebView());
    }
    /**
     * The WebView is hidden, its history and cache cleared and about:blank loaded; its parent
     * container is then set GONE, and only showInternal makes it visible again.
     */
    private void clearWebView() {
        hide();
        webView.clearHistory();
        webView.clearCache(true);
        webView.loadUrl("about:blank");
        webView.freeMemory();
        ((View)webView.getParent()).setVisibility(View.GONE);
    }

    /**
     * Native callbacks: all but shouldOverrideUrlLoading are reached through runOnView, while that
     * one is called directly and its result goes back to the WebView.
     */
    public native void onPageStarted(final String url);
    public native void onPageFinished(final String url);
    public native void onReceivedError(final String url);
    public native boolean shouldOverrideUrlLoading(final String url);
    public native void onSwipeRight();
    public native void hideNative();

    public void loadURL(final String url) {
        GameApp game = GameApp.getInstance();
        game.runOnUiThread(() -> loadUrlInternal(url));
    }
    private void loadUrlInternal(String url) {
        webView.loadUrl(url);
        // Stored so a crash rebuild can reload this address.
        currentUrl = url;
    }

    public void loadHTML(final String html) {
        GameApp game = GameApp.getInstance();
        game.runOnUiThread(() -> loadHtmlInternal(html));
    }
    private void loadHtmlInternal(String html) {
        // Loads the string as text/html data; currentUrl stays unchanged.
        webView.loadData(html, "text/html", null);
    }

    public void eval(final String data) {
        GameApp game = GameApp.getInstance();
        game.runOnUiThread(() -> evalInternal(data));
    }
    private void evalInternal(String data) {
        // Runs the script by loading a javascript: URL; no result comes back to the caller.
        webView.loadUrl("javascript:" + data);
    }

    public void show(final int x, final int y, final int width, final int height) {
        GameApp game = GameApp.getInstance();
        game.runOnUiThread(() -> showInternal(x, y, width, height));
    }
    private void showInternal(int x, int y, int width, int height) {
        // Visibility is set before the layout check, so the view shows even when no position can
        // be applied; alpha is untouched, so after creation or hide it stays transparent until
        // setAlpha or moveView.
        webView.setVisibility(View.VISIBLE);
        ((View)webView.getParent()).setVisibility(View.VISIBLE);
        if (!(webView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;

        // The params object is edited in place and kept as savedLayoutParams, so both name one
        // instance; show(100, 50, 640, 360) puts the view 100 px from the left, 50 px from the
        // top, 640 by 360 px.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)webView.getLayoutParams();

        params.leftMargin = x;
        params.topMargin = y;
        params.width = width;
        params.height = height;

        savedLayoutParams = params;

        webView.setLayoutParams(params);
    }

    public void moveView(final float fromXDelta, final float fromYDelta, final float toXDelta, final float toYDelta, final float startOffsetSeconds, final float alpha, final float durationSeconds, boolean goneWhenDone) {
        GameApp game = GameApp.getInstance();
        game.runOnUiThread(() -> animateMove(fromXDelta, fromYDelta, toXDelta, toYDelta, startOffsetSeconds, alpha, durationSeconds, goneWhenDone));
    }
    private void animateMove(float fromXDelta, float fromYDelta, float toXDelta, float toYDelta, float startOffsetSeconds, float alpha, float durationSeconds, final boolean goneWhenDone) {
        // Seconds become whole milliseconds by truncation: 0.25 gives 250, 0.0005 gives 0. The
        // translation moves only the drawn image and setFillAfter holds it at the end point, while
        // touch positions still follow the layout.
        TranslateAnimation movement = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
        movement.setDuration((int)(durationSeconds * 1000));
        movement.setStartOffset((int)(startOffsetSeconds * 1000));
        movement.setFillAfter(true);
        movement.setAnimationListener(new WebViewMoveAnimationListener(this, goneWhenDone));
        webView.startAnimation(movement);
        // The alpha fades to its target over the same time as the movement.
        webView.animate().alpha(alpha).setStartDelay(movement.getStartOffset()).setDuration(movement.getDuration());
    }

    public void setAlpha(final float alpha) {
        GameApp game = GameApp.getInstance();
        game.runOnUiThread(() -> setAlphaInternal(alpha));
    }
    private void setAlphaInternal(float alpha) {
        webView.setAlpha(alpha);
    }

    public void hide() {
        GameApp game = GameApp.getInstance();
        game.runOnUiThread(this::hideInternal);
    }
    private void hideInternal() {
        // Besides hiding, the soft keyboard is closed through the WebView's window token and focus
        // is cleared; system UI visibility is applied now and again through
        // setSystemUiVisibilityDelayed(2000).
        webView.setAlpha(0.0f);
        webView.setVisibility(View.INVISIBLE);

        final GameApp activity = GameApp.getInstance();
        final InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(webView.getWindowToken(), 0);
        }
        webView.clearFocus();
        activity.setSystemUiVisibility();
        activity.setSystemUiVisibilityDelayed(2000);
    }

    public boolean isVisible() {
        // Reads the view on the caller's thread and ignores alpha, so a VISIBLE view at alpha 0
        // counts as visible.
        return webView.getVisibility() == View.VISIBLE;
    }

    // Navigation
    public void goBack() {
        GameApp game = GameApp.getInstance();
        game.runOnUiThread(this::goBackInternal);
    }
    private void goBackInternal() {
        webView.goBack();
    }

    public void slideUp(View view){
        // Only sets the given view VISIBLE, on the caller's thread, with no animation.
        view.setVisibility(View.VISIBLE);
    }

    public void reload() {
        GameApp game = GameApp.getInstance();
        game.runOnUiThread(this::reloadInternal);
    }
    private void reloadInternal() {
        webView.reload();
    }

    public boolean canGoBack() {
        // False until a page finishes; navigation since then shows only after the next
        // onPageFinished.
        return canGoBackFlag;
    }

    public void addSwipeRightRecognizer() {
        GameApp.getInstance().runOnUiThread(() -> attachSwipeRecognizer(this));
    }
    private void attachSwipeRecognizer(final TitanWebView owner) {
        final GestureDetector detector = new GestureDetector(GameApp.getInstance(), new TitanWebView.SwipeListener(owner));
        // Each call replaces any earlier touch listener; SwipeListener keeps the default onDown
        // and returns false from onFling, so touches normally pass on to the WebView.
        this.webView.setOnTouchListener((v, e) -> dispatchTouch(detector, v, e));
    }
    private static boolean dispatchTouch(GestureDetector detector, View v, MotionEvent e) {
        return detector.onTouchEvent(e);
    }
}
