/*
 * Seeds the feeds table of notificationdb as stored pushes and checks both places that list them:
 * NotificationAct from the menu and notificationfragment from MainActivity's drawer. rows builds
 * each row from the adapter and reads its notif_title text. Both lists must show the reverse of
 * insertion order, a tapped row must open its stored link, and an empty table must show the
 * textView3 notice instead.
 */
package com.hospital.cloudfoyo.fhno;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.activity.NotificationAct;
import com.hospital.cloudfoyo.fhno.db.notificationdb;
import com.hospital.cloudfoyo.fhno.fragments.notificationfragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.hospital.cloudfoyo.fhno.TestSupport.*;
import static org.junit.Assert.*;

/** NotificationAct (menu) and notificationfragment (drawer) list what pushes stored. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // An adapter that is null or has no rows gives an empty list, which the empty-table test
        // relies on.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.notif_title)).getText().toString());
        }
        return out;
    }

    @Test
    public void notificationsListNewestFirstAndOpenTheirLinks() {
        Context c = signIn(USER_KEY, "user", "");
        SQLiteDatabase db = new notificationdb(c).getWritableDatabase();
        for (int id = 1; id <= 3; id++) { // as GcmIntentService stores an article's push
            ContentValues v = new ContentValues();
            v.put("link", "http://www.hospital.example/services/article/" + id);
            v.put("title", "Article " + id);
            // n_id rises with insertion order, so the expected order is Article 3, 2, 1 whichever
            // of the two orders the list uses.
            v.put("n_id", id);
            db.insert("feeds", null, v);
        }
        db.close();

        NotificationAct act = start(NotificationAct.class, null);
        ListView list = (ListView) act.findViewById(R.id.listView);
        assertEquals(List.of("Article 3", "Article 2", "Article 1"), rows(list));
        // With rows present, the empty notice is hidden.
        assertEquals(View.GONE, act.findViewById(R.id.textView3).getVisibility());
        // Clicking position 1, Article 2, must start a screen whose url extra is that row's link.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("http://www.hospital.example/services/article/2", nextStarted(act).getStringExtra("url"));

        MainActivity main = start(MainActivity.class, null);
        // Notifications sits fourth from the end of main.menu, just after Helpline.
        MainScreenTest.tap((ListView) main.findViewById(R.id.drawer_list), main.menu.size() - 4);
        assertTrue(MainScreenTest.shown(main) instanceof notificationfragment);
        // The fragment's list reuses the id listView and is looked up again in the main activity.
        list = (ListView) main.findViewById(R.id.listView);
        assertEquals(List.of("Article 3", "Article 2", "Article 1"), rows(list));
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(OpenWeb.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void noNotificationsShowTheNotice() {
        signIn(USER_KEY, "user", "");
        Activity act = start(NotificationAct.class, null);
        assertEquals(List.of(), rows((ListView) act.findViewById(R.id.listView)));
        // With the table empty, the notice is shown.
        assertEquals(View.VISIBLE, act.findViewById(R.id.textView3).getVisibility());
    }
}
