/*
 * Runs Splash after signIn and checks what its sync leaves behind. That means the push id in
 * default preferences, the feed rows in feeddb, and the categories and subcategories in CatDB and
 * SubCatDB. Each sync waits for Splash to finish and open MainActivity. The SQLite tables are then
 * read back as comma-joined strings, so whole contents are compared at once. Splash also installs
 * a default uncaught-exception handler, so the handler in place before each test is saved and put
 * back afterwards.
 */
package com.hospital.cloudfoyo.fhno;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.hospital.cloudfoyo.fhno.db.CatDB;
import com.hospital.cloudfoyo.fhno.db.SubCatDB;
import com.hospital.cloudfoyo.fhno.db.feeddb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import static com.hospital.cloudfoyo.fhno.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Splash's first sync (push id, feed, categories, offline start) and the crash report it installs. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void keepHandler() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Collects column 0 of each row as a string, closes the cursor through try-with-resources,
     * then closes the database passed in.
     */
    private static List<String> rows(SQLiteDatabase db, String sql) {
        List<String> out = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        db.close();
        return out;
    }

    /**
     * Empty string while no push id has been stored.
     */
    private static String pushId(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("id", "");
    }

    private static Splash sync() {
        Splash s = start(Splash.class, null);
        // Waits for Splash to finish; the activity it started next must be MainActivity.
        waitFor(s::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(s).getComponent().getClassName());
        return s;
    }

    @Test
    public void firstSyncStoresPushIdFeedAndCategories() throws Exception {
        Context c = signIn(USER_KEY, "user", "");
        sync();
        // The push id is waited for on its own after Splash has finished.
        waitFor(() -> !pushId(c).isEmpty());
        // The stored id must equal what register returns for the app's sender id.
        assertEquals(GoogleCloudMessaging.getInstance(c).register(c.getString(R.string.push_sender_id)), pushId(c));
        assertEquals("1,2,3,4,5,6,7,8,9,10", String.join(",",
                rows(new feeddb(c).getReadableDatabase(), "SELECT n_id FROM feeds ORDER BY n_id")));
        assertEquals("1 News,2 Health Tips,3 Offers,4 Events", String.join(",",
                rows(new CatDB(c).getReadableDatabase(), "SELECT n_id||' '||title FROM category ORDER BY n_id")));
        // Each subcategory shows as "n_id parent"; for example, "41 4" is subcategory 41 under
        // category 4.
        assertEquals("11 1,12 1,21 2,22 2,41 4", String.join(",",
                rows(new SubCatDB(c).getReadableDatabase(), "SELECT n_id||' '||parent FROM category ORDER BY n_id")));
    }

    @Test
    public void resyncKeepsVisibleFlagAndDropsOldCategories() {
        Context c = signIn(USER_KEY, "user", "");
        SQLiteDatabase cats = new CatDB(c).getWritableDatabase();
        // Rows the server no longer sends: category 9 and its subcategory 91 must be gone after
        // the sync.
        cats.execSQL("INSERT INTO category (n_id, title, def, visible) VALUES (9, 'Old', 0, 1)");
        cats.close();
        SQLiteDatabase subs = new SubCatDB(c).getWritableDatabase();
        subs.execSQL("INSERT INTO category (n_id, title, def, visible, parent) VALUES (91, 'Old sub', 0, 1, 9)");
        subs.execSQL("INSERT INTO category (n_id, title, def, visible, parent) VALUES (22, 'Fitness', 0, 0, 2)"); // off in Settings
        subs.close();
        sync();
        assertEquals("1,2,3,4", String.join(",", rows(new CatDB(c).getReadableDatabase(), "SELECT n_id FROM category ORDER BY n_id")));
        // Shown as "n_id visible": 22 keeps the 0 set before the sync, and the others are 1.
        assertEquals("11 1,12 1,21 1,22 0,41 1", String.join(",",
                rows(new SubCatDB(c).getReadableDatabase(), "SELECT n_id||' '||visible FROM category ORDER BY n_id")));
    }

    @Test
    public void offlineStartOpensMainWithoutRegistering() {
        Context c = signIn(USER_KEY, "user", "");
        // With no active network, Splash must still open MainActivity, and no push id gets stored.
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sync();
        assertEquals("", pushId(c));
    }

    @Test
    public void uncaughtExceptionShowsItsReport() {
        Context c = signIn(USER_KEY, "user", "");
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Splash s = start(Splash.class, null);
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof ExceptionHandler);
        SecurityManager old = System.getSecurityManager();
        // This SecurityManager allows every permission check but turns System.exit into a
        // SecurityException carrying the status. The handler's exit therefore lands in the catch
        // instead of stopping the test JVM.
        System.setSecurityManager(new SecurityManager() { // the handler ends with System.exit(10)
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkPermission(Permission p, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            installed.uncaughtException(Thread.currentThread(), new IllegalStateException("boom in test"));
            // Reached only if the handler returns without exiting.
            fail("the handler should end the process");
        } catch (SecurityException expected) {
            assertEquals("exit 10", expected.getMessage());
        } finally {
            // Restored in finally so a failed assertion cannot leave exits blocked for later
            // tests.
            System.setSecurityManager(old);
        }
        // Before exiting, the handler started AnotherActivity from Splash with the report; its
        // text holds the exception line and a device section.
        Intent report = nextStarted(s);
        assertEquals(AnotherActivity.class.getName(), report.getComponent().getClassName());
        AnotherActivity shown = start(AnotherActivity.class, report);
        String text = ((TextView) shown.findViewById(R.id.crash_error)).getText().toString();
        assertTrue(text, text.contains("java.lang.IllegalStateException: boom in test"));
        assertTrue(text, text.contains("DEVICE INFORMATION"));
    }
}
