/*
 * Handles push messages delivered through the GCM broadcast receiver and turns each one into a
 * system notification. onHandleIntent reads the extras, appends the stored key to the url and
 * switches on push_type to one of the send methods. Each send method builds a PendingIntent to a
 * different screen and posts it through NotificationManager. Article pushes that have a category
 * are also stored in the feeds table, and they notify only when the category row is missing or
 * marked visible. Every path ends by completing the wakeful intent, which releases the receiver's
 * wake lock.
 */
package com.hospital.cloudfoyo.fhno.gcm;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.hospital.cloudfoyo.fhno.LoginCheck;
import com.hospital.cloudfoyo.fhno.MainActivity;
import com.hospital.cloudfoyo.fhno.OpenWeb;
import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.Token;
import com.hospital.cloudfoyo.fhno.activity.JournalNotifOpen;
import com.hospital.cloudfoyo.fhno.activity.LearningOpen;
import com.hospital.cloudfoyo.fhno.activity.NotificationQuestion;
import com.hospital.cloudfoyo.fhno.db.SubCatDB;
import com.hospital.cloudfoyo.fhno.db.notificationdb;

import java.util.List;
import java.util.Random;

public class GcmIntentService extends IntentService {
    String TAG = "sss";
    public static final int NOTIFICATION_ID = 1222;
    private NotificationManager mNotificationManager;

