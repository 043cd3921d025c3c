/*
 * Starts RepairActivity under Robolectric and clicks its list rows by position, checking what each
 * one does. On start, a warning dialog is shown and the list holds three fixed labels. Clearing
 * assets answers with a toast. The menu row starts a VIEW intent for RepairActivity.getWebuiUrl().
 * The token row copies a file's text to the clipboard.
 */
package gr.lanmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RepairActivityTest {
    private RepairActivity repair;
    private ListView rows;

    @Before
    public void start() {
        repair = Robolectric.buildActivity(RepairActivity.class).setup().get();
        // The list is the activity's whole content, so it is child 0 of android.R.id.content.
        rows = (ListView) ((ViewGroup) repair.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startsWithItsWarningAndThreeRows() {
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("Warning!", shadowOf(warning).getTitle().toString());
        assertTrue(shadowOf(warning).getMessage().toString().startsWith("This screen might display sensitive information."));
        assertEquals(3, rows.getCount());
        assertEquals("Clear downloaded assets", rows.getItemAtPosition(0));
        assertEquals("Open ohio menu", rows.getItemAtPosition(1));
        assertEquals("Copy passtoken", rows.getItemAtPosition(2));
    }

    @Test
    public void clearingAssetsSaysDone() {
        // performItemClick with a null view still reaches the item listener; position 0 is the row
        // that clears assets.
        rows.performItemClick(null, 0, 0);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensTheWebUiOfTheNativeLibrary() {
        rows.performItemClick(null, 1, 1);
        Intent intent = shadowOf(repair).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(RepairActivity.getWebuiUrl(), intent.getDataString());
    }

    @Test
    public void passtokenGoesToTheClipboardAsSensitive() throws Exception {
        // With no asstoken.txt in the files directory, reading it throws FileNotFoundException,
        // which escapes the click.
        assertThrows(FileNotFoundException.class, () -> rows.performItemClick(null, 2, 2));

        // Once the file holds text, the same click copies that text verbatim.
        Files.write(new File(repair.getFilesDir(), "asstoken.txt").toPath(), "s3cret".getBytes(StandardCharsets.UTF_8));
        rows.performItemClick(null, 2, 2);
        ClipData clip = ((ClipboardManager) repair.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("s3cret", clip.getItemAt(0).getText().toString());
        assertEquals("password", clip.getDescription().getLabel().toString());
        // The clip carries the label password and the EXTRA_IS_SENSITIVE extra, which Android uses
        // to hide clip content from clipboard previews.
        assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
    }
}
