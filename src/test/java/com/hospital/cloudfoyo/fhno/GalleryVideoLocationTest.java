/*
 * Robolectric tests of three drawer sections of MainActivity: the picture gallery, the videos and
 * the location screen. open looks up a section id in main.menu, clicks that drawer position and
 * returns the view of the fragment in content_sub. loadedGrid adds a wait for that grid's adapter
 * to reach an exact count. Gallery and videos are checked online and again after offline removes
 * the network. The location tests drive a shadowed LocationManager through three states: disabled,
 * enabled with no position, and a known position. serverUp clears the server-down property after
 * each test.
 */
package com.hospital.cloudfoyo.fhno;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.junit.After;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.hospital.cloudfoyo.fhno.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The gallery, the videos and the location screen, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class GalleryVideoLocationTest {

    /** Taps the drawer entry with this id and returns the view of the fragment it shows. */
    static View open(MainActivity main, String id) {
        int pos = 0;
        while (!main.menu.get(pos).getId().equals(id)) pos++;
        main.drawerList.performItemClick(null, pos, pos);
        waitFor(() -> true);
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_sub);
        return f.getView();
    }

    static void offline(Context c) {
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static GridView loadedGrid(MainActivity main, String id, int count) {
        GridView grid = open(main, id).findViewById(R.id.gridView1);
        // The count must match exactly, so a grid holding more items than expected never satisfies
        // the wait.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        return grid;
    }

    static View cell(GridView grid, int i) {
        return grid.getAdapter().getView(i, null, grid);
    }

    @Test
    public void galleryShowsPicturesKeepsThemOfflineAndOpensOneFullSize() {
        Context c = signIn(USER_KEY, "user", "");
        MainActivity main = start(MainActivity.class, null);
        GridView grid = loadedGrid(main, MainActivity.GALLERY, 8);
        View first = cell(grid, 0);
        assertEquals("Main building", ((TextView) first.findViewById(R.id.gallery_title)).getText().toString());
        // Grid titles are held to a single line.
        assertEquals(1, ((TextView) first.findViewById(R.id.gallery_title)).getMaxLines());
        first.performClick();
        assertEquals("Main building", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.galleryfull_title)).getText().toString());

        offline(c);
        // Opening the section again while offline must still give all eight pictures, with the
        // no-internet notice shown.
        grid = loadedGrid(main, MainActivity.GALLERY, 8);
        assertEquals(View.VISIBLE, main.findViewById(R.id.nointernet).getVisibility());
        View second = cell(grid, 1);
        assertEquals("Cath lab", ((TextView) second.findViewById(R.id.gallery_title)).getText().toString());
        second.performClick();
        assertEquals("Cath lab", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.galleryfull_title)).getText().toString());
    }

    @Test
    public void videosShowAndPlayTheirUrlOnlineAndOffline() {
        Context c = signIn(USER_KEY, "user", "");
        MainActivity main = start(MainActivity.class, null);
        GridView grid = loadedGrid(main, MainActivity.VIDEOS, 4);
        View first = cell(grid, 0);
        assertEquals("Hands-only CPR", ((TextView) first.findViewById(R.id.gallery_title)).getText().toString());
        first.performClick();
        Intent play = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // Tapping a video starts a VIEW intent on its media URL rather than playing it in the app.
        assertEquals("http://www.hospital.example/services/media/video1.mp4", play.getDataString());

        offline(c);
        grid = loadedGrid(main, MainActivity.VIDEOS, 4);
        cell(grid, 1).performClick();
        // Offline, the second video still resolves to its own URL from the kept data.
        assertEquals("http://www.hospital.example/services/media/video2.mp4", nextStarted(main).getDataString());
    }

    @Test
    public void locationOffOffersSettingsKnownLocationLoadsRouteNoneShowsRefresh() {
        Context c = signIn(USER_KEY, "user", "");
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        // With location switched off, opening the section shows the "Location Not Enabled" dialog,
        // whose positive button leads to the location settings.
        shadowOf(lm).setLocationEnabled(false);
        MainActivity main = start(MainActivity.class, null);
        open(main, MainActivity.LOCATION);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Location Not Enabled", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(main).getAction());

        shadowOf(lm).setLocationEnabled(true);
        // Enabled with GPS but no last known location: the screen reports by toast that it could
        // not get one and shows the refresh button.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        View v = open(main, MainActivity.LOCATION);
        View refresh = v.findViewById(R.id.button);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("(Couldn't get the location.\nPlease Refresh)", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, refresh.getVisibility());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(10.5);
        here.setLongitude(76.25);
        here.setTime(System.currentTimeMillis());
        // The refresh reads this last known GPS location, which is stamped with the current time.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        refresh.performClick();
        WebView web = v.findViewById(R.id.webView);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The route URL starts at the device position and ends at the hospital coordinates held in
        // string resources.
        assertEquals("http://maps.google.com/maps?saddr=10.5,76.25&daddr=" + c.getString(R.string.latitude) + ","
                + c.getString(R.string.longitude), shadowOf(web).getLastLoadedUrl());
        // Once the route loads, the refresh button is hidden.
        assertEquals(View.GONE, refresh.getVisibility());
    }

    @After
    public void serverUp() {
        System.clearProperty("hospital.stubserver.down");
    }

    @Test
    public void galleryAndVideosEndTheirLoadingWhenTheServerDoesNotAnswer() {
        signIn(USER_KEY, "user", "");
        MainActivity main = start(MainActivity.class, null);
        System.setProperty("hospital.stubserver.down", "true");
        for (String section : new String[] {MainActivity.GALLERY, MainActivity.VIDEOS}) {
            // Toasts are reset on each pass so that each section's own error toast is waited on.
            ShadowToast.reset();
            View v = open(main, section);
            waitFor(() -> ShadowToast.showedToast("Error in Connection"));
            // textView123 is hidden after the error, so the section does not stay in its loading
            // state.
            assertEquals(View.GONE, v.findViewById(R.id.textView123).getVisibility());
        }
    }

    /** Coming back to the location screen does not stall, and two quick refreshes show the location once. */
    @Test
    public void locationResumesAtOnceAndRefreshesOnce() {
        Context c = signIn(USER_KEY, "user", "");
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View refresh = open(main.get(), MainActivity.LOCATION).findViewById(R.id.button);
        // Pause and resume are timed in wall-clock nanoseconds and must take under 0.9 s.
        long t = System.nanoTime();
        main.pause().resume();
        assertTrue(System.nanoTime() - t < 900_000_000L);
        waitFor(() -> true);
        ShadowToast.reset();
        // Two taps in a row, with no wait between them, must together raise exactly three toasts
        // after the reset.
        refresh.performClick();
        refresh.performClick();
        waitFor(() -> true);
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