    NotificationCompat.Builder builder;
    /**
     * Created for each article push that has a category, and used only to insert into feeds.
     */
    notificationdb mDbHelper;
    public GcmIntentService() {
        super("GcmIntentService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Sorts the intent into send error, deleted or ordinary message. Only ordinary messages
        // are processed; the other two branches do nothing.
        String messageType = gcm.getMessageType(intent);

        Log.d(TAG, "service");

        // Only intents with a non-empty Bundle are examined. An empty one skips straight to
        // releasing the wake lock.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                for (int i = 0; i < 0; i++) {
                    Log.i(TAG, "Working... " + (i + 1)
                            + "/5 @ " + SystemClock.elapsedRealtime());
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());

                // Any failure inside this block lands in the catch below, for example a missing
                // push_type or category_id extra, or a non-numeric id reaching Integer.parseInt.
                // That push then shows no notification, but the wake lock is still released.
                try {
                    String message = intent.getExtras().getString("message");
                    String url = intent.getExtras().getString("url");
                    // The key is URL-encoded before it is appended. For example, url page with key
                    // ab c becomes page?key=ab%20c.
                    url=url+"?key="+ Uri.encode(getRegistrationId(getApplicationContext()));
                    Log.d("sss", "Notification:" + intent.getExtras().toString());
                    final String id = intent.getExtras().getString("id");
                    final String catid = intent.getExtras().getString("category_id");
                    final String type = intent.getExtras().getString("push_type");

                    // Article pushes notify only when id is present. A category_id of 0 means no
                    // category, so those notify at once without touching either database.
                    if (type.equals("article")) {
                        if (id != null) {
                            if (catid.equals("0")) {
                                sendNotificationPost("" + message, "" + url, id);
                            } else {
                                mDbHelper = new notificationdb(getApplicationContext());
                                // The feeds database is opened and closed around this single
                                // insert, separately from the category database read next.
                                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                                ContentValues values = new ContentValues();
                                // The push is stored in feeds with its link, title and id before
                                // the visibility check, so it is kept even when no notification is
                                // shown.
                                values.put("link", url);
                                values.put("title", message);
                                values.put("n_id", id);
                                db.insert("feeds", null, values);
                                db.close();
                                SubCatDB mDbHelper1 = new SubCatDB(getApplicationContext());
                                SQLiteDatabase db1 = mDbHelper1.getReadableDatabase();
                                Log.d("sss", catid);
                                String projection[] = {"title", "n_id", "visible"};
                                // Looks up the category rows whose n_id equals category_id. The
                                // _id ordering only matters when several rows share that n_id.
                                Cursor c = db1.query("category", projection, "n_id=?", new String[]{catid}, null, null, "_id ASC");
                                // A missing cursor or no matching row counts as visible, so the
                                // article still notifies.
                                if (c == null)
                                    sendNotificationPost("" + message, "" + url, id);
                                else {
                                    if (!c.moveToFirst())
                                        sendNotificationPost("" + message, "" + url, id);
                                    else {
                                        // Notify only if the article's category is visible
                                        do {
                                            String categoryId = c.getString(c.getColumnIndex("n_id"));
                                            Integer v = c.getInt(c.getColumnIndex("visible"));
                                            Log.d("sss", "Not id " + categoryId + v);
                                            // Each matching row with visible 1 calls
                                            // sendNotificationPost, and a row with visible 0 posts
                                            // nothing. The notification id is the same each time,
                                            // so repeated calls replace one notification rather
                                            // than stacking.
                                            if (v == 1) {
                                                sendNotificationPost("" + message, "" + url, id);
                                            }

                                        } while (c.moveToNext());
                                    }
                                    // Closed only on the path where a cursor exists.
                                    c.close();
                                    db1.close();
                                    mDbHelper1.close();
                                }
                            }
                        }
                    } else if (type.equals("doctor_reply")) {
                        // doctor_reply and new_question open the same question screen, with type
                        // user or doctor. A push_type matching none of these branches posts
                        // nothing.
                        sendNotificationdoctor(message, id);
                    } else if (type.equals("new_question")) {
                        sendNotificationdoctornew(message, id);
                    } else if(type.equals("learning")){
                        sendNotificationtolearning(id, message);
                    }else if(type.equals("doctor_approval")){
                        // The approval push uses no message text; the notification carries fixed
                        // wording.
                        sendApproval();
                    }
                    else if(type.equals("new_journal_notification")){
                        sendJournal(message);
                    }
                    else if(type.equals("journal_comment")){
                        // The journal extra is passed through unchanged to the journal screen.
                        sendJournalComment(message, intent.getStringExtra("journal"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


        }
        // Release the wake lock provided by the WakefulBroadcastReceiver, whatever the message.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Opens LearningOpen with the push id and message. The notification id is the parsed push id,
     * so a later learning push with id 42 replaces the earlier one with id 42. A non-numeric id
     * throws before anything is posted.
     */
    private void sendNotificationtolearning(String id,String message) {

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent i = new Intent(getBaseContext(),LearningOpen.class);
        i.putExtra("id",id);
        i.putExtra("name",message);
        final Random random = new Random();
        // A random request code keeps each PendingIntent distinct. Otherwise PendingIntents
        // matching on component and request code would be reused, and FLAG_UPDATE_CURRENT would
        // overwrite the extras of an earlier notification still on screen.
        int newNum = random.nextInt();
        PendingIntent contentIntent = PendingIntent.getActivity(this, newNum, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Each notification plays the default notification sound and expands to the full message
        // through BigTextStyle.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Update Learning Program")
                        .setSound(alarmSound)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setContentText(message);

        mBuilder.setContentIntent(contentIntent);
        // Auto-cancel removes the notification once it is tapped.
        mBuilder.setAutoCancel(true);
        mNotificationManager.notify(Integer.parseInt(id), mBuilder.build());
    }

    /**
     * Reads the saved key from the service's default shared preferences. When none is stored it
     * returns an empty string, so the appended key parameter is empty.
     */
    private String getRegistrationId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String registrationId = prefs.getString("key", "");
        if (registrationId.isEmpty()) {
            Log.i("sss", registrationId + "Registration not found.");
            return "";
        }

        return registrationId;

    }

    private void sendNotification(String msg, String url, String id) {


        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent i = new Intent(getBaseContext(), OpenWeb.class);
        i.putExtra("url", url);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Random random = new Random();
        int newNum = random.nextInt();
        PendingIntent contentIntent = PendingIntent.getActivity(this, newNum, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Update")
                        .setSound(alarmSound)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        mNotificationManager.notify(Integer.parseInt(id), mBuilder.build());

    }

    /**
     * Posts an article notification that opens MainActivity with no extras. The notification id is
     * the parsed article id, so a second push for the same article replaces the first.
     */
    private void sendNotificationPost(String msg, String url, String id) {


        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent i = new Intent(getBaseContext(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Random random = new Random();
        int newNum = random.nextInt();
        PendingIntent contentIntent = PendingIntent.getActivity(this, newNum, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Update")
                        .setSound(alarmSound)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        mNotificationManager.notify(Integer.parseInt(id), mBuilder.build());

    }
    private void sendApproval(){
        // The approval is recorded through Token before notifying, so the flag is saved even if
        // posting the notification fails.
        Token.storeApprove(getApplicationContext(),true);
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent i = new Intent(getBaseContext(), LoginCheck.class);
        final Random random = new Random();
        int newNum = random.nextInt();
        PendingIntent contentIntent = PendingIntent.getActivity(this, newNum, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Message")
                        .setSound(alarmSound)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText("Your Account Has Been Approved"))
                        .setContentText("Your Account Has Been Approved");

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        // Uses the fixed id 1545, so a second approval push replaces the first notification
        // instead of adding another.
        mNotificationManager.notify(1545, mBuilder.build());
    }

    /**
     * Opens JournalNotifOpen with the raw journal extra. The random request code also serves as
     * the notification id, so each comment push stacks as its own notification.
     */
    private void sendJournalComment(String mes, String json){
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent i = new Intent(getBaseContext(), JournalNotifOpen.class);
        i.putExtra("journal", json);
        final Random random = new Random();
        int newNum = random.nextInt();
        PendingIntent contentIntent = PendingIntent.getActivity(this, newNum, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Journal - Comment")
                        .setSound(alarmSound)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(mes))
                        .setContentText(mes);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        mNotificationManager.notify(newNum, mBuilder.build());
    }

    /**
     * Opens MainActivity with a boolean journal flag. As with journal comments, each push gets its
     * own random notification id and stacks.
     */
    private void sendJournal(String mes){
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent i = new Intent(getBaseContext(), MainActivity.class);
        i.putExtra("journal", true);
        final Random random = new Random();
        int newNum = random.nextInt();
        PendingIntent contentIntent = PendingIntent.getActivity(this, newNum, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Journal")
                        .setSound(alarmSound)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(mes))
                        .setContentText(mes);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        mNotificationManager.notify(newNum, mBuilder.build());
    }
    /**
     * Answer notification for the asking side. It opens NotificationQuestion with the question id
     * and type user, keyed by the parsed id, so a newer reply to the same question replaces the
     * older notification.
     */
    private void sendNotificationdoctor(String msg, String id) {


        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent i = new Intent(getBaseContext(), NotificationQuestion.class);
        i.putExtra("id", id);
        i.putExtra("type", "user");
        final Random random = new Random();
        int newNum = random.nextInt();
        PendingIntent contentIntent = PendingIntent.getActivity(this, newNum, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Answer from Doctor")
                        .setSound(alarmSound)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        mNotificationManager.notify(Integer.parseInt(id), mBuilder.build());

    }

    /**
     * New-question notification for the doctor side. It uses the same screen and id scheme as
     * sendNotificationdoctor but with type doctor, so a reply and a new question with the same id
     * share one notification slot and replace each other.
     */
    private void sendNotificationdoctornew(String msg, String id) {


        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent i = new Intent(getBaseContext(), NotificationQuestion.class);
        i.putExtra("id", id);
        i.putExtra("type", "doctor");
        final Random random = new Random();
        int newNum = random.nextInt();
        PendingIntent contentIntent = PendingIntent.getActivity(this, newNum, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("New Question")
                        .setSound(alarmSound)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        mNotificationManager.notify(Integer.parseInt(id), mBuilder.build());

    }

    /**
     * Returns true when the top activity of the most recent running task belongs to myPackage.
     * getRunningTasks(1) asks for at most one task, and an empty list would make get(0) throw.
     */
    public boolean isForeground(String myPackage) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > runningTaskInfo = manager.getRunningTasks(1);
        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        return componentInfo.getPackageName().equals(myPackage);
    }
}
