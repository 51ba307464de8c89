/*
 * Robolectric tests of the news feeds: MainActivity's Home feed, a category feed chosen from the
 * drawer or made as a bare finfeed, and SearchResultsActivity. titles binds each adapter position
 * into a new holder and reads its title, so the tests see what the adapter holds rather than what
 * is on screen. stored counts rows in feeddb's feeds table to show that fetched pages were kept.
 * offline removes the active network, so a newly started screen has to show what was kept.
 * serverUp clears the server-down property after each test.
 */
package com.hospital.cloudfoyo.fhno;

import com.hospital.cloudfoyo.fhno.fragments.finfeed;
import org.robolectric.shadows.ShadowToast;
import org.junit.After;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.db.CatDB;
import com.hospital.cloudfoyo.fhno.db.feeddb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.hospital.cloudfoyo.fhno.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Home feed, a category's feed and the search, all over NewsfeedAdapter. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    static void offline(Context c) {
        // Null active network info is how ConnectivityManager reports that there is no connection.
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static RecyclerView feed(Activity a) {
        return (RecyclerView) a.findViewById(R.id.my_recycler_view);
    }

    /** The titles the feed shows, after it has its adapter. */
    static List<String> titles(RecyclerView list) {
        waitFor(() -> list.getAdapter() != null);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // View type 0 is used for every position, and every title is read from the same title
            // view.
            RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(h, i);
            out.add(((TextView) h.itemView.findViewById(R.id.title)).getText().toString());
        }
        return out;
    }

    static int stored(Context c) {
        // Opens its own connection and closes it once the count is read, so nothing is held open
        // between steps.
        SQLiteDatabase db = new feeddb(c).getReadableDatabase();
        int n = (int) android.database.DatabaseUtils.queryNumEntries(db, "feeds");
        db.close();
        return n;
    }

    @Test
    public void homeFeedPagesKeepsForOfflineAndOpensLinks() {
        Context c = signIn(USER_KEY, "user", "");
        MainActivity main = start(MainActivity.class, null);
        RecyclerView list = feed(main);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals("New cardiac catheterisation lab opens", titles(list).get(0));
        // The first page holds ten items.
        assertEquals(10, list.getAdapter().getItemCount());

        // Scrolling to the end fetches the next page, from the id after the last one.
        list.scrollToPosition(9);
        // Scrolling to the last of the ten items fetches a second page of ten.
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("Blood donation drive", titles(list).get(10));
        // All twenty fetched items were written to the feeds table, which is what the offline part
        // below relies on.
        assertEquals(20, stored(c));

        // A tapped item opens its link in OpenWeb.
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(h, 2);
        h.itemView.findViewById(R.id.linearview).performClick();
        Intent web = nextStarted(main);
        assertEquals(OpenWeb.class.getName(), web.getComponent().getClassName());
        // The captured intent is started by hand, since Robolectric records it without launching
        // OpenWeb.
        OpenWeb page = start(OpenWeb.class, web);
        assertEquals("http://www.hospital.example/services/article/3",
                shadowOf((WebView) page.findViewById(R.id.openweb_web)).getLastLoadedUrl());

        // Offline the kept items show, under the notice.
        offline(c);
        // A fresh MainActivity with no network must show all twenty kept items and make the
        // no-internet notice visible.
        main = start(MainActivity.class, null);
        assertEquals(20, titles(feed(main)).size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.nointernet).getVisibility());
        // The list is read again after remakeView and must still hold the kept items.
        remakeView(main);
        assertEquals(20, titles(feed(main)).size());
    }

    @Test
    public void categoryFeedShowsItsOwnItemsOnlineAndOffline() {
        Context c = signIn(USER_KEY, "user", "");
        // Storing category 2 in CatDB before MainActivity starts puts it at drawer position 1, the
        // position tapped below.
        MainScreenTest.category(new CatDB(c), "2", "Health Tips", null);
        List<String> tips = List.of("Five foods for a healthy heart", "Walking 30 minutes a day", "Staying hydrated in summer",
                "Stretching for desk workers", "Cutting down on salt", "Yoga for beginners", "Healthy snacks for children",
                "Sleep and your health", "Eating more fibre", "Climbing stairs for fitness", "Cutting down on sugar");
        MainActivity main = start(MainActivity.class, null);
        titles(feed(main)); // Home has loaded
        MainScreenTest.tap((ListView) main.findViewById(R.id.drawer_list), 1);
        RecyclerView list = feed(main);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollToPosition(9);
        // The category's second page adds a single item, giving eleven, and the whole list is
        // compared in order.
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        assertEquals(tips, titles(list));

        offline(c);
        main = start(MainActivity.class, null);
        MainScreenTest.tap((ListView) main.findViewById(R.id.drawer_list), 1);
        assertEquals(tips, titles(feed(main)));
    }

    @Test
    public void searchShowsMatchesAndAnEmptyResult() {
        Context c = signIn(USER_KEY, "user", "");
        Intent search = new Intent(c, SearchResultsActivity.class).setAction(Intent.ACTION_SEARCH);
        SearchResultsActivity found = start(SearchResultsActivity.class, search.putExtra(SearchManager.QUERY, "heart"));
        assertEquals(List.of("Five foods for a healthy heart", "World Heart Day walkathon", "Sleep and your health"),
                titles(feed(found)));
        // A new search from the results screen shows only its own results.
        found.onNewIntent(search.putExtra(SearchManager.QUERY, "walkathon"));
        // fetchTask is the activity's search task. Waiting for FINISHED makes titles read the new
        // query's results, not the previous ones.
        waitFor(() -> found.fetchTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(List.of("World Heart Day walkathon"), titles(feed(found)));
        found.onNewIntent(search.putExtra(SearchManager.QUERY, "no such words"));
        waitFor(() -> found.fetchTask.getStatus() == AsyncTask.Status.FINISHED);
        // A query with no match leaves the adapter empty, not still showing the earlier results.
        assertEquals(List.of(), titles(feed(found)));
    }

    @After
    public void serverUp() {
        System.clearProperty("hospital.stubserver.down");
    }

    /** A category feed given no category shows every item; a fetch the server does not answer ends its loading. */
    @Test
    public void categoryFeedWithoutArgumentsAndAFailedFetch() {
        signIn(USER_KEY, "user", "");
        MainActivity main = start(MainActivity.class, null);
        titles(feed(main));
        // A finfeed made with the no-argument constructor has no category, so it lists the same
        // first item as Home.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_sub, new finfeed()).commitNow();
        RecyclerView list = feed(main);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        assertEquals("New cardiac catheterisation lab opens", titles(list).get(0));

        System.setProperty("hospital.stubserver.down", "true");
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_sub, new finfeed()).commitNow();
        waitFor(() -> ShadowToast.showedToast("Error in Connection"));
        // After the error toast, textView123 must be hidden so that loading does not appear to
        // continue.
        assertEquals(View.GONE, main.findViewById(R.id.textView123).getVisibility());
    }
}
