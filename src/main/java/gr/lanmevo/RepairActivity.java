/*
 * Shows a maintenance screen: a warning dialog over a list of three actions. Tapping an item
 * deletes the update folders under two package data paths by running rm, loads the ohio native
 * library and opens the address from getWebuiUrl in a viewer, or copies the text of asstoken.txt
 * from the app's files folder to the clipboard, marked sensitive. Any throwable from these actions
 * is rethrown as it is.
 */
package gr.lanmevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

public class RepairActivity extends Activity {
    /**
     * Case 1 loads the ohio library immediately before calling this native method.
     */
    public static native String getWebuiUrl();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create alertdialog
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setTitle("Warning!");
        dlgAlert.setMessage("This screen might display sensitive information. Do not show anything from here to strangers!");
        dlgAlert.setPositiveButton("OK", null);
        dlgAlert.create().show();
        // create listview
        ListView listview = new ListView(this);
        String[] values = new String[] { "Clear downloaded assets", "Open ohio menu", "Copy passtoken" };

        // The platform row layout is looked up by name at run time; a result of 0 means it was not
        // found.
        int rowLayout = getResources().getIdentifier("simple_list_item_1", "layout", "android");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, rowLayout, values);

        listview.setAdapter(adapter);
        setContentView(listview);


        // Positions follow the order of values; any other position falls through and does nothing.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                try {
                    switch (position)
                    {
                        case 0:
                            String[] command = new String[]{"rm", "-rf", "/data/data/gr.lanmevo/update", "/data/data/gr.lanmevo.stage/update"};
                            // exec starts rm and returns without waiting, so the toast may show
                            // before the folders are gone.
                            Runtime.getRuntime().exec(command);
                            Toast.makeText(RepairActivity.this, "Done", Toast.LENGTH_SHORT).show();
                            return;
                        case 1:
                            // A missing library throws UnsatisfiedLinkError, which reaches the
                            // catch below.
                            System.loadLibrary("ohio");
                            String webui = RepairActivity.getWebuiUrl();
                            Uri uri = Uri.parse(webui);
                            // The system picks a handler for the address; with none, startActivity
                            // throws ActivityNotFoundException.
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return;
                        case 2:
                            File filesDir = getFilesDir();
                            File passfile = new File(filesDir, "asstoken.txt");
                            FileInputStream fi = new FileInputStream(passfile);
                            // A single read takes at most 1024 bytes. An empty file makes read
                            // return -1, which is taken as no bytes.
                            byte[] buf = new byte[1024];
                            int bufSize = fi.read(buf);
                            fi.close();
                            String pass = new String(buf, 0, Math.max(bufSize, 0), StandardCharsets.UTF_8);
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("password", pass);
                            PersistableBundle extras = new PersistableBundle();
                            // Marks the clip so the system can hide its text in clipboard
                            // previews.
                            extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                            clip.getDescription().setExtras(extras);

                            clipboard.setPrimaryClip(clip);
                            return;
                    }
                }
                catch (Throwable e){
                    // Catching Throwable covers IOException from the file read and errors such as
                    // UnsatisfiedLinkError; rethrowUnchecked lets checked ones leave onItemClick,
                    // which declares none.
                    throw rethrowUnchecked(e);
                }
            }

        });
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at run time and the same throwable
        // propagates; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
