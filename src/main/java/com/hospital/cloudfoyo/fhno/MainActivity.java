/*
 * Builds the app's main screen and routes drawer taps to content. onCreate fills the menu list
 * once through loadMenu, hands the same list to MenuAdapter, and passes each tap's position to
 * select. select either expands a category's rows in place or picks a fragment and calls show.
 * show empties the fragment back stack before it swaps content_sub, so the back-stack listener and
 * onBackPressed only ever see fragments stacked on top of the current section.
 */
package com.hospital.cloudfoyo.fhno;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.hospital.cloudfoyo.fhno.activity.NotificationAct;
import com.hospital.cloudfoyo.fhno.adapter.MenuAdapter;
import com.hospital.cloudfoyo.fhno.db.CatDB;
import com.hospital.cloudfoyo.fhno.db.SubCatDB;
import com.hospital.cloudfoyo.fhno.fragments.AboutApp;
import com.hospital.cloudfoyo.fhno.fragments.AskADoctor;
import com.hospital.cloudfoyo.fhno.fragments.ReplyDoctor;
import com.hospital.cloudfoyo.fhno.fragments.Settings;
import com.hospital.cloudfoyo.fhno.fragments.SubscribedPrograms;
import com.hospital.cloudfoyo.fhno.fragments.announcementfragment;
import com.hospital.cloudfoyo.fhno.fragments.fbfeedfragment;
import com.hospital.cloudfoyo.fhno.fragments.finfeed;
import com.hospital.cloudfoyo.fhno.fragments.galleryfragment;
import com.hospital.cloudfoyo.fhno.fragments.journalfragment;
import com.hospital.cloudfoyo.fhno.fragments.locationfragment;
import com.hospital.cloudfoyo.fhno.fragments.newsfeed;
import com.hospital.cloudfoyo.fhno.fragments.notificationfragment;
import com.hospital.cloudfoyo.fhno.fragments.videofragment;
import com.hospital.cloudfoyo.fhno.item.MenuItem;

import java.util.ArrayList;

/*
 * The hub Splash opens: a navigation drawer over the content_sub container where the sections'
 * fragments show. The drawer lists Home, the categories kept by Splash (CatDB) each followed by
 * its subcategories (SubCatDB, parent = the category's n_id), which show when the category is
 * tapped, and then the fixed sections. The extra "journal" (set by a new journal's push message)
 * opens Journals instead of Home.
 *
 * An ActionBarActivity because OpenQuestion and OpenQuestionDoctor, shown in content_sub, cast
 * their activity to it.
 */
public class MainActivity extends ActionBarActivity {
    DrawerLayout drawer;
    ListView drawerList;
    Toolbar toolbar;
    ActionBarDrawerToggle toggle;
    /**
     * The drawer rows in display order, shared with the adapter. The positions that select
     * receives index straight into this list, so rows are only ever added here, in loadMenu.
     */
    ArrayList<MenuItem> menu;
    MenuAdapter adapter;
    /**
     * Drawer positions 1 to catEnd - 1 hold the categories and their subcategories.
     */
    int catEnd;

