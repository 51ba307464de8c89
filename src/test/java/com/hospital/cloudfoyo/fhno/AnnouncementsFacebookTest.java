/*
 * Robolectric tests that drive the announcements and Facebook screens opened from MainActivity,
 * using the TestSupport helpers. They check that the announcement list shows four rows and that a
 * tap opens AnnounceOpen with the full text, date and image. They check that the Facebook feed
 * lists six posts, opens a post's link on tap, and shows the same posts offline with the
 * no-internet text. They also check that AnnounceOpen still loads after being left mid-load and
 * then resumed.
 */
package com.hospital.cloudfoyo.fhno;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.activity.AnnounceOpen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.hospital.cloudfoyo.fhno.TestSupport.*;
import static org.junit.Assert.*;

/** The announcements list with AnnounceOpen, and the Facebook feed kept for offline. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementsFacebookTest {

    @Test
    public void announcementTapOpensItsText() {
        signIn(USER_KEY, "user", "");
        MainActivity main = SettingsAboutTest.open("Announcements");
        ListView list = (ListView) main.findViewById(R.id.announce_list);
        waitFor(() -> list.getAdapter() != null);
        // Row 1 is checked by its text, then row 0 is tapped, so the opened screen must carry row
        // 0's title.
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Annual general body meeting", ((TextView) row.findViewById(R.id.textView46)).getText().toString());
        MainScreenTest.tap(list, 0);

        Intent open = nextStarted(main);
        assertEquals(AnnounceOpen.class.getName(), open.getComponent().getClassName());
        AnnounceOpen a = start(AnnounceOpen.class, open);
        assertEquals("OPD timings during Onam", a.getSupportActionBar().getTitle());
        TextView desc = (TextView) a.findViewById(R.id.textView50);
        waitFor(() -> desc.length() > 0);
        assertEquals("The out-patient department works 8 am to 1 pm on Onam days. Emergency services run as usual.",
                desc.getText().toString());
        assertEquals("2024-03-10 09:00:00", ((TextView) a.findViewById(R.id.textView51)).getText().toString());
        ImageView image = (ImageView) a.findViewById(R.id.imageView24);
        waitFor(() -> image.getDrawable() != null);
    }

    /**
     * Binds each position into a fresh holder instead of reading laid-out children, so every post
     * is read whether or not it is on screen.
     */
    static List<String> posts(RecyclerView list) {
        waitFor(() -> list.getAdapter() != null);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(h, i);
            out.add(((TextView) h.itemView.findViewById(R.id.text)).getText().toString());
        }
        return out;
    }

    @Test
    public void facebookFeedShowsPostsAndKeepsThemOffline() {
        Context c = signIn(USER_KEY, "user", "");
        MainActivity main = SettingsAboutTest.open("Facebook");
        RecyclerView list = (RecyclerView) main.findViewById(R.id.fb_recycler);
        List<String> online = posts(list);
        assertEquals(6, online.size());
        assertEquals("Thank you to everyone who joined the World Heart Day walkathon!", online.get(0));

        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(h, 1);
        // Clicking the second post must start an ACTION_VIEW intent for that post's link.
        h.itemView.performClick();
        Intent view = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.hospital.example/services/page.php?fb=2", view.getDataString());

        // Reopening the screen without a connection takes the showStored path, which must return
        // the same posts in the same order.
        FeedTest.offline(c);
        main = SettingsAboutTest.open("Facebook");
        assertEquals(online, posts((RecyclerView) main.findViewById(R.id.fb_recycler)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.fb_nointernet).getVisibility());
    }

    @Test
    public void announcementLeftWhileLoadingLoadsOnReturn() {
        signIn(USER_KEY, "user", "");
        Intent open = new Intent(context(), AnnounceOpen.class).putExtra("id", "1").putExtra("title", "OPD timings during Onam");
        // The activity is left while its fetch runs, then restarted and resumed. The text, a
        // hidden progress bar and the image must still appear.
        AnnounceOpen a = leftWhileLoading(AnnounceOpen.class, open).restart().resume().get();
        TextView desc = (TextView) a.findViewById(R.id.textView50);
        waitFor(() -> desc.length() > 0);
        assertEquals(View.GONE, a.findViewById(R.id.progressBar12).getVisibility());
        ImageView image = (ImageView) a.findViewById(R.id.imageView24);
        waitFor(() -> image.getDrawable() != null);
    }
}
