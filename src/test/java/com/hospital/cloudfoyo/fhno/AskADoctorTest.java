/*
 * Robolectric tests of the helpline: a signed-in member's question list opened from the drawer, a
 * question's detail list with its replies and PDF link, and posting a new question through
 * AskActivity once voice consent is recorded. The static helpers drive the screens as a user
 * would. helpline and open walk from the drawer to the detail list, consent and post bracket the
 * form, and pickPdf and pickImage feed attachments back as activity results. ext writes files into
 * external storage where the app looks for a recording or camera output, and get reads the stub
 * server's JSON directly to check what was stored. Media's static picked path is shared state that
 * a test sets before it delivers a gallery result.
 */
package com.hospital.cloudfoyo.fhno;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.activity.AskActivity;
import com.hospital.cloudfoyo.fhno.item.MenuItem;
import com.hospital.cloudfoyo.fhno.item.SpinnerItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import static com.hospital.cloudfoyo.fhno.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A member's Ask a Doctor list, a question with its replies, and asking through AskActivity. */
@RunWith(RobolectricTestRunner.class)
public class AskADoctorTest {

    /**
     * Runs after every test, including one that failed midway, so a server-down flag set inside a
     * test never carries into the next test.
     */
    @After
    public void serverUp() {
        System.clearProperty("hospital.stubserver.down");
    }