    /**
     * Ids of the fixed sections, compared with item.getId() in select. Category rows never reach
     * that comparison, because select handles positions 1 to catEnd - 1 first.
     */
    static final String HOME = "home", GALLERY = "gallery", VIDEOS = "videos", JOURNALS = "journals",
            ANNOUNCEMENTS = "announcements", FACEBOOK = "facebook", LEARNING = "learning",
            HELPLINE = "helpline", NOTIFICATIONS = "notifications", LOCATION = "location",
            SETTINGS = "settings", ABOUT = "about";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainactivity);
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        // Both string resources serve as the drawer-open and drawer-close descriptions the toggle
        // reports.
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(toggle);

        menu = new ArrayList<MenuItem>();
        // Filled before the adapter is built, so the first layout already shows every row.
        loadMenu();
        adapter = new MenuAdapter(this, menu);
        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(position);
            }
        });

        // OpenQuestion and OpenQuestionDoctor hide the action bar while they are stacked over
        // their list; it comes back once they are gone.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A count of 0 means no screen is stacked over the current section. The null check
                // covers a theme with no support action bar.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0 && getSupportActionBar() != null) {
                    getSupportActionBar().show();
                }
            }
        });

        // savedInstanceState is non-null only when the activity is being re-created, and the
        // fragment manager then restores content_sub itself. Calling show again would replace the
        // restored fragment.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra("journal", false)) {
                show(new journalfragment(), "Journals");
            } else {
                show(new newsfeed(), "Home");
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // MainActivity is singleTop: a new journal's push message reaches it here when it is open.
        setIntent(intent);
        // Any other new intent leaves the section already on screen untouched.
        if (intent.getBooleanExtra("journal", false)) {
            show(new journalfragment(), "Journals");
        }
    }

    /**
     * Builds the rows in order: Home, then each category followed by its subcategories, then the
     * fixed sections. With category A (two subcategories) and B (none), the positions are 0 Home,
     * 1 A, 2 A1, 3 A2, 4 B, catEnd = 5, and Gallery at 5.
     */
    void loadMenu() {
        menu.add(new MenuItem(HOME, "Home", true, false, false));
        // If either database fails to open or query, the catch keeps the rows added so far. catEnd
        // is still set after it, so the fixed sections always follow.
        try {
            SQLiteDatabase cdb = new CatDB(this).getReadableDatabase();
            SQLiteDatabase sdb = new SubCatDB(this).getReadableDatabase();
            Cursor c = cdb.query("category", new String[]{"n_id", "title"}, null, null, null, null, "_id ASC");
            while (c.moveToNext()) {
                String catId = c.getString(c.getColumnIndex("n_id"));
                // One query per category, matching parent against the category's n_id, in _id
                // order like the categories.
                Cursor s = sdb.query("category", new String[]{"n_id", "title"}, "parent=?", new String[]{catId}, null, null, "_id ASC");
                // The last flag is whether the category has at least one subcategory, taken from
                // the row count of its subcategory cursor.
                menu.add(new MenuItem(catId, c.getString(c.getColumnIndex("title")), true, false, s.getCount() > 0));
                while (s.moveToNext()) {
                    menu.add(new MenuItem(s.getString(s.getColumnIndex("n_id")), s.getString(s.getColumnIndex("title")), false, true, false));
                }
                s.close();
            }
            c.close();
            cdb.close();
            sdb.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        // Captured before the fixed sections are appended. With no categories catEnd is 1, the
        // category range is empty, and Gallery sits at position 1.
        catEnd = menu.size();
        menu.add(new MenuItem(GALLERY, "Gallery", true, false, false));
        menu.add(new MenuItem(VIDEOS, "Videos", true, false, false));
        menu.add(new MenuItem(JOURNALS, "Journals", true, false, false));
        menu.add(new MenuItem(ANNOUNCEMENTS, "Announcements", true, false, false));
        menu.add(new MenuItem(FACEBOOK, "Facebook", true, false, false));
        menu.add(new MenuItem(LEARNING, "Learning Programs", true, false, false));
        menu.add(new MenuItem(HELPLINE, "Helpline", true, false, false));
        menu.add(new MenuItem(NOTIFICATIONS, "Notifications", true, false, false));
        menu.add(new MenuItem(LOCATION, "Location", true, false, false));
        menu.add(new MenuItem(SETTINGS, "Settings", true, false, false));
        menu.add(new MenuItem(ABOUT, "About", true, false, false));
    }

    /**
     * Maps a tapped drawer position to an action. Category range rows open a finfeed, with expand
     * or collapse for rows flagged by getMaincat. Other rows open the section matching their id.
     */
    void select(int position) {
        MenuItem item = menu.get(position);
        // Taps on rows flagged not visible, such as subcategories of a collapsed category, are
        // ignored.
        if (!item.getVisible()) {
            return;
        }
        // Position 0 (Home) is excluded here. Its id matches no fixed section below, so it falls
        // through to newsfeed.
        if (position > 0 && position < catEnd) {
            if (item.getMaincat()) {
                // Opens or closes the category's subcategories, which follow it in the list.
                boolean open = !menu.get(position + 1).getVisible();
                for (int i = position + 1; i < catEnd && menu.get(i).getCat(); i++) {
                    menu.get(i).setVisible(open);
                }
                adapter.notifyDataSetChanged();
            } else {
                // Only a subcategory tap closes the drawer. A category tap leaves it open so the
                // rows just expanded stay in view, but both show the feed.
                drawer.closeDrawer(GravityCompat.START);
            }
            finfeed f = new finfeed();
            Bundle b = new Bundle();
            // The feed is keyed by the row's display name, not its n_id.
            b.putString("cat", item.getName());
            f.setArguments(b);
            show(f, item.getName());
            return;
        }
        String id = item.getId();
        // The toast is shown and the current section stays on screen.
        if (id.equals(HELPLINE) && !Token.getApprove(this)) {
            Toast.makeText(this, "Your account is awaiting approval", Toast.LENGTH_LONG).show();
            return;
        }
        Fragment f;
        if (id.equals(GALLERY)) f = new galleryfragment();
        else if (id.equals(VIDEOS)) f = new videofragment();
        else if (id.equals(JOURNALS)) f = new journalfragment();
        else if (id.equals(ANNOUNCEMENTS)) f = new announcementfragment();
        else if (id.equals(FACEBOOK)) f = new fbfeedfragment();
        else if (id.equals(LEARNING)) f = new SubscribedPrograms();
        else if (id.equals(HELPLINE)) f = Token.getType(this).equals("doctor") ? new ReplyDoctor() : new AskADoctor();
        else if (id.equals(NOTIFICATIONS)) f = new notificationfragment();
        else if (id.equals(LOCATION)) f = new locationfragment();
        else if (id.equals(SETTINGS)) f = new Settings();
        else if (id.equals(ABOUT)) f = new AboutApp();
        else f = new newsfeed();
        drawer.closeDrawer(GravityCompat.START);
        show(f, item.getName());
    }

    /**
     * Shows f as the only fragment in content_sub. The back stack is popped inclusively first, so
     * any stacked question screen is dropped, and the listener above shows the action bar again.
     * The replace is not added to the back stack, so Back from a section leaves the activity
     * instead of returning to the previous section.
     */
    void show(Fragment f, String title) {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.content_sub, f).commit();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after restore, so the toolbar icon matches whether the drawer was left open.
        toggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        toggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        getMenuInflater().inflate(R.menu.main, m);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search item's action view is a SearchView only if the menu resource declares one;
        // otherwise no search target is set.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(m.findItem(R.id.menu_search));
        if (searchView != null) {
            // Queries submitted from the toolbar are delivered to SearchResultsActivity.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, SearchResultsActivity.class)));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The toggle consumes the home button to open or close the drawer.
        if (toggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.notif) {
            startActivity(new Intent(this, NotificationAct.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back works in this order: close the drawer, then pop one stacked screen, then leave the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Not popped at once: OpenQuestion's back arrow calls onBackPressed and then its own
            // getFragmentManager().popBackStack(), which needs the fragment still attached.
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
