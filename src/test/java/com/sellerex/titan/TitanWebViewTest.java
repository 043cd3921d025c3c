/*
 * Drives TitanWebView inside a Robolectric-built GameApp and checks what each call or web callback
 * leaves on the shadowed WebView. Most effects go through the main looper, so tests run idle()
 * before asserting, and they use idleFor for delayed work and animations. Callbacks meant for
 * native code are caught by an anonymous subclass that appends to events, so tests can check both
 * that a callback happened and in what order. GameApp is shared state: it is the static instance
 * that getInstance returns, and its onActivityResult answers the file chooser.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TitanWebViewTest {
    /**
     * Only these two bits are compared, so other flags that setSystemUiVisibility adds, such as
     * IMMERSIVE_STICKY, don't change what systemUi() returns.
     */
    private static final int FULLSCREEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    /** What native code was told, in order; the stand-in library answers the links. */
    private final List<String> events = new ArrayList<>();
    private GameApp game;
    private TitanWebView titan;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(GameApp.class).setup().get();
        // Overriding these four callbacks records each one in events in place of calling native
        // code, so tests can check what was sent and in what order.
        titan = new TitanWebView() {
            @Override public void onPageFinished(String url) { events.add("finished " + url); }
            @Override public void onReceivedError(String url) { events.add("error " + url); }
            @Override public void onSwipeRight() { events.add("swipe"); }
            @Override public void hideNative() { events.add("hide"); }
        };
        // A nonzero pointer is set before init; closeClearsTheWebViewUntilShownAgain expects close
        // to reset it to 0.
        titan.setObjPtr(7);
        titan.init(false);
        // The web view is only used after this idle, so the work init starts is expected to run on
        // the looper.
        idle();
    }

    private static void idle() {
        // idle() runs only tasks that are already due; anything posted with a delay, such as
        // setSystemUiVisibilityDelayed or a running animation, needs idleFor to advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebViewClient client() {
        return shadowOf(titan.webView).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(titan.webView).getWebChromeClient();
    }

    private int systemUi() {
        return game.getWindow().getDecorView().getSystemUiVisibility() & FULLSCREEN;
    }

    @Test
    public void gameAppStartsFullscreen() {
        assertSame(game, GameApp.getInstance());
        // onCreate calls setSystemUiVisibility, so both masked bits are already set once setup()
        // returns.
        assertEquals(FULLSCREEN, systemUi());
    }

    @Test
    public void initMakesOneHiddenWebViewInItsContainer() {
        WebView webView = titan.webView;
        // A fresh web view is invisible and fully transparent until show is called.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(0f, webView.getAlpha(), 0f);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(client() instanceof TitanWebView.TitanWebViewClient);
        assertTrue(chrome() instanceof TitanWebView.TitanWebChromeClient);
        ViewGroup content = game.findViewById(android.R.id.content);
        // The web view sits in its own container, and that container is a child of the content
        // frame, which lets close hide the container as a whole.
        assertSame(content, webView.getParent().getParent());
        int layers = content.getChildCount();

        // A second init must reuse the existing web view and add no layer, so the child count
        // stays as it was.
        titan.init(false);
        idle();
        assertSame(webView, titan.webView);
        assertEquals(layers, content.getChildCount());
    }

    @Test
    public void loadsReachTheWebView() {
        titan.loadURL("https://example.org/");
        idle();
        assertEquals("https://example.org/", shadowOf(titan.webView).getLastLoadedUrl());
        titan.loadHTML("<p>hi</p>");
        idle();
        assertEquals("<p>hi</p>", shadowOf(titan.webView).getLastLoadData().data);
        titan.eval("go()");
        idle();
        // eval reaches the page as a javascript: URL load, so the last loaded URL carries the
        // script text.
        assertEquals("javascript:go()", shadowOf(titan.webView).getLastLoadedUrl());
    }

    @Test
    public void showSetAlphaAndHide() {
        titan.show(30, 40, 100, 200);
        titan.setAlpha(0.5f);
        idle();
        assertTrue(titan.isVisible());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titan.webView.getLayoutParams();
        // show takes left, top, width and height in that order: the call (30, 40, 100, 200) gives
        // leftMargin 30, topMargin 40, width 100 and height 200.
        assertEquals(List.of(30, 40, 100, 200), List.of(params.leftMargin, params.topMargin, params.width, params.height));
        assertEquals(0.5f, titan.webView.getAlpha(), 0f);

        // Clearing the flags first proves that hide itself reapplies fullscreen, rather than the
        // flags lingering from onCreate.
        game.getWindow().getDecorView().setSystemUiVisibility(0);
        titan.hide();
        idle();
        assertFalse(titan.isVisible());
        assertEquals(View.INVISIBLE, titan.webView.getVisibility());
        assertEquals(0f, titan.webView.getAlpha(), 0f);
        assertEquals(FULLSCREEN, systemUi());
        // Clearing again and then advancing 2000 ms checks that hide also posts a delayed reapply,
        // which idle() alone would not run.
        game.getWindow().getDecorView().setSystemUiVisibility(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(FULLSCREEN, systemUi());
    }

    @Test
    public void moveViewEndsGoneOnlyWithGoneWhenDone() {
        titan.show(0, 0, 100, 200);
        // With goneWhenDone false, WebViewMoveAnimationListener.onAnimationEnd returns at once, so
        // after the animation runs the view stays visible at alpha 1 and nothing reaches native
        // code.
        titan.moveView(0, 0, 100, 0, 0.5f, 1, 0.25f, false);
        idle();
        // The animation is expected to start 500 ms after this call.
        assertEquals(500, titan.webView.getAnimation().getStartOffset());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(titan.isVisible());
        assertEquals(1f, titan.webView.getAlpha(), 0f);
        assertTrue(events.isEmpty());

        // With goneWhenDone true, the listener sets GONE and posts hideNative through
        // GameApp.runOnView; the one-second idle runs both, leaving exactly one hide event.
        titan.moveView(100, 0, 0, 0, 0, 1, 0.25f, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, titan.webView.getVisibility());
        assertEquals(List.of("hide"), events);
    }

    @Test
    public void backStateFollowsFinishedPages() {
        assertFalse(titan.canGoBack());
        // The shadow reports back history at once, but titan.canGoBack is only expected to turn
        // true after onPageFinished, so its answer follows finished pages.
        shadowOf(titan.webView).setCanGoBack(true);
        client().onPageFinished(titan.webView, "https://example.org/");
        assertTrue(titan.canGoBack());
        titan.goBack();
        titan.reload();
        idle();
        // goBack and reload each show up on the shadow once, and only after idle().
        assertEquals(1, shadowOf(titan.webView).getGoBackInvocations());
        assertEquals(1, shadowOf(titan.webView).getReloadInvocations());
    }

    @Test
    public void pageEventsReachNativeCode() {
        // Links with the game scheme are kept from the web view and reported as handled, while
        // ordinary https links load normally.
        assertTrue(client().shouldOverrideUrlLoading(titan.webView, "game://shop"));
        assertFalse(client().shouldOverrideUrlLoading(titan.webView, "https://example.org/"));

        client().onPageFinished(titan.webView, "https://example.org/");
        client().onReceivedError(titan.webView, -2, "lookup", "https://example.org/x");
        // Neither callback reaches native code directly; both are posted, and idle() delivers them
        // in the order they came.
        assertTrue(events.isEmpty());
        idle();
        assertEquals(List.of("finished https://example.org/", "error https://example.org/x"), events);
    }

    /**
     * Each fling is DOWN at x 10, a MOVE at the midpoint, then UP at toX, all at y 50 within 20
     * ms, so its horizontal travel is toX minus 10.
     */
    private void fling(float toX) {
        long t = SystemClock.uptimeMillis();
        titan.webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
        titan.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (10 + toX) / 2, 50, 0));
        titan.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 50, 0));
        idle();
    }

    @Test
    public void swipeRightNeedsMoreThan120Pixels() {
        titan.addSwipeRightRecognizer();
        idle();
        // A fling to 110 travels 100 pixels, under 120, so no swipe is reported; a fling to 200
        // travels 190 pixels and yields one swipe event.
        fling(110);
        assertTrue(events.isEmpty());
        fling(200);
        assertEquals(List.of("swipe"), events);
    }

    @Test
    public void rendererCrashRecreatesTheWebView() {
        titan.loadURL("https://example.org/");
        titan.show(0, 40, 100, 200);
        idle();
        WebView old = titan.webView;
        ViewGroup container = (ViewGroup) old.getParent();

        // Returning true tells the WebView that the app handled the lost renderer; Android ends
        // the app when this returns false.
        assertTrue(client().onRenderProcessGone(old, null));
        idle();
        // The old web view is replaced by a new one in the same container, which still has just
        // one child, so the old one was removed.
        assertNotSame(old, titan.webView);
        assertEquals(1, container.getChildCount());
        assertSame(container, titan.webView.getParent());
        // The offsets from show live on the web view, not the container: the container keeps top
        // margin 0 while the new web view gets 40.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).topMargin);
        assertEquals(40, ((ViewGroup.MarginLayoutParams) titan.webView.getLayoutParams()).topMargin);
        // The last URL is loaded again and the view is shown again, so the page comes back as it
        // was before the crash.
        assertEquals("https://example.org/", shadowOf(titan.webView).getLastLoadedUrl());
        assertTrue(titan.isVisible());
    }

    @Test
    public void oneCustomViewAtATime() {
        List<String> hidden = new ArrayList<>();
        View video = new View(game);
        chrome().onShowCustomView(video, () -> hidden.add("first"));
        assertTrue(TitanWebView.isInCustomView());
        assertEquals(View.VISIBLE, ((View) video.getParent()).getVisibility());

        // While one custom view is up, a second request is refused by calling its own hidden
        // callback at once, and the first view stays.
        chrome().onShowCustomView(new View(game), () -> hidden.add("second"));
        assertEquals(List.of("second"), hidden);

        TitanWebView.hideCustomView();
        assertFalse(TitanWebView.isInCustomView());
        assertNull(video.getParent());
        // hideCustomView detaches the first view and calls its callback, so the record reads
        // second, then first.
        assertEquals(List.of("second", "first"), hidden);
    }

    @Test
    public void fileChooserAnswersThePage() {
        List<Object> answers = new ArrayList<>();
        // Returning true means the page waits for the callback; the picker is asked for any
        // openable file under request 103, the code that GameApp.onActivityResult answers.
        assertTrue(chrome().onShowFileChooser(titan.webView, answers::add, null));
        ShadowActivity.IntentForResult picker = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("*/*", picker.intent.getType());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals(103, picker.requestCode);

        Uri file = Uri.parse("content://files/1");
        // receiveResult goes through GameApp.onActivityResult, which wraps the one picked URI in
        // an array for the page.
        shadowOf(game).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, ((Uri[]) answers.get(0))[0]);

        // GameApp clears valuecallback after each answer, so this second chooser must set it
        // again; a cancel then delivers null instead of an array.
        chrome().onShowFileChooser(titan.webView, answers::add, null);
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void closeClearsTheWebViewUntilShownAgain() {
        titan.loadURL("https://example.org/");
        titan.show(0, 0, 100, 200);
        titan.close();
        // The pointer is already 0 before any idle, so close resets it at once, while clearing the
        // web view waits for the looper.
        assertEquals(0L, titan.getObjPtr());
        idle();
        View container = (View) titan.webView.getParent();
        assertTrue(shadowOf(titan.webView).wasClearHistoryCalled());
        assertTrue(shadowOf(titan.webView).wasClearCacheCalled());
        // close leaves the web view in place but clears its history and cache, loads about:blank,
        // and hides its container.
        assertEquals("about:blank", shadowOf(titan.webView).getLastLoadedUrl());
        assertEquals(View.GONE, container.getVisibility());

        // show brings the container back to VISIBLE, so a closed TitanWebView can be shown again.
        titan.show(0, 0, 100, 200);
        idle();
        assertEquals(View.VISIBLE, container.getVisibility());
    }
}