    /** Starts MainActivity signed in and taps the drawer's Helpline; returns the list the fragment shows once loaded. */
    static ListView helpline(ActivityController<MainActivity> c) {
        // The entry is found by its shown name rather than by position, and the loop checks every
        // position without stopping at the first match.
        ListView drawer = (ListView) c.get().findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((MenuItem) drawer.getItemAtPosition(i)).getName().equals("Helpline")) drawer.performItemClick(null, i, i);
        }
        // The list belongs to the fragment that the click brings in, so it is looked up only after
        // waitFor sees it. It is then returned only once it has at least one row, so callers can
        // index row 0 straight away.
        waitFor(() -> c.get().findViewById(R.id.listView2) != null);
        ListView list = (ListView) c.get().findViewById(R.id.listView2);
        waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
        return list;
    }

    /**
     * Asks the adapter for a new row with no recycled view, so assertions read what the adapter
     * binds for position i, whatever is laid out on screen.
     */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Fails with a cast or null error if id is not a TextView inside v, which makes a wrong layout
     * fail the test loudly.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the row whose question is q and returns the detail fragment's list of question and replies. */
    static ListView open(MainActivity a, ListView list, String q) {
        // Scans from row 0 until the question text equals q, with no check against getCount, so q
        // must be in the list.
        int i = 0;
        while (!text(row(list, i), R.id.question).equals(q)) i++;
        // The built row is passed as the clicked view, so the item-click listener receives a real
        // row.
        list.performItemClick(row(list, i), i, i);
        // The detail fragment, its view and its list's adapter become available in that order.
        // Each one is waited on before the next is read.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("ss") != null);
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("ss");
        waitFor(() -> f.getView() != null);
        ListView answers = (ListView) f.getView().findViewById(R.id.listView4);
        waitFor(() -> answers.getAdapter() != null);
        return answers;
    }

    /**
     * Writes the content as UTF-8, creates any missing parent directories, and overwrites an
     * existing file of the same name.
     */
    static File ext(String name, String content) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes("UTF-8"));
        }
        return f;
    }

    static JSONObject get(String path) throws Exception {
        try (InputStream in = new URL("http://www.hospital.example/services/" + path).openStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token. An empty body would make next() throw.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    static void waitSelected(Spinner s, int position, int minCount) {
        // The spinners fill asynchronously, so position must already exist before it is selected.
        // The 200 ms idle then lets the selection listener run, and that listener is what reloads
        // the dependent spinner.
        waitFor(() -> s.getCount() >= minCount);
        s.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Taps send (button3), waits for the confirmation and closes it, which finishes the screen. */
    static void post(Activity a) {
        a.findViewById(R.id.button3).performClick();
        // The confirmation is recognised by containing button6, so an earlier dialog such as the
        // consent one is not taken for it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.button6) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.button6).performClick();
        // Returns only once the activity is finishing, so callers can go straight back to the list
        // screen.
        waitFor(a::isFinishing);
    }

    @Test
    public void memberListOpensQuestionWithReplies() {
        signIn(USER_KEY, "user", "");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = helpline(c);
        assertTrue(list.getCount() >= 2);

        ListView answers = open(c.get(), list, "Chest pain or discomfort");
        // Three rows: the question at 0 and two replies, of which the one at 2 carries the PDF.
        assertEquals(3, answers.getCount());
        View q = row(answers, 0), pdf = row(answers, 2);
        assertEquals("Question", text(q, R.id.textView14));
        assertTrue(text(q, R.id.textView17).startsWith("Chest pain or discomfort\nI get a mild chest tightness"));
        assertEquals(View.VISIBLE, q.findViewById(R.id.imageView10).getVisibility());
        assertEquals("Answer", text(pdf, R.id.textView14));
        assertEquals("Click to download pdf", text(pdf, R.id.textView19));
        View page = c.get().getSupportFragmentManager().findFragmentByTag("ss").getView();
        assertEquals(View.GONE, page.findViewById(R.id.lo).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.textView26).getVisibility());

        // Tapping the PDF label starts a VIEW intent on the file's server URL, which the test
        // reads back from the started intents.
        pdf.findViewById(R.id.textView19).performClick();
        Intent view = nextStarted(c.get());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.hospital.example/services/files/tmt_instructions.pdf", view.getDataString());
    }

    /** Consent first, then department -> doctors and questions, details and a PDF; the question then heads the list. */
    @Test
    public void askPostsQuestionBehindRecordedConsent() throws Exception {
        signIn(USER_KEY, "user", "");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        helpline(c);
        c.get().findViewById(R.id.button2).performClick();
        // Robolectric records the started Intent without launching it, so it is replayed into a
        // new controller to get the AskActivity.
        AskActivity ask = Robolectric.buildActivity(AskActivity.class, nextStarted(c.get())).setup().get();
        // The consent dialog covers the form, so it has to be passed before any field is filled.
        consent(ask);

        Spinner dep = (Spinner) ask.findViewById(R.id.spinner), doc = (Spinner) ask.findViewById(R.id.spinner2), qs = (Spinner) ask.findViewById(R.id.spinner3);
        ((EditText) ask.findViewById(R.id.editText2)).setText("Anjali Krishnan");
        ((EditText) ask.findViewById(R.id.editText3)).setText("FH-1001");
        ((EditText) ask.findViewById(R.id.editText4)).setText("Fever since last night, report attached");
        // A question chosen under another department is not sent with this one.
        waitSelected(dep, 3, 5); // Orthopaedics
        waitSelected(doc, 1, 2);
        waitSelected(qs, 1, 2);
        // Changing department after a question was chosen must leave doctor and question
        // unselected, and the toast after send confirms that.
        waitSelected(dep, 2, 5); // Paediatrics
        // The reset means the assertion reads the toast raised by this click, not the one left
        // over from consent.
        ShadowToast.reset();
        ask.findViewById(R.id.button3).performClick();
        assertEquals("Please select the option", ShadowToast.getTextOfLatestToast());
        // The doctor spinner reloads for the new department asynchronously, so its second entry is
        // checked by name before it is selected.
        waitFor(() -> doc.getCount() >= 2 && ((SpinnerItem) doc.getItemAtPosition(1)).getName().equals("Dr. Suresh Kumar"));
        waitSelected(doc, 1, 2);
        waitSelected(qs, 1, 2);
        waitFor(() -> ((SpinnerItem) qs.getSelectedItem()).getName().equals("Fever in a child"));

        pickPdf(ask, "report.pdf");

        post(ask);

        // Pausing and resuming MainActivity makes the helpline list load again. The new question
        // should then be at row 0.
        c.pause().resume();
        ListView list = (ListView) c.get().findViewById(R.id.listView2);
        waitFor(() -> list.getCount() > 0 && text(row(list, 0), R.id.descr).equals("Fever since last night, report attached"));
        assertEquals("Fever in a child", text(row(list, 0), R.id.question));
        assertEquals("Dr. Suresh Kumar", text(row(list, 0), R.id.doctor));
    }

    /** The consent dialog covers the form: I Agree is refused until a recording has been made. */
    static Dialog consentDialog() {
        Dialog d = null;
        // Looks through every shown dialog, not only the latest, and keeps the last one holding a
        // reco view, since other dialogs may have opened since.
        for (Dialog shown : ShadowDialog.getShownDialogs()) if (shown.findViewById(R.id.reco) != null) d = shown;
        assertNotNull("consent dialog shown", d);
        return d;
    }

    static void consent(AskActivity ask) throws Exception {
        Dialog d = consentDialog();
        // The first tap on I Agree (button8) comes before any recording, so it must be refused
        // with a toast and leave the dialog showing.
        d.findViewById(R.id.button8).performClick();
        assertEquals("Please record voice", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        // reco is tapped twice, to start and then stop. The consent file is written between the
        // taps so it exists when recording stops.
        d.findViewById(R.id.reco).performClick();
        ext("audiorecordconcent.mp3", "consent clip");
        d.findViewById(R.id.reco).performClick();
        d.findViewById(R.id.button8).performClick();
        assertFalse(d.isShowing());
    }

    /** Each missing field is refused with its message; camera, gallery and voice each replace the attachment; the voice clip is posted. */
    @Test
    public void askRefusesMissingFieldsAndTakesEachAttachmentKind() throws Exception {
        // A second user key keeps this post apart from the USER_KEY list, and message 0 of this
        // user's list is read back at the end.
        signIn("demo-user2-key", "user", "");
        Robolectric.setupContentProvider(Media.class, "media");
        AskActivity ask = start(AskActivity.class, null);
        consent(ask);
        EditText name = (EditText) ask.findViewById(R.id.editText2), regno = (EditText) ask.findViewById(R.id.editText3), descr = (EditText) ask.findViewById(R.id.editText4);
        View send = ask.findViewById(R.id.button3);
        // Each send reports only the first missing field, in the order registration number, name,
        // description. With all three filled, the missing spinner choice is reported by a toast
        // instead.
        send.performClick();
        assertEquals("Required field", regno.getError());
        regno.setText("FH-1002");
        send.performClick();
        assertEquals("Required field", name.getError());
        name.setText("Rahul Das");
        send.performClick();
        assertEquals("Required field", descr.getError());
        descr.setText("Knee hurts when climbing");
        ShadowToast.reset();
        send.performClick();
        assertEquals("Please select the option", ShadowToast.getTextOfLatestToast());

        TextView filename = (TextView) ask.findViewById(R.id.textView4);
        ext("CameraExample.jpg", "photo");
        pickImage(ask, 0);
        // The camera request is answered RESULT_OK with no data Intent, so the app must read the
        // file written just before it.
        shadowOf(ask).receiveResult(shadowOf(ask).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        String camera = filename.getText().toString();
        assertTrue(camera, camera.endsWith(".jpg"));
        assertEquals(View.VISIBLE, ask.findViewById(R.id.imageView7).getVisibility());

        File picked = ext("gallery.jpg", "picture");
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The gallery URI itself is never read. The provider answers its query with this path.
        Media.picked = picked.getPath();
        Thread.sleep(2); // the re-encoded copies are named by the millisecond
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        pickImage(ask, 1);
        shadowOf(ask).receiveResult(shadowOf(ask).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(filename.getText().toString().endsWith(".jpg"));
        // A name different from the camera's shows that the gallery pick replaced the first
        // attachment.
        assertNotEquals(camera, filename.getText().toString());

        // imageButton3 reveals the recording row, and button4 toggles recording on and off. The
        // clip file is written between the two taps.
        ask.findViewById(R.id.imageButton3).performClick();
        assertEquals(View.VISIBLE, ask.findViewById(R.id.reclin).getVisibility());
        ask.findViewById(R.id.button4).performClick();
        ext("audiorecordtest.mp3", "voice clip");
        ask.findViewById(R.id.button4).performClick();
        assertEquals("Audio_file", filename.getText().toString());
        assertEquals(View.GONE, ask.findViewById(R.id.imageView7).getVisibility());

        Spinner dep = (Spinner) ask.findViewById(R.id.spinner), doc = (Spinner) ask.findViewById(R.id.spinner2), qs = (Spinner) ask.findViewById(R.id.spinner3);
        waitSelected(dep, 3, 5); // Orthopaedics
        waitSelected(doc, 1, 2);
        // Question position 2 needs at least three entries to exist.
        waitSelected(qs, 2, 3);
        // A post the server does not answer closes the progress dialog and says so.
        System.setProperty("hospital.stubserver.down", "true");
        send.performClick();
        waitFor(() -> ShadowToast.showedToast("Error in Posting"));
        // The failed post must not leave its progress dialog up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The flag is cleared before post so the second send reaches the server.
        System.clearProperty("hospital.stubserver.down");
        post(ask);

        // The list is read first to learn the new message's id, then that message is fetched alone
        // to check the question and the stored type.
        String id = get("ask_messages.php?key=demo-user2-key").getJSONArray("messages").getJSONObject(0).getString("message_id");
        JSONObject m = get("ask_messages.php?key=demo-user2-key&message_id=" + id).getJSONObject("message");
        assertEquals("Joint pain or swelling", m.getString("question"));
        assertEquals("audio", m.getString("type"));
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void recorderThatCannotPrepareRecordsNothing() {
        // Recording is tried first on the consent dialog and then on the form, and both must keep
        // the tag Record and report the failure.
        signIn("demo-user2-key", "user", "");
        AskActivity ask = start(AskActivity.class, null);
        Dialog d = consentDialog();
        d.findViewById(R.id.reco).performClick();
        assertEquals("Record", d.findViewById(R.id.reco).getTag());
        assertEquals("Recording failed", ShadowToast.getTextOfLatestToast());
        ask.findViewById(R.id.button4).performClick();
        assertEquals("Record", ask.findViewById(R.id.button4).getTag());
    }

    /** The device's media store as far as the pickers use it: file:// camera outputs pass through, a picked image has a path. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance, so the test can only reach it
         * through the class. It stays null until a test sets it.
         */
        static String picked;

        public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
        /**
         * Every query returns one row whose DATA column holds picked, whatever the URI, projection
         * or selection.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {picked});
            return c;
        }
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        /**
         * Writes are not used by the pickers and change nothing.
         */
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Taps the PDF button (imageButton2); the document picker hands back the named PDF as a content URI. */
    static void pickPdf(Activity a, String name) {
        a.findViewById(R.id.imageButton2).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The picker must be asked for the application/pdf type.
        assertEquals("application/pdf", pick.getType());
        Uri pdf = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F" + name);
        // Registers the bytes that the content resolver returns for this URI, so the app can read
        // the document. The bytes are a PDF header followed by the name.
        shadowOf(a.getContentResolver()).registerInputStream(pdf, new ByteArrayInputStream(("%PDF-1.4 " + name).getBytes()));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pdf));
        // The label must show just the name, not the encoded document path of the URI.
        assertEquals(name, text(a.getWindow().getDecorView(), R.id.textView4));
    }

    static void pickImage(Activity a, int which) {
        a.findViewById(R.id.imageButton).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Option 0 is the camera and option 1 the gallery, as the tests use them. The choice is
        // clicked on the AlertDialog's list directly.
        d.getListView().performItemClick(null, which, which);
    }
}
