/*
 * Device stand-in: Robolectric starts the activity named by -Dactivity as a phone's launcher would,
 * and this prints what its windows show. For GameApp it then plays the native engine's part with
 * TitanWebView on the page named by -Durl. Run it with: mvn -q test -Dtest=Launch -Dactivity=...
 */
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sellerex.titan.GameApp;
import com.sellerex.titan.TitanWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Class<? extends Activity> type = Class.forName(System.getProperty("activity")).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            System.out.println("window " + name);
            print(windows.getRootView(name), "  ");
        }
        if (!(activity instanceof GameApp)) return;

        TitanWebView titan = new TitanWebView();
        titan.setObjPtr(1);
        titan.init(false);
        idle();
        shadowOf(titan.webView).performSuccessfulPageLoadClientCallbacks();
        titan.loadURL(System.getProperty("url"));
        View content = activity.findViewById(android.R.id.content);
        titan.show(0, 0, content.getWidth(), content.getHeight());
        idle();
        System.out.println("web view: " + shadowOf(titan.webView).getLastLoadedUrl() + (titan.isVisible() ? " visible" : " not visible"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName() + " " + (view.getVisibility() == View.VISIBLE ? "VISIBLE" : view.getVisibility() == View.INVISIBLE ? "INVISIBLE" : "GONE");
        if (view instanceof TextView) line += " \"" + ((TextView) view).getText() + "\"";
        System.out.println(line);
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) System.out.println(indent + "  row " + i + ": " + list.getItemAtPosition(i));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
