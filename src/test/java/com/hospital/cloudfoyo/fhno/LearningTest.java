/*
 * Drives the Learning Programs screens under Robolectric against a stub server. openPrograms signs
 * in, starts MainActivity, clicks the drawer entry by its label and waits for the program list,
 * and each test works from that list. names and row read the adapter directly, building fresh row
 * views. The tests cover paging through one program's posts, unsubscribing behind a confirmation
 * dialog, a rebuilt list and a failed fetch. After each test the server is reset so changes such
 * as an unsubscribe do not carry into the next test.
 */
package com.hospital.cloudfoyo.fhno;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.activity.LearningOpen;
import com.hospital.cloudfoyo.fhno.item.LearnItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static com.hospital.cloudfoyo.fhno.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Learning Programs from the drawer, a program's posts page by page, unsubscribing. */
@RunWith(RobolectricTestRunner.class)
public class LearningTest {

    /**
     * Runs after every test, failing ones included, so the down flag and server-side changes never
     * leak into later tests.
     */
    @After
    public void resetServer() throws Exception {
        // System properties live for the whole JVM, so the flag set in the failed-fetch test must
        // be removed here.
        System.clearProperty("hospital.stubserver.down");
        // Opening and closing the stream sends the reset request; the body is never read.
        new URL("http://www.hospital.example/services/admin/reset.php").openStream().close();
    }

    /**
     * Matches the drawer entry by label rather than by index, so the test holds wherever the entry
     * sits among the categories.
     */
    private MainActivity openPrograms() {
        signIn(USER_KEY, "user", "");
        MainActivity m = start(MainActivity.class, null);
        ListView drawer = (ListView) m.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((com.hospital.cloudfoyo.fhno.item.MenuItem) drawer.getItemAtPosition(i)).getName().equals("Learning Programs")) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
                break;
            }
        }
        // Runs the work the click posted to the main looper before the list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) m.findViewById(R.id.listView5);
        // An adapter that is set but still empty does not count as loaded.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return m;
    }

    private static ListView programs(MainActivity m) {
        return (ListView) m.findViewById(R.id.listView5);
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) out.add(((LearnItem) a.getItem(i)).getName());
        return out;
    }

    private static View row(ListView list, int i, int id) {
        // Builds a new row for position i with no recycled view, so clicks reach whatever
        // listeners getView attaches.
        return list.getAdapter().getView(i, null, list).findViewById(id);
    }

    @Test
    public void programOpensWithItsPostsAndNextPage() {
        MainActivity m = openPrograms();
        ListView list = programs(m);
        assertEquals("[Diabetes Care Programme, Heart Health Basics, Mother and Child Care]", names(list).toString());
        // Tapping the first row's name must start LearningOpen with that program's id as a string
        // extra.
        row(list, 0, R.id.learn_name).performClick();
        Intent open = nextStarted(m);
        assertEquals(LearningOpen.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("id"));
        LearningOpen lo = start(LearningOpen.class, open);
        assertEquals("Diabetes Care Programme", lo.getSupportActionBar().getTitle());
        RecyclerView posts = (RecyclerView) lo.findViewById(R.id.my_recycler_view);
        waitFor(() -> posts.getAdapter() != null);
        assertTrue(posts.getAdapter().getItemCount() >= 10);
        // Scrolling to index 9, the last post of a full first page, is what should request the
        // next page.
        posts.scrollToPosition(9);
        waitFor(() -> posts.getAdapter().getItemCount() == 12); // program 1 has 12 posts, 10 a page
    }

    @Test
    public void unsubscribeAfterConfirmation() {
        MainActivity m = openPrograms();
        ListView list = programs(m);
        // Row 1 is Heart Health Basics, and its unsubscribe control first opens a confirmation
        // dialog.
        row(list, 1, R.id.learn_unsubscribe).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.button13).performClick(); // Cancel
        assertFalse(confirm.isShowing());
        // Cancelling closes the dialog and keeps all three rows.
        assertEquals(3, list.getAdapter().getCount());

        row(list, 1, R.id.learn_unsubscribe).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button6).performClick();
        waitFor(() -> "Unsubscribed".equals(ShadowToast.getTextOfLatestToast()) && list.getAdapter().getCount() == 2);
        // The two remaining programs keep their order.
        assertEquals("[Diabetes Care Programme, Mother and Child Care]", names(list).toString());
        // The server holds it too: a fresh list no longer has it.
        assertEquals("[Diabetes Care Programme, Mother and Child Care]", names(programs(openPrograms())).toString());
    }

    @Test
    public void listMadeAgainHasNoDuplicatesAndAFailedFetchEndsLoading() {
        MainActivity m = openPrograms();
        // After remakeView the list must show the same three names once each, not repeated by a
        // second load.
        remakeView(m);
        ListView again = programs(m);
        waitFor(() -> again.getAdapter() != null);
        assertEquals("[Diabetes Care Programme, Heart Health Basics, Mother and Child Care]", names(again).toString());

        // From here the stub server is marked down, so LearningOpen's fetch fails.
        System.setProperty("hospital.stubserver.down", "true");
        LearningOpen lo = start(LearningOpen.class, new Intent(m, LearningOpen.class).putExtra("id", "1").putExtra("name", "Diabetes Care Programme"));
        waitFor(() -> ShadowToast.showedToast("Error in Connection"));
        // After the error the loading view must be hidden rather than left showing.
        assertEquals(View.GONE, lo.findViewById(R.id.textView123).getVisibility());
    }
}
