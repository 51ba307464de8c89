/*
 * Checks MainActivity's navigation drawer, toolbar menu and helpline entry under Robolectric.
 * category writes rows straight into the category table of CatDB or SubCatDB before the activity
 * starts, giving the drawer categories to list. tap clicks a drawer row, shown returns the
 * fragment in content_sub, and visibleNames filters the activity's menu list by visibility. The
 * tests assert drawer order, the fragment each tap brings up, and how the helpline depends on the
 * user's type and approval. NotificationsTest reuses tap and shown.
 */
package com.hospital.cloudfoyo.fhno;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;

import com.hospital.cloudfoyo.fhno.activity.NotificationAct;
import com.hospital.cloudfoyo.fhno.db.CatDB;
import com.hospital.cloudfoyo.fhno.db.SubCatDB;
import com.hospital.cloudfoyo.fhno.fragments.AboutApp;
import com.hospital.cloudfoyo.fhno.fragments.AskADoctor;
import com.hospital.cloudfoyo.fhno.fragments.ReplyDoctor;
import com.hospital.cloudfoyo.fhno.fragments.finfeed;
import com.hospital.cloudfoyo.fhno.fragments.journalfragment;
import com.hospital.cloudfoyo.fhno.fragments.newsfeed;
import com.hospital.cloudfoyo.fhno.item.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.hospital.cloudfoyo.fhno.TestSupport.*;
import static org.junit.Assert.*;

/** MainActivity's drawer, options menu, helpline choice and the "journal" extra. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Stores a category (parent null) or subcategory the way Splash's catfetch does. */
    static void category(CatDB helper, String id, String title, String parent) {
        // Both databases have a table named category with the same columns, so one helper serves
        // both; a subcategory row holds its parent's n_id.
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("n_id", id);
        // Each row is stored visible and not default.
        v.put("visible", 1);
        v.put("def", 0);
        if (parent != null) v.put("parent", parent);
        db.insert("category", null, v);
        db.close();
    }

    static void tap(ListView list, int position) {
        // Clicks with a freshly built row view and the adapter's own id for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        // The condition is already true, so this call is made only for what waitFor does before
        // its first check.
        waitFor(() -> true);
    }

    static Fragment shown(MainActivity main) {
        // Returns null when content_sub holds no fragment, which then fails the instanceof checks.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_sub);
    }

    static List<String> visibleNames(MainActivity main) {
        List<String> names = new ArrayList<>();
        // Collapsed subcategories stay in the menu list as hidden entries, so filtering on
        // getVisible gives the drawer as the user sees it.
        for (MenuItem m : main.menu) if (m.getVisible()) names.add(m.getName());
        return names;
    }

    @Test
    public void drawerListsHomeCategoriesAndSections() {
        Context c = signIn(USER_KEY, "user", "");
        category(new CatDB(c), "1", "News", null);
        category(new CatDB(c), "2", "Health Tips", null);
        category(new SubCatDB(c), "11", "Hospital News", "1");
        category(new SubCatDB(c), "12", "Health Camps", "1");
        MainActivity main = start(MainActivity.class, null);
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // Home's newsfeed is the opening screen.
        assertTrue(shown(main) instanceof newsfeed);
        // The two top-level categories follow Home, and subcategories stay hidden until their
        // parent is tapped.
        assertEquals(List.of("Home", "News", "Health Tips", "Gallery", "Videos", "Journals", "Announcements", "Facebook",
                "Learning Programs", "Helpline", "Notifications", "Location", "Settings", "About"), visibleNames(main));

        tap(drawer, 1); // News: its subcategories open under it, and its feed shows
        // The subcategories appear right after their parent, ahead of the next category.
        assertEquals(List.of("Home", "News", "Hospital News", "Health Camps", "Health Tips"), visibleNames(main).subList(0, 5));
        assertTrue(shown(main) instanceof finfeed);
        assertEquals("News", shown(main).getArguments().getString("cat"));
        tap(drawer, 3); // a subcategory shows its own feed
        assertEquals("Health Camps", shown(main).getArguments().getString("cat"));
        tap(drawer, 1); // tapped again, the subcategories close
        // Once they are hidden again, Health Tips is back at visible index 2.
        assertEquals("Health Tips", visibleNames(main).get(2));

        // The last drawer row is About.
        tap(drawer, drawer.getCount() - 1);
        assertTrue(shown(main) instanceof AboutApp);
        tap(drawer, main.menu.size() - 5); // Helpline of an approved user
        assertTrue(shown(main) instanceof AskADoctor);

        // The options menu: notifications, and the search box bound to SearchResultsActivity.
        Menu menu = ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu();
        // (Robolectric's SearchManager gives no SearchableInfo, so the search is checked up to what
        // the platform reads: a SearchView, and the app's ACTION_SEARCH handler with its searchable.)
        assertTrue(menu.findItem(R.id.menu_search).getActionView() instanceof SearchView);
        // GET_META_DATA is needed for metaData to be filled, which the searchable check below
        // reads.
        ActivityInfo searcher = main.getPackageManager().resolveActivity(new Intent(Intent.ACTION_SEARCH)
                .setPackage(main.getPackageName()), PackageManager.GET_META_DATA).activityInfo;
        assertEquals(SearchResultsActivity.class.getName(), searcher.name);
        assertEquals(R.xml.searchable, searcher.metaData.getInt("android.app.searchable"));
        // Selects the notif item as if the user picked it, and NotificationAct must start next.
        menu.performIdentifierAction(R.id.notif, 0);
        assertEquals(NotificationAct.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void helplineFollowsTypeAndApproval() {
        // A doctor signs in, and the journal extra makes journalfragment appear in place of the
        // home feed.
        Context c = signIn(DOCTOR_KEY, "doctor", "11");
        MainActivity main = start(MainActivity.class, new Intent(c, MainActivity.class).putExtra("journal", true));
        assertTrue(shown(main) instanceof journalfragment);
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // Drawer positions are treated as indices into main.menu, hidden entries included, so
        // Helpline is fifth from the end, ahead of Notifications, Location, Settings and About.
        int helpline = main.menu.size() - 5;
        assertEquals("Helpline", main.menu.get(helpline).getName());
        tap(drawer, helpline);
        assertTrue(shown(main) instanceof ReplyDoctor);

        // With approval withdrawn and the activity restarted, the same helpline tap must be
        // refused.
        Token.storeApprove(c, false);
        main = start(MainActivity.class, null);
        tap((ListView) main.findViewById(R.id.drawer_list), helpline);
        assertEquals("Your account is awaiting approval", ShadowToast.getTextOfLatestToast());
        // The refusal leaves the home feed in place.
        assertTrue(shown(main) instanceof newsfeed);
    }
}
