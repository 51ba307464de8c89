/*
 * Runs the doctor-reply flow on Robolectric against the local HospitalServer. A doctor opens a
 * question from the helpline list and reaches AnswerDoctor through the "ss" fragment. There the
 * doctor attaches a voice clip or a file and posts it, and the member who asked then reads and
 * plays the reply. Each test calls signIn before building any activity, so the stored key, type
 * and doctor id are already in place when the app starts. The server's admin reset URL is
 * requested after every test. Each test expects the seeded counts: one message under the
 * blood-pressure question and three under chest pain.
 */
package com.hospital.cloudfoyo.fhno;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.hospital.cloudfoyo.fhno.activity.AnswerDoctor;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import static com.hospital.cloudfoyo.fhno.AskADoctorTest.*;
import static com.hospital.cloudfoyo.fhno.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A doctor's Reply to Queries and AnswerDoctor; playing an answer's audio and the downloads. */
@RunWith(RobolectricTestRunner.class)
public class ReplyDoctorTest {

    @After
    public void resetServer() throws Exception {
        // Only opens and closes the stream and never reads the body; an IOException here fails the
        // teardown.
        new URL("http://www.hospital.example/services/admin/reset.php").openStream().close();
    }

    /**
     * Signs in before building, so MainActivity is created with the credentials already stored;
     * setup() runs it through create, start and resume.
     */
    private static ActivityController<MainActivity> main(String key, String type, String doctor) {
        signIn(key, type, doctor);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The doctor answers Rahul's question with a voice clip; Rahul then sees the answer and plays it. */
    @Test
    public void doctorAnswersWithVoiceAndMemberPlaysIt() throws Exception {
        ActivityController<MainActivity> doc = main(DOCTOR_KEY, "doctor", "11");
        ListView list = helpline(doc);
        // Finds the row by its question text instead of a fixed index; row r is then the one
        // checked for the asker's name.
        int r = 0;
        while (!text(row(list, r), R.id.question).equals("High blood pressure")) r++;
        assertEquals("Rahul Das", text(row(list, r), R.id.doctor));
        ListView question = open(doc.get(), list, "High blood pressure");
        waitFor(() -> question.getCount() == 1);
        // The question page is the fragment tagged "ss". Its button3 starts AnswerDoctor, and the
        // intent's "id" extra carries the message id the reply goes under, "3" here.
        doc.get().getSupportFragmentManager().findFragmentByTag("ss").getView().findViewById(R.id.button3).performClick();
        Intent next = nextStarted(doc.get());
        assertEquals("3", next.getStringExtra("id"));

        // Built from the captured intent, so AnswerDoctor sees the same "id" extra.
        AnswerDoctor answer = Robolectric.buildActivity(AnswerDoctor.class, next).setup().get();
        EditText descr = (EditText) answer.findViewById(R.id.editText4);
        // A submit with an empty description is refused with a field error instead of being
        // posted.
        answer.findViewById(R.id.button3).performClick();
        assertEquals("Required field", descr.getError());
        descr.setText("Your dose is right; listen to the note.");
        // imageButton3 and then the first button4 tap begin recording. The clip file is obtained
        // between the two button4 taps, and the second tap ends the recording, after which
        // textView4 reads "Audio_file".
        answer.findViewById(R.id.imageButton3).performClick();
        answer.findViewById(R.id.button4).performClick();
        File clip = ext("audiorecordtest.mp3", "voice answer");
        answer.findViewById(R.id.button4).performClick();
        assertEquals("Audio_file", text(answer.getWindow().getDecorView(), R.id.textView4));
        post(answer);

        // A second MainActivity signed in as the member who asked; signIn overwrites the doctor's
        // stored key.
        ActivityController<MainActivity> member = main("demo-user2-key", "user", "");
        ListView replies = open(member.get(), helpline(member), "High blood pressure");
        // Two rows: the original question and, at index 1, the reply just posted.
        waitFor(() -> replies.getCount() == 2);
        View reply = row(replies, 1);
        assertEquals("by Dr. Ramesh Menon", text(reply, R.id.textView16));
        assertEquals("Your dose is right; listen to the note.", text(reply, R.id.textView17));

        // Every data source gets a duration of 1500 ms and no preparation delay, so the shadow
        // player has media info for whatever source the app sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        ImageButton play = (ImageButton) reply.findViewById(R.id.imageButton5);
        assertEquals(View.VISIBLE, play.getVisibility());
        // A second tap while the clip downloads starts it afresh: the first download's player is let go.
        java.util.List<ShadowMediaPlayer> players = strictPlayers();
        play.performClick();
        play.performClick();
        // The tag becomes "stop" once playback runs, and by then the first player must be in END,
        // that is, released.
        waitFor(() -> "stop".equals(play.getTag()));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // The cached "mediafile" must hold exactly the clip's bytes, so the member plays the clip
        // that was posted.
        assertArrayEquals(Files.readAllBytes(clip.toPath()),
                Files.readAllBytes(new File(member.get().getCacheDir(), "mediafile").toPath()));
    }

    /** A PDF comes from the picker as a content URI; a gallery pick and a recording that fail leave it attached. */
    @Test
    @Config(shadows = FailingRecorder.class)
    public void doctorAnswersWithAPickedPdf() throws Exception {
        // Signs in directly and starts only AnswerDoctor with "id" 3, skipping the list navigation
        // of the first test.
        signIn(DOCTOR_KEY, "doctor", "11");
        AnswerDoctor answer = start(AnswerDoctor.class, new Intent(context(), AnswerDoctor.class).putExtra("id", "3"));
        ((EditText) answer.findViewById(R.id.editText4)).setText("The diet plan is attached.");
        pickPdf(answer, "diet.pdf");

        // The gallery result is a content URI under external images, and the app answers it with
        // an "Error" toast; the PDF picked before is still what gets posted.
        pickImage(answer, 1);
        shadowOf(answer).receiveResult(shadowOf(answer).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/99")));
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        // FailingRecorder makes prepare throw IOException, so the record tap leaves button4 tagged
        // "Record" and shows "Recording failed".
        answer.findViewById(R.id.imageButton3).performClick();
        answer.findViewById(R.id.button4).performClick();
        assertEquals("Record", answer.findViewById(R.id.button4).getTag());
        assertEquals("Recording failed", ShadowToast.getTextOfLatestToast());

        post(answer);
        // Reads the thread back for the member's key; the newest reply is the array's last element
        // and must be of type "file".
        JSONArray replies = get("ask_messages.php?key=demo-user2-key&message_id=3").getJSONArray("reply");
        assertEquals("file", replies.getJSONObject(replies.length() - 1).getString("type"));
    }

    /** The doctor queues the attachments and the print page of a question with DownloadManager. */
    @Test
    public void doctorQueuesAttachmentsAndPrintPage() {
        ActivityController<MainActivity> doc = main(DOCTOR_KEY, "doctor", "11");
        ListView question = open(doc.get(), helpline(doc), "Chest pain or discomfort");
        waitFor(() -> question.getCount() == 3);
        View page = doc.get().getSupportFragmentManager().findFragmentByTag("ss").getView();
        // button11 queues the attachments and button12 the print page; the shadow only records the
        // two requests.
        page.findViewById(R.id.button11).performClick();
        page.findViewById(R.id.button12).performClick();

        ShadowDownloadManager dm = shadowOf((DownloadManager) doc.get().getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(2, dm.getRequestCount());
        java.util.List<DownloadManager.Request> queued = new java.util.ArrayList<>();
        // The test does not fix the request ids, so it scans ids 0 to 9 and keeps the found
        // requests in id order. The first is the attachments request and the second the print
        // page.
        for (long id = 0; id < 10; id++) if (dm.getRequest(id) != null) queued.add(dm.getRequest(id));
        ShadowDownloadManager.ShadowRequest all = shadowOf(queued.get(0)), print = shadowOf(queued.get(1));
        assertEquals("http://www.hospital.example/services/download.php?message_id=1", all.getUri().toString());
        assertEquals("Attachments", all.getTitle());
        // Only the file name is checked, and it carries the message id, 1 here.
        assertTrue(all.getDestination().toString().endsWith("/attachment1.zip"));
        assertEquals("http://www.hospital.example/services/print.php?message_id=1", print.getUri().toString());
        assertTrue(print.getDestination().toString().endsWith("/Toprint1.html"));
    }
}
