/*
 * Exercises the push path end to end under Robolectric. push builds a GCM RECEIVE intent from
 * name, value pairs and hands it to GcmBroadcastReceiver. It then checks that the receiver started
 * GcmIntentService, builds that service and runs its onHandleIntent by reflection on the same
 * intent. It returns the notifications posted afterwards, clearing them first so each call sees
 * only its own. opens recovers the intent inside the single notification's PendingIntent, which
 * tests compare or start as a screen.
 */
package com.hospital.cloudfoyo.fhno;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import com.hospital.cloudfoyo.fhno.activity.LearningOpen;
import android.widget.ListView;

import com.hospital.cloudfoyo.fhno.activity.JournalNotifOpen;
import com.hospital.cloudfoyo.fhno.activity.NotificationQuestion;
import com.hospital.cloudfoyo.fhno.db.SubCatDB;
import com.hospital.cloudfoyo.fhno.db.notificationdb;
import com.hospital.cloudfoyo.fhno.fragments.CommentViewOpen;
import com.hospital.cloudfoyo.fhno.fragments.OpenQuestion;
import com.hospital.cloudfoyo.fhno.fragments.OpenQuestionDoctor;
import com.hospital.cloudfoyo.fhno.fragments.journalfragment;
import com.hospital.cloudfoyo.fhno.gcm.GcmBroadcastReceiver;
import com.hospital.cloudfoyo.fhno.gcm.GcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static com.hospital.cloudfoyo.fhno.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A push reaches GcmIntentService through the receiver, is notified, and its notification opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Delivers a push (extras as name, value pairs) and returns the notifications it posted. */
    private static List<Notification> push(String... extras) throws Exception {
        Context c = context();
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Earlier posts are cleared so the returned list holds only this push's notifications;
        // opens expects exactly one.
        nm.cancelAll();
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras are read as name, value pairs, so an even count is required or the last name has
        // no value.
        for (int i = 0; i < extras.length; i += 2) gcm.putExtra(extras[i], extras[i + 1]);
        new GcmBroadcastReceiver().onReceive(c, gcm);
        // Robolectric records started services instead of running them, so the intent the receiver
        // sent is taken from the application's shadow.
        Intent started = shadowOf((Application) c).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().get();
        // onHandleIntent is protected in IntentService, so it is reached by reflection and runs on
        // this thread rather than on a worker thread.
        Method handle = GcmIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, started);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Passes when no wake lock exists or the latest one has been released.
        assertFalse("the service releases the receiver's wake lock", lock != null && lock.isHeld());
        return shadowOf(nm).getAllNotifications();
    }

    /** The screen the only notification posted opens. */
    private static Intent opens(List<Notification> posted) {
        assertEquals(1, posted.size());
        // getSavedIntent returns the intent wrapped in the PendingIntent without firing it.
        return shadowOf(posted.get(0).contentIntent).getSavedIntent();
    }

    private static String text(List<Notification> posted) {
        // String.valueOf turns missing text into the string "null", so a failed assertion shows a
        // value instead of throwing NullPointerException.
        return String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void doctorReplyOpensTheQuestionWithItsReplies() throws Exception {
        signIn(USER_KEY, "user", "");
        List<Notification> posted = push("push_type", "doctor_reply", "message", "Dr Ramesh replied", "id", "1");
        assertEquals("Dr Ramesh replied", text(posted));
        Intent i = opens(posted);
        assertEquals(NotificationQuestion.class.getName(), i.getComponent().getClassName());
        NotificationQuestion screen = start(NotificationQuestion.class, i);
        // For a signed-in user, the question screen hosts OpenQuestion.
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.not) instanceof OpenQuestion);
        ListView replies = (ListView) screen.findViewById(R.id.listView4);
        // Question 1 must load at least two replies from the stub server.
        waitFor(() -> replies.getAdapter() != null && replies.getAdapter().getCount() >= 2);
    }

    @Test
    public void eachPushTypeOpensItsScreen() throws Exception {
        Context c = signIn(DOCTOR_KEY, "doctor", "11");
        Intent i = opens(push("push_type", "new_question", "message", "New question", "id", "3"));
        NotificationQuestion question = start(NotificationQuestion.class, i);
        // For a doctor, the same screen hosts OpenQuestionDoctor instead.
        assertTrue(question.getSupportFragmentManager().findFragmentById(R.id.not) instanceof OpenQuestionDoctor);

        // A learning push carries the program id and passes its message as the name LearningOpen
        // shows.
        i = opens(push("push_type", "learning", "message", "New lesson", "id", "1"));
        assertEquals(LearningOpen.class.getName(), i.getComponent().getClassName());
        assertEquals("1", i.getStringExtra("id"));
        assertEquals("New lesson", i.getStringExtra("name"));

        // This push has no id, and its intent must make MainActivity show journalfragment.
        i = opens(push("push_type", "new_journal_notification", "message", "A new journal"));
        MainActivity main = start(MainActivity.class, i);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_sub) instanceof journalfragment);

        // The journal extra is a JSON string with id and title; the comment list in the fragment
        // tagged comment must reach three rows.
        i = opens(push("push_type", "journal_comment", "message", "New comment",
                "journal", "{\"id\":\"1\",\"title\":\"Cardiology Update - Vol 1 No 1\"}"));
        assertEquals(JournalNotifOpen.class.getName(), i.getComponent().getClassName());
        FragmentActivity journal = start(JournalNotifOpen.class, i);
        CommentViewOpen comments = (CommentViewOpen) journal.getSupportFragmentManager().findFragmentByTag("comment");
        ListView list = (ListView) comments.getView().findViewById(R.id.comment_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        // Approval is cleared first, so the check after the push shows that handling the push set
        // it.
        Token.storeApprove(c, false);
        i = opens(push("push_type", "doctor_approval", "message", "Approved"));
        assertTrue(Token.getApprove(c));
        assertEquals(LoginCheck.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void articleOfTurnedOffSubcategoryIsStoredNotNotified() throws Exception {
        Context c = signIn(USER_KEY, "user", "");
        SQLiteDatabase subs = new SubCatDB(c).getWritableDatabase();
        // Subcategory 12 is stored with visible 0 and subcategory 22 with visible 1; each push's
        // category_id picks one of them.
        subs.execSQL("INSERT INTO category (n_id, title, def, visible, parent) VALUES (12, 'Health Camps', 0, 0, 1)");
        subs.execSQL("INSERT INTO category (n_id, title, def, visible, parent) VALUES (22, 'Fitness', 0, 1, 2)");
        subs.close();
        String link = "http://www.hospital.example/services/article/";
        // category_id 0 is a home article, which is notified and opens MainActivity.
        Intent i = opens(push("push_type", "article", "message", "Home article", "id", "30", "category_id", "0", "url", link + 1));
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1, push("push_type", "article", "message", "Fitness tip", "id", "31", "category_id", "22", "url", link + 2).size());
        // The article in the hidden subcategory produces no notification.
        assertEquals(0, push("push_type", "article", "message", "Camp news", "id", "32", "category_id", "12", "url", link + 3).size());
        SQLiteDatabase db = new notificationdb(c).getReadableDatabase();
        android.database.Cursor rows = db.rawQuery("SELECT n_id, title, link FROM feeds ORDER BY n_id", null);
        // Only two of the three article pushes leave a row, and the last by n_id is the hidden
        // subcategory's.
        assertEquals(2, rows.getCount());
        rows.moveToLast();
        assertEquals("Camp news", rows.getString(1));
        // The stored link is the pushed url with ?key= and the user's key appended.
        assertEquals(link + "3?key=" + USER_KEY, rows.getString(2));
        // Fetching the stored link through the stub server shows the appended key still gets the
        // article page.
        try (InputStream page = new URL(rows.getString(2)).openStream()) { // the stored link still serves its page
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>Free eye camp on Sunday</h2>"));
        }
        rows.close();
        db.close();
    }
}
