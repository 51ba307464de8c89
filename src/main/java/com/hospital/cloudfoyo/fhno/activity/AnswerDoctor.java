/*
 * Collects a doctor's reply to a query and posts it to the server. The reply is required text plus
 * at most one attachment: an image from the camera or gallery, a PDF, or a recorded audio clip.
 * onCreate wires the buttons. Each attachment flow (onActivityResult, stopRecording) leaves its
 * result in the shared fields file and type, replacing any earlier choice. When the text is
 * non-empty and Connect reports connectivity, the send button runs posthttp: onPreExecute builds
 * the multipart request from id, the doctor token, the text and file/type; doInBackground sends
 * it; and onPostExecute shows a confirmation dialog whose dismissal finishes the activity.
 */
package com.hospital.cloudfoyo.fhno.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.Token;
import com.hospital.cloudfoyo.fhno.cache.Connect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AnswerDoctor extends AppCompatActivity {
    Toolbar tool;
    ImageButton image, pdf, play, audio, record;
    /**
     * type is "image", "audio" or "pdf" and becomes the multipart part name for file; id comes
     * from the launching intent and is sent as message_id; baseurl prefixes the reply endpoint.
     */
    String type, baseurl, id;
    boolean isFlag = true;
    /**
     * One fixed path is shared by the recorder and the player, so each recording overwrites the
     * previous one and playback always plays the latest.
     */
    String mFileName;
    Dialog d;
    private MediaRecorder mRecorder = null;
    boolean flag = false;
    private MediaPlayer mPlayer = null;
    EditText descr;
    Button send;
    String tempfile, appname;
    ScrollView scroll;
    ImageView thumnail;
    /**
     * pngfile is the re-encoded JPEG written by both image flows; file is what posthttp attaches
     * and stays null until an attachment is chosen.
     */
    File pngfile, file;
    TextView filename;
    /**
     * reclin holds the record control and playlin the playback control; the code shows them
     * alternately, never both after a recording ends.
     */
    LinearLayout reclin, playlin;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.answerdoctor);
        baseurl=getResources().getString(R.string.url);
        scroll=(ScrollView)findViewById(R.id.scroll);
        tool = (Toolbar) findViewById(R.id.tool);
        id = getIntent().getStringExtra("id");
        flag = false;
        setSupportActionBar(tool);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Reply to Queries");
        descr = (EditText) findViewById(R.id.editText4);
        send = (Button) findViewById(R.id.button3);

        thumnail = (ImageView) findViewById(R.id.imageView7);
        reclin = (LinearLayout) findViewById(R.id.reclin);
        playlin = (LinearLayout) findViewById(R.id.playlin);
        filename = (TextView) findViewById(R.id.textView4);

        play = (ImageButton) findViewById(R.id.button5);
        image = (ImageButton) findViewById(R.id.imageButton);
        pdf = (ImageButton) findViewById(R.id.imageButton2);
        record = (ImageButton) findViewById(R.id.button4);
        audio = (ImageButton) findViewById(R.id.imageButton3);
        // Path sits directly in the external storage root, so it needs no directory creation
        // before recording.
        mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        mFileName += "/audiorecordtest.mp3";
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming rejects whitespace-only replies, but the untrimmed text is what gets
                // posted.
                if (descr.getText().toString().trim().length() == 0) {
                    descr.setError("Required field");
                } else {
                    // A new posthttp is created on every tap because an AsyncTask instance can be
                    // executed only once.
                    if (Connect.isinternet(getApplicationContext())) {
                        posthttp post = new posthttp();
                        post.execute();
                    } else {
                        Toast.makeText(getApplicationContext(), "No Internet Connecetion", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(descr.getWindowToken(), 0);
                // The item index is passed on as is: 0 means Camera and 1 means Gallery in
                // performImgPicAction.
                String[] str = {"Camera", "Gallery"};
                AlertDialog.Builder builder = new AlertDialog.Builder(AnswerDoctor.this);
                builder.setItems(str, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performImgPicAction(which);
                    }
                }).show();
            }
        });
        pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(descr.getWindowToken(), 0);
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("application/pdf");
                // Request code 1235 routes the result to the PDF branch of onActivityResult.
                startActivityForResult(intent, 1235);
            }
        });
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view tag holds the play state ("play" or "stop"), so the layout must give
                // the button an initial "play" tag; a null tag would throw here.
                if (play.getTag().equals("play")) {
                    startPlaying();
                    play.setImageResource(R.drawable.stop);
                    play.setTag("stop");
                } else {
                    stopPlaying();
                    play.setImageResource(R.drawable.play);
                    play.setTag("play");
                }
            }
        });
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag "Record" means idle; stopRecording puts it back so the next tap starts a new
                // recording.
                if (record.getTag().equals("Record")) {
                    startRecording();
                    if (mRecorder != null) {
                        record.setTag("stop");
                        record.setImageResource(R.drawable.stop);
                    }

                } else {
                    stopRecording();

                }
            }
        });
        audio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(descr.getWindowToken(), 0);
                // This only reveals the record control; recording starts when the record button is
                // pressed.
                reclin.setVisibility(View.VISIBLE);
                scroll.fullScroll(ScrollView.FOCUS_DOWN);

                Toast.makeText(AnswerDoctor.this, "Please press record button to start record", Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Creates a fresh MediaPlayer for every play tap and plays mFileName from the beginning. If
     * prepare fails, the error is only logged and the button still switches to its stop state.
     */
    private void startPlaying() {
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();
            // Resetting the tag on natural completion makes the next tap call startPlaying rather
            // than stopPlaying.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    play.setImageResource(R.drawable.play);
                    play.setTag("play");
                    stopPlaying();

                }
            });
        } catch (IOException e1) {
            Log.e("sss", "prepare() failed");
        }
    }

    /**
     * Reached from the play button in its "stop" state, which requires a prior startPlaying to
     * have set mPlayer, and from the end of the clip.
     */
    private void stopPlaying() {
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * which == 1 (Gallery) opens the media picker with code 1984. Any other index (Camera) asks
     * the camera app to write CameraExample.jpg in the storage root, with code 5894; the camera
     * branch of onActivityResult later finds that file by name.
     */
    void performImgPicAction(int which) {

        if (which == 1) {

            Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickPhoto, 1984);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            tempfile = "CameraExample.jpg";
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(Environment
                            .getExternalStorageDirectory(), tempfile)));

            startActivityForResult(intent, 5894);
        }
    }

    /**
     * Hides playback while recording and records microphone audio as MPEG-4/AAC into mFileName,
     * overwriting any earlier clip. If prepare fails, the recorder is released and nothing records.
     */
    private void startRecording() {
        playlin.setVisibility(View.GONE);

        Toast.makeText(this, "Please Speak", Toast.LENGTH_LONG).show();
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            Log.e("sss", "prepare() failed");
            mRecorder.release();
            mRecorder = null;
            Toast.makeText(this, "Recording failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Leaving the screen releases a recorder or player that is still running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRecorder != null) {
            mRecorder.release();
        }
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    /**
     * Finalizes the clip and makes it the attachment of type "audio". It swaps the record row for
     * the playback row and hides the thumbnail because any previously chosen image is no longer
     * attached.
     */
    private void stopRecording() {
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
        record.setTag("Record");
        record.setImageResource(R.drawable.record);
        reclin.setVisibility(View.GONE);
        playlin.setVisibility(View.VISIBLE);
        filename.setText("Audio_file");
        type = "audio";
        thumnail.setVisibility(View.GONE);
        file = new File(mFileName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            reclin.setVisibility(View.GONE);
            playlin.setVisibility(View.GONE);
            if (requestCode == 1235) {
                // The picker returns a content URI, whose path is no file path, so the PDF is
                // copied into the cache folder under the URI's last name.
                File copy = new File(getCacheDir(), new File(data.getData().getLastPathSegment()).getName());
                try {
                    InputStream in = getContentResolver().openInputStream(data.getData());
                    OutputStream out = new FileOutputStream(copy);
                    byte[] buf = new byte[16384];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    out.close();
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
                    return;
                }
                file = copy;
                filename.setText(file.getName());
                type = "pdf";
                thumnail.setVisibility(View.GONE);
            } else {
                if (requestCode == 5894) {
                    try {
                        isFlag = false;
                        tempfile = "CameraExample.jpg";
                        File f = new File(
                                Environment.getExternalStorageDirectory()
                                        .toString());
                        // Locate the photo the camera app wrote
                        for (File temp : f.listFiles()) {

                            Log.d("ssss", temp.getName() + tempfile);
                            if (temp.getName().equals(tempfile)) {
                                f = temp;

                                Log.d("size", "sadad" + f.getAbsolutePath() + f.length());

                                break;
                            }
                        }
                        try {


                            // Integer division gives whole kilobytes; for example, 2,500,000 bytes
                            // gives 2441, which selects quality 20 below.
                            long size = f.length() / 1024;
                            Log.d("size", "" + size);
                            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                            Bitmap bitmap = BitmapFactory.decodeFile(f
                                    .getAbsolutePath(), bitmapOptions);
                            Log.d("ssss", f.getAbsolutePath());
                            // The camera's original is deleted once decoded, so the re-encoded
                            // copy in the app directory is the only one left.
                            f.delete();

                            appname = getResources().getString(R.string.app_name);
                            // Output goes to a directory named after the app's name string,
                            // created on first use.
                            File pngDir = new File(Environment.getExternalStorageDirectory(), appname);

                            // Make sure the output directory exists.
                            if (!pngDir.exists()) {
                                pngDir.mkdirs();
                            }

                            // A millisecond timestamp name keeps successive attachments from
                            // overwriting one another.
                            String filenewname = System.currentTimeMillis() + ".jpg";

                            pngfile = new File(pngDir, filenewname);
                            OutputStream outFile = new FileOutputStream(pngfile);
                            // Quality follows the original size: under 300 KB gives 100, 300 to
                            // 999 KB gives 50, and 1000 KB or more gives 20; for example, a 450 KB
                            // photo is written at 50.
                            try {
                                if (size < 300) {

                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outFile);

                                } else {
                                    if (size < 1000) {

                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outFile);

                                    } else {

                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 20, outFile);


                                    }

                                }
                            } finally {
                                outFile.close();
                            }

                            Log.d("size", "Loc:" + pngfile.getAbsolutePath() + pngfile.length());
                            // The preview is 512 px wide and keeps the aspect ratio; a 4000x3000
                            // bitmap gives nh = 3000 * 512 / 4000 = 384.
                            int nh = (int) (bitmap.getHeight() * (512.0 / bitmap.getWidth()));
                            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 512, nh, true);
                            thumnail.setVisibility(View.VISIBLE);
                            thumnail.setImageBitmap(scaled);


                        } catch (Exception e) {
                            e.printStackTrace();
                            pngfile = null;
                        }

                        // If the encoding block threw, pngfile is null, so this line throws too
                        // and the outer catch shows the "Error" toast; the earlier attachment stays.
                        file = new File(pngfile.getPath());
                        type = "image";
                        filename.setText(file.getName());
                        Log.d("sss", file.getName() + file.length());
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
                    }

                } else {
                    if (requestCode == 1984) {
                        try {
                            // The picked content URI is turned into a file path through the
                            // MediaStore DATA column, then decoded and re-encoded like a camera
                            // shot, but the original is kept.
                            Uri selectedImage = data.getData();

                            String[] filePathColumn = {MediaStore.Images.Media.DATA};

                            // Get the cursor
                            Cursor cursor = getContentResolver().query(selectedImage,
                                    filePathColumn, null, null, null);
                            // Move to first row
                            cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            String filePath = cursor.getString(columnIndex);
                            cursor.close();
                            File f = new File(filePath);
                            // Same kilobyte thresholds and quality steps as the camera branch:
                            // under 300, under 1000, otherwise 20.
                            long size = f.length() / 1024;


                            appname = getResources().getString(R.string.app_name);
                            File pngDir = new File(Environment.getExternalStorageDirectory(), appname);

                            // Make sure the output directory exists.
                            if (!pngDir.exists()) {
                                pngDir.mkdirs();
                            }
                            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                            Bitmap bitmap = BitmapFactory.decodeFile(f
                                    .getAbsolutePath(), bitmapOptions);
                            String filenewname = System.currentTimeMillis() + ".jpg";


                            pngfile = new File(pngDir, filenewname);
                            OutputStream outFile = new FileOutputStream(pngfile);
                            try {
                                if (size < 300) {

                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outFile);

                                } else {
                                    if (size < 1000) {

                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outFile);

                                    } else {


                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 20, outFile);


                                    }

                                }
                            } finally {
                                outFile.close();
                            }

                            Log.d("size", "Loc:" + pngfile.getAbsolutePath() + pngfile.length());
                            int nh = (int) (bitmap.getHeight() * (512.0 / bitmap.getWidth()));
                            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 512, nh, true);
                            thumnail.setVisibility(View.VISIBLE);
                            thumnail.setImageBitmap(scaled);
                            // The re-encoded copy, not the gallery original, becomes the
                            // attachment.
                            file = new File(pngfile.getPath());
                            type = "image";
                            filename.setText(file.getName());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The field initializers run when the task is constructed on the UI thread at the send tap, so
     * baseurl must already be set by onCreate. json carries the response body from doInBackground
     * to onPostExecute.
     */
    class posthttp extends AsyncTask<Object, Object, Object> {
        ProgressDialog dial;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost(baseurl + "/doctor_reply.php");
        HttpResponse resp;
        String json;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog can be cancelled with back but not by an outside touch; onPostExecute
            // dismisses it.
            dial = ProgressDialog.show(AnswerDoctor.this, "Posting", "Please wait...", true);
            dial.setCanceledOnTouchOutside(false);
            dial.setCancelable(true);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // message_id, reply_doctor_id and message are sent in every request, whether or not
            // there is an attachment.
            builder.addPart("message_id", new StringBody(id, ContentType.MULTIPART_FORM_DATA));
            Log.d("sss","Data"+id + " " + Token.getDoctor(getApplicationContext())+descr.getText().toString());
            builder.addPart("reply_doctor_id", new StringBody(Token.getDoctor(getApplicationContext()), ContentType.MULTIPART_FORM_DATA));
            builder.addPart("message", new StringBody(descr.getText().toString(), ContentType.MULTIPART_FORM_DATA));

            // At most one file is sent, under the part name matching type; type is set in the same
            // steps that set file, so it is non-null here.
            if (file != null) {
                ContentBody cbFile = new FileBody(file);
                if (type.equals("image")) {
                    builder.addPart("image", cbFile);
                }
                if (type.equals("audio")) {
                    builder.addPart("audio", cbFile);

                }
                if (type.equals("pdf")) {
                    builder.addPart("pdf", cbFile);

                }


            }
            post.setEntity(builder.build());
        }

        @Override
        protected void onPostExecute(Object o) {

            super.onPostExecute(o);
            dial.dismiss();
            // json stays null when the request threw in doInBackground; that shows the error
            // toast.
            if (json != null) {
                try {
                    Log.d("sss", json);
                    JSONObject ob = new JSONObject(json);
                    // Success requires a "status" field equal to "ok"; any other value, or a body
                    // that is not valid JSON, gives the error toast.
                    if (ob.optString("status").equals("ok")) {
                        Dialog diag = new Dialog(AnswerDoctor.this);
                        diag.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                        diag.setContentView(R.layout.confirm);
                        TextView tv = (TextView) diag.findViewById(R.id.textView);
                        tv.setText("Thank you for answering question ");
                        diag.setCanceledOnTouchOutside(false);
                        Button but = (Button) diag.findViewById(R.id.button6);
                        but.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                diag.dismiss();
                            }
                        });
                        diag.show();
                        // Every way the confirmation closes, including its button, goes through
                        // this listener and finishes the activity.
                        diag.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                    } else {

                        Toast.makeText(getBaseContext(), "Error in Posting", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getBaseContext(), "Error in Posting", Toast.LENGTH_LONG).show();
                }


            } else {
                Toast.makeText(getBaseContext(), "Error in Posting", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                resp = httpClient.execute(post);
                json = EntityUtils.toString(resp.getEntity());
                Log.d("sss", json);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
