/*
 * Robolectric tests of the journals. MainActivity started with the journal extra shows a paged
 * grid. Article journals open in JournalOpenArticle as flip pages with a comment form after back,
 * PDF journals hand off to a viewer, and JournalNotifOpen shows one journal's comment list. Posted
 * comments are checked against the stub server: published approves pending comments through an
 * admin request and then reads the list, and publishedWithSection picks out the comment whose
 * section is the nanoTime-based label the test wrote. reader and journals each sign in before
 * starting their screen, so a test can call them again for a fresh screen.
 */
package com.hospital.cloudfoyo.fhno;

import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.activity.JournalNotifOpen;
import com.hospital.cloudfoyo.fhno.activity.JournalOpenArticle;
import com.hospital.cloudfoyo.fhno.activity.JournalOpenPdf1;
import com.hospital.cloudfoyo.fhno.fragments.AddCommentsArticle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import se.emilsjolander.flipview.FlipView;

import static com.hospital.cloudfoyo.fhno.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The journal grid, an article journal's pages and comment form, the comment lists. */
@RunWith(RobolectricTestRunner.class)
public class JournalsTest {
    static final String SERVER = "http://www.hospital.example/services/";

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Publishes a journal's pending comments (as the hospital's staff would) and returns the server's list. */
    static JSONArray published(String journal) throws Exception {
        // Opening and closing the stream is enough to send the approval request, and its body is
        // ignored. Approval runs before the read so that the list includes comments that were
        // pending.
        new URL(SERVER + "admin/approve_comments.php?journal_id=" + journal).openStream().close();
        try (InputStream in = new URL(SERVER + "journal_comments.php?key=" + USER_KEY + "&journal_id=" + journal).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("comments");
        }
    }

    /**
     * Returns the first comment with this section, or null. Callers dereference the result at
     * once, so a missing comment fails with a NullPointerException.
     */
    static JSONObject publishedWithSection(String journal, String section) throws Exception {
        JSONArray cs = published(journal);
        for (int i = 0; i < cs.length(); i++) {
            if (cs.getJSONObject(i).getString("section").equals(section)) return cs.getJSONObject(i);
        }
        return null;
    }

    static View dialogView(FragmentActivity a, String tag) {
        // Fragments are looked up by tag: ss for the comment form and comment for the comment
        // list.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    static ListView loadedComments(FragmentActivity a) {
        ListView list = dialogView(a, "comment").findViewById(R.id.comment_list);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    static GridView loadedGrid(MainActivity main, int count) {
        GridView grid = (GridView) main.findViewById(R.id.gridView);
        // The count must match exactly, so a page that arrives with a different size keeps the
        // wait going.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        return grid;
    }

    static MainActivity journals() {
        signIn(USER_KEY, "user", "");
        // The journal extra set to true opens MainActivity on the journal grid instead of the
        // feed.
        return start(MainActivity.class, new Intent(context(), MainActivity.class).putExtra("journal", true));
    }

    @Test
    public void gridShowsJournalsAndOpensArticlesPdfsAndComments() {
        MainActivity main = journals();
        GridView grid = loadedGrid(main, 10);
        // Position 0 is an article journal and position 1 a PDF journal, and each opens a
        // different activity.
        View article = grid.getAdapter().getView(0, null, grid), pdf = grid.getAdapter().getView(1, null, grid);
        assertEquals("Cardiology Update - Vol 1 No 1", text(article, R.id.textView33));
        assertEquals(1, ((TextView) article.findViewById(R.id.textView33)).getMaxLines());

        article.findViewById(R.id.imageView19).performClick();
        Intent open = nextStarted(main);
        assertEquals(JournalOpenArticle.class.getName(), open.getComponent().getClassName());
        // The article reader receives the journal's id as the string extra id.
        assertEquals("1", open.getStringExtra("id"));

        pdf.findViewById(R.id.imageView19).performClick();
        open = nextStarted(main);
        assertEquals(JournalOpenPdf1.class.getName(), open.getComponent().getClassName());
        JournalOpenPdf1 reader = start(JournalOpenPdf1.class, open);
        // JournalOpenPdf1 starts a viewer for the PDF with its MIME type and then finishes itself.
        Intent viewer = nextStarted(reader);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(SERVER + "files/journal2.pdf", viewer.getDataString());
        assertEquals("application/pdf", viewer.getType());
        assertTrue(reader.isFinishing());

        article.findViewById(R.id.imageButton4).performClick();
        ListView comments = loadedComments(main);
        assertTrue(comments.getAdapter().getCount() >= 3);
        // The count shown on the grid cell must equal the number of rows in the comment list.
        assertEquals(text(article, R.id.textView53), String.valueOf(comments.getAdapter().getCount()));
    }

    @Test
    public void gridLoadsTheNextPageAtItsEnd() {
        MainActivity main = journals();
        GridView grid = loadedGrid(main, 10);
        // Selecting the last of ten cells loads four more. Selecting the new last cell finds no
        // further page and says so with a toast.
        grid.setSelection(9);
        waitFor(() -> grid.getAdapter().getCount() == 14);
        grid.setSelection(13);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No more Journals !", ShadowToast.getTextOfLatestToast());
    }

    static JournalOpenArticle reader(String id) {
        signIn(USER_KEY, "user", "");
        // Signs in again on each call and passes the id and title extras that the reader reads.
        return start(JournalOpenArticle.class, new Intent(context(), JournalOpenArticle.class).putExtra("id", id).putExtra("title", "Journal " + id));
    }

    /** Leaves the reader with back: the comment form shows. */
    static AddCommentsArticle commentForm(JournalOpenArticle reader) {
        // Back from the reader shows the comment form, tagged ss, instead of closing the screen.
        reader.onBackPressed();
        dialogView(reader, "ss");
        return (AddCommentsArticle) reader.getSupportFragmentManager().findFragmentByTag("ss");
    }

    /** Taps Add and, on the "Pending Approval" notice, OK; the reader then closes. */
    static void addAndAcknowledge(JournalOpenArticle reader, View form) {
        form.findViewById(R.id.button15).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        // alertTitle is the AlertDialog's title view, which holds the "Pending Approval" notice.
        assertEquals("Pending Approval", text(notice.getWindow().getDecorView(), R.id.alertTitle));
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(reader::isFinishing);
    }

    @Test
    public void articlePagesFlipAndLeavingPostsATextComment() throws Exception {
        JournalOpenArticle reader = reader("3");
        FlipView flip = (FlipView) reader.findViewById(R.id.flip_view);
        // Three pages are expected, and the first is labelled "Page No : 1".
        waitFor(() -> flip.getPageCount() == 3);
        assertEquals("Page No : 1", text(flip, R.id.flip_page));
        long t = SystemClock.uptimeMillis();
        // An upward drag from y 400 to y 150 within 20 ms flips forward one page, to index 1,
        // labelled "Page No : 2".
        flip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        flip.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        flip.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 150, 0));
        assertEquals(1, flip.getCurrentPage());
        assertEquals("Page No : 2", text(flip, R.id.flip_page));

        View form = commentForm(reader).getView();
        // A label unique to this run lets the comment be found among those posted before on the
        // server.
        String section = "text-" + System.nanoTime();
        ((EditText) form.findViewById(R.id.editText9)).setText("Clear and useful");
        ((EditText) form.findViewById(R.id.editText11)).setText(section);
        addAndAcknowledge(reader, form);
        JSONObject posted = publishedWithSection("3", section);
        assertEquals("Clear and useful", posted.getString("comment"));
        assertEquals("text", posted.getString("type"));
    }

    @Test
    public void emptyCommentIsRefusedCancelLeavesPhotoAndVoiceArePosted() throws Exception {
        JournalOpenArticle reader = reader("5");
        AddCommentsArticle photo = commentForm(reader);
        View form = photo.getView();
        // With no text, photo or voice, Add is refused and the reader stays open. button14 then
        // closes it without posting.
        form.findViewById(R.id.button15).performClick();
        assertEquals("Type comment or Attach photo or Record Voice to Comment", ShadowToast.getTextOfLatestToast());
        assertFalse(reader.isFinishing());
        form.findViewById(R.id.button14).performClick();
        assertTrue(reader.isFinishing());

        // The first reader has finished, so a new one is started for the photo comment.
        reader = reader("5");
        photo = commentForm(reader);
        form = photo.getView();

        // The camera app writes its picture where the form asked, then reports RESULT_OK.
        File camera = new File(Environment.getExternalStorageDirectory(), "CameraExample.jpg");
        camera.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(camera)) {
            // A real 32 by 24 JPEG is written, so the form can read the camera file as an image.
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera result is delivered straight to the fragment, bypassing the activity.
        photo.onActivityResult(5894, Activity.RESULT_OK, null);
        assertTrue(text(form, R.id.textView40).endsWith(".jpg"));
        String section = "photo-" + System.nanoTime();
        ((EditText) form.findViewById(R.id.editText11)).setText(section);
        addAndAcknowledge(reader, form);
        assertEquals("image", publishedWithSection("5", section).getString("type"));

        reader = reader("5");
        form = commentForm(reader).getView();
        // imageButton9 reveals the recording row, and imageButton10 starts and then stops
        // recording. The 2048-byte file is written between the two taps.
        form.findViewById(R.id.imageButton9).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.reclin).getVisibility());
        form.findViewById(R.id.imageButton10).performClick();
        // What the recorder would have written.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "tempaudiorecordtest.mp3"))) {
            out.write(new byte[2048]);
        }
        form.findViewById(R.id.imageButton10).performClick();
        assertEquals("Audio_file", text(form, R.id.textView40));
        section = "voice-" + System.nanoTime();
        ((EditText) form.findViewById(R.id.editText11)).setText(section);
        addAndAcknowledge(reader, form);
        assertEquals("audio", publishedWithSection("5", section).getString("type"));
    }

    @Test
    public void commentPushListsTextImageAndPlayableAudioAndClosesWithTheList() throws Exception {
        // Every media source reports a 1000 ms duration with no preparation delay, so any clip can
        // be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        signIn(USER_KEY, "user", "");
        JSONObject journal = new JSONObject().put("id", "1").put("type", "article").put("title", "Cardiology Update - Vol 1 No 1");
        // The journal arrives as a JSON string extra, the same way JournalNotifOpen receives it.
        JournalNotifOpen open = start(JournalNotifOpen.class, new Intent(context(), JournalNotifOpen.class).putExtra("journal", journal.toString()));
        ListView list = loadedComments(open);
        assertEquals("Cardiology Update - Vol 1 No 1", text(dialogView(open, "comment"), R.id.comment_title));
        View say = list.getAdapter().getView(0, null, list), image = list.getAdapter().getView(1, null, list),
                voice = list.getAdapter().getView(2, null, list);
        assertEquals("Very useful editorial, thank you.", text(say, R.id.textView42));
        assertEquals("Anjali Krishnan", text(say, R.id.textView41));
        // Rows 0, 1 and 2 hold a text, an image and a voice comment. Only the image row shows
        // imageView22.
        assertEquals(View.GONE, say.findViewById(R.id.imageView22).getVisibility());
        assertEquals(View.VISIBLE, image.findViewById(R.id.imageView22).getVisibility());
        View play = voice.findViewById(R.id.imageButton11);
        assertEquals(View.VISIBLE, play.getVisibility());
        // A second tap while the clip downloads starts it afresh: the first download's player is let go.
        java.util.List<ShadowMediaPlayer> players = strictPlayers();
        play.performClick();
        play.performClick();
        waitFor(() -> "stop".equals(play.getTag()));
        Thread.sleep(300); // both downloads have reported
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("stop", play.getTag());
        // The first player must have reached END, meaning it was released once the second tap
        // replaced it.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // Closing the comment list finishes JournalNotifOpen as well.
        dialogView(open, "comment").findViewById(R.id.comment_close).performClick();
        waitFor(open::isFinishing);
    }

    /** A reader left before its pages came loads them on return; the grid's view made again shows its journals. */
    @Test
    public void readerAndGridLoadWhenShownAgain() {
        signIn(USER_KEY, "user", "");
        Intent open = new Intent(context(), JournalOpenArticle.class).putExtra("id", "3").putExtra("title", "Journal 3");
        // The reader started by leftWhileLoading is restarted and resumed, and must then load its
        // three pages.
        JournalOpenArticle reader = leftWhileLoading(JournalOpenArticle.class, open).restart().resume().get();
        FlipView flip = (FlipView) reader.findViewById(R.id.flip_view);
        waitFor(() -> flip.getPageCount() == 3);

        MainActivity main = journals();
        loadedGrid(main, 10);
        // After remakeView, the grid must load its ten journals again.
        remakeView(main);
        loadedGrid(main, 10);
    }

    @Test
    public void commentDialogShowsOnceAfterRotation() throws Exception {
        signIn(USER_KEY, "user", "");
        Intent i = new Intent(context(), JournalNotifOpen.class).putExtra("journal", new JSONObject().put("id", "1").toString());
        ActivityController<JournalNotifOpen> c = Robolectric.buildActivity(JournalNotifOpen.class, i).setup();
        c.recreate();
        // After recreate, exactly one fragment is tagged comment, so the dialog is not added a
        // second time.
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().stream().filter(f -> "comment".equals(f.getTag())).count());
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void recorderThatCannotPrepareRecordsNothing() {
        // With FailingRecorder in place, a record tap on the comment form must keep the tag Record
        // and report the failure.
        View form = commentForm(reader("5")).getView();
        form.findViewById(R.id.imageButton9).performClick();
        form.findViewById(R.id.imageButton10).performClick();
        assertEquals("Record", form.findViewById(R.id.imageButton10).getTag());
        assertEquals("Recording failed", ShadowToast.getTextOfLatestToast());
    }
}
