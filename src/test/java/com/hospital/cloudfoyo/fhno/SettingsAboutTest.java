/*
 * Checks the Settings and About pages of MainActivity, each reached by tapping a drawer entry
 * found by its name. Settings is checked through its toggle rows and the visible column of
 * SubCatDB's category table, read straight from SQLite. About is checked through the text and
 * URLSpans it shows, and through the toast that appears when the server is marked down. The
 * property that marks the server down is cleared after each test.
 */
package com.hospital.cloudfoyo.fhno;

import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.hospital.cloudfoyo.fhno.db.SubCatDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.hospital.cloudfoyo.fhno.TestSupport.*;
import static org.junit.Assert.*;

/** Settings turns a subcategory's notifications off and on; About shows about.php. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {

    @After
    public void serverUp() {
        System.clearProperty("hospital.stubserver.down");
    }

    /**
     * Reads the visible flag of one subcategory by n_id; the row must exist, and both cursor and
     * database are closed before returning.
     */
    static int visible(Context c, String id) {
        SQLiteDatabase db = new SubCatDB(c).getReadableDatabase();
        Cursor cur = db.query("category", new String[]{"visible"}, "n_id=?", new String[]{id}, null, null, null);
        cur.moveToFirst();
        int v = cur.getInt(0);
        cur.close();
        db.close();
        return v;
    }

    /**
     * Starts a fresh MainActivity on every call and finds the drawer position by name in
     * main.menu.
     */
    static MainActivity open(String section) {
        MainActivity main = start(MainActivity.class, null);
        int i = 0;
        while (!main.menu.get(i).getName().equals(section)) i++;
        MainScreenTest.tap((ListView) main.findViewById(R.id.drawer_list), i);
        return main;
    }

    static ToggleButton toggle(MainActivity main, int row) {
        ListView list = (ListView) main.findViewById(R.id.listView3);
        // getView with a null convertView inflates a new row, so the toggle shows the adapter's
        // data at this moment.
        return (ToggleButton) list.getAdapter().getView(row, null, list).findViewById(R.id.toggleButton);
    }

    static void confirm(int button) {
        // The latest dialog must still be showing before the given button is clicked.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(button).performClick();
    }

    @Test
    public void settingsTurnsASubcategoryOffAfterConfirmingAndOnAgain() {
        Context c = signIn(USER_KEY, "user", "");
        MainScreenTest.category(new SubCatDB(c), "12", "Health Camps", "1");
        MainScreenTest.category(new SubCatDB(c), "22", "Fitness", "2");
        MainActivity main = open("Settings");
        ListView list = (ListView) main.findViewById(R.id.listView3);
        assertEquals(2, list.getAdapter().getCount());
        ToggleButton camps = toggle(main, 0);
        assertTrue(camps.isChecked());

        camps.performClick(); // off, then Cancel: nothing changes
        confirm(R.id.button13);
        assertTrue(camps.isChecked());
        // Cancel leaves both the toggle and the stored flag on.
        assertEquals(1, visible(c, "12"));

        camps.performClick(); // off, then OK
        confirm(R.id.button6);
        // OK clears only row 12's flag; 22 keeps 1.
        assertEquals(0, visible(c, "12"));
        assertEquals(1, visible(c, "22"));

        // Reopening Settings builds the list again from the database, so the toggle now starts
        // unchecked.
        camps = toggle(open("Settings"), 0);
        assertFalse(camps.isChecked());
        camps.performClick(); // on again, without a question
        assertEquals(1, visible(c, "12"));
    }

    static void assertLink(TextView t, String text, String url) {
        assertEquals(text, t.getText().toString());
        // Takes the first URLSpan over the whole text, so the text must carry at least one.
        assertEquals(url, ((Spanned) t.getText()).getSpans(0, t.length(), URLSpan.class)[0].getURL());
    }

    @Test
    public void aboutShowsTheServersContactsAsLinks() {
        signIn(USER_KEY, "user", "");
        MainActivity main = open("About");
        TextView address = (TextView) main.findViewById(R.id.textView10);
        // The address arrives in the background, so the test waits until the view has text.
        waitFor(() -> address.length() > 0);
        assertEquals("City Hospital, MG Road, Kochi, Kerala 682016", address.getText().toString());
        assertLink((TextView) main.findViewById(R.id.textView12), "info@hospital.example", "mailto:info@hospital.example");
        assertLink((TextView) main.findViewById(R.id.textView13), "http://www.hospital.example/", "http://www.hospital.example/");
        assertLink((TextView) main.findViewById(R.id.textView11), "+91 484 2345678", "tel:+91 484 2345678");

        // With the property set, opening About again must end in the connection-error toast.
        System.setProperty("hospital.stubserver.down", "true");
        open("About");
        waitFor(() -> ShadowToast.showedToast("Error in Connection"));
    }

    @Test
    public void aboutLeftWhileLoadingLeavesNoLoadingDialog() {
        signIn(USER_KEY, "user", "");
        // A no-op executor keeps the About load from running, so its loading dialog stays up; the
        // executor is restored before the activity is left.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        int i = 0;
        while (!c.get().menu.get(i).getName().equals("About")) i++;
        MainScreenTest.tap((ListView) c.get().findViewById(R.id.drawer_list), i);
        ShadowPausedAsyncTask.overrideExecutor(null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Pausing and stopping while loading must dismiss the dialog. waitFor(() -> true) only
        // idles the main looper once, so posted work runs before the check.
        c.pause().stop();
        waitFor(() -> true);
        assertFalse(loading.isShowing());
    }
}
