/*
 * Dialog fragment for commenting on a journal item: the user types a comment, page number and
 * section, and may attach one file, either a photo from the camera or gallery or a voice clip
 * recorded in place. Any attachment ends up in the shared fields file and type, which
 * onActivityResult and stopRecording set and the background upload reads when Add is pressed. The
 * upload sends a multipart form to the server and, on an ok status, shows an approval notice
 * before calling the host back through CompleteComment. The host activity must implement that
 * interface, and the fragment needs an "id" argument before its view is created.
 */
package com.hospital.cloudfoyo.fhno.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.Token;
import com.hospital.cloudfoyo.fhno.cache.Connect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class AddCommentsArticle extends DialogFragment {
    Button add;
    String appname;
    ImageButton audio;
    Button cancel;
    /**
     * The single attachment chosen so far; null means none, which together with empty comment text
     * stops the upload. Each new photo or recording replaces it.
     */
    File file;
    TextView filename;
    ImageButton image;
    EditText ecomment, epageno, esection;
    /**
     * Fixed recording path under the external storage root, built in onViewCreated; every
     * recording overwrites the same file, and playback reads it back from here.
     */
    String mFileName;
    ImageButton pdf;
    ImageButton play;
    LinearLayout playlin;
    /**
     * Recompressed copy of a photo, written into a folder named after the app on external storage;
     * file is pointed at this copy.
     */
    File pngfile;
    LinearLayout reclin;
    /**
     * Chooses the form part doInBackground uses for file; set to "image", "audio" or "pdf"
     * together with file.
     */
    String type;
    ImageButton record;

    /**
     * Name of the camera's temporary output in the external storage root; set both when the camera
     * is launched and when its result is read.
     */
    String tempfile;
    ImageView thumnail;
    CompleteComment completeComment;
    boolean isFlag=true;

    /**
     * Non-null only between startRecording and stopRecording.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Created by startPlaying and released and cleared by stopPlaying.
     */
    private MediaPlayer mPlayer = null;

    /**
     * Callback the host activity must implement; onCompleted runs when the dialog is cancelled or
     * after the approval notice of a successful post is acknowledged.
     */
    public interface CompleteComment {

        void onCompleted();

    }


    /**
     * Handles picker results; only Activity.RESULT_OK is processed, and the
     * recorder and playback panels are hidden first. Request code 5894 is the camera launch and
     * 1984 the gallery pick from performImgPicAction; 1235 takes the returned URI's path as a pdf
     * attachment.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            this.reclin.setVisibility(View.GONE);
            this.playlin.setVisibility(View.GONE);
            if (requestCode == 1235) {
                this.file = new File(data.getData().getPath());
                this.filename.setText(this.file.getName());
                this.type = "pdf";
                this.thumnail.setVisibility(View.GONE);
            } else if (requestCode == 5894) {
                try {

                    isFlag=false;
                    tempfile = "CameraExample.jpg";

                    // Scans the external storage root for the file the camera wrote, matching its
                    // name against tempfile.
                    File f = new File(Environment.getExternalStorageDirectory().toString());
                    for (File temp : f.listFiles()) {
                        Log.d("ssss", temp.getName() + tempfile);
                        if (temp.getName().equals(tempfile)) {
                            f = temp;
                            Log.d("size", "sadad" + f.getAbsolutePath() + f.length());
                            break;
                        }
                    }
                    try {
                        // Size in kilobytes of the raw camera file, read before the file is
                        // deleted; it picks the JPEG quality below.
                        long filesize = f.length() / 1024;
                        Log.d("size", "" + filesize);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                     Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                        Log.d("ssss", f.getAbsolutePath());
                        // The camera's original is deleted once decoded into memory; only the
                        // recompressed copy is kept.
                        f.delete();
                        appname = getResources().getString(R.string.app_name);
                        File pngdest = new File(Environment.getExternalStorageDirectory(), appname);
                        if (!pngdest.exists()) {
                            pngdest.mkdirs();
                        }
                        // A millisecond timestamp as the name gives each attached photo its own
                        // file in the app folder.
                        String filenewname = System.currentTimeMillis() + ".jpg";
                        this.pngfile = new File(pngdest, filenewname);
                        OutputStream fOut = new FileOutputStream(this.pngfile);
                        // Quality steps down with the original size: under 300 KB keeps 100, 300
                        // to 999 KB uses 50, 1000 KB and above uses 20. For example a 450 KB photo
                        // fails 450 < 300, passes 450 < 1000, and is written at quality 50.
                        try {
                            if (filesize < 300) {
                                bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                            } else if (filesize < 1000) {
                                bm.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
                            } else {
                                bm.compress(Bitmap.CompressFormat.JPEG, 20, fOut);
                            }
                        } finally {
                            fOut.close();
                        }
                        Log.d("size", "Loc:" + this.pngfile.getAbsolutePath() + this.pngfile.length());

                        // Thumbnail is 512 pixels wide with the aspect ratio kept: a 4000x3000
                        // bitmap gives newH = 3000 * (512.0 / 4000) = 384.
                        int newH = (int) (bm.getHeight() * (512.0 / bm.getWidth()));
                        Bitmap newbm = Bitmap.createScaledBitmap(bm, 512, newH, true);
                        this.thumnail.setVisibility(View.VISIBLE);
                        this.thumnail.setImageBitmap(newbm);

                    } catch (Exception e) {
                        // Decode or write failures are logged and leave pngfile null.
                        e.printStackTrace();
                        this.pngfile = null;
                    }

                    // Makes the recompressed copy the attachment; if the photo failed this throws
                    // and the outer catch shows the Error toast, keeping the earlier attachment.
                    this.file = new File(this.pngfile.getPath());
                    type = "image";
                    this.filename.setText(this.file.getName());
                    Log.d("sss", file.getName() + file.length());


                } catch (Exception e2) {
                    Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
                }

            } else if (requestCode == 1984) {
                Bitmap bitmap;
                // type switches to image only with the new file, so a failure keeps the earlier
                // attachment as it was.
                try {
                    // Resolves the picked content URI to a file path through the MediaStore DATA
                    // column, reading the first row of the query.
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    File f = new File(picturePath);
                    // Same kilobyte size that selects the JPEG quality, as in the camera branch.
                    long filesize = f.length() / 1024;
                    appname = getResources().getString(R.string.app_name);
                    File pngdest = new File(Environment.getExternalStorageDirectory(), appname);
                    if (!pngdest.exists()) {
                        pngdest.mkdirs();
                    }

                    // Same full-size decode, recompression and 512-wide thumbnail as the camera
                    // branch, except that the source file is left in place.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    bitmap=BitmapFactory.decodeFile(f.getAbsolutePath(), options);


                    String filenewname = System.currentTimeMillis() + ".jpg";
                    this.pngfile = new File(pngdest, filenewname);
                    OutputStream fOut = new FileOutputStream(this.pngfile);
                    try {
                        if (filesize < 300) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        } else if (filesize < 1000) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fOut);
                        }
                    } finally {
                        fOut.close();
                    }
                    Log.d("size", "Loc:" + this.pngfile.getAbsolutePath() + this.pngfile.length());
                    int newH = (int) (bitmap.getHeight() * (512.0 / bitmap.getWidth()));
                    Bitmap newbm = Bitmap.createScaledBitmap(bitmap, 512, newH, true);
                    this.thumnail.setVisibility(View.VISIBLE);
                    this.thumnail.setImageBitmap(newbm);
                    this.file = new File(this.pngfile.getPath());
                    type = "image";
                    this.filename.setText(this.file.getName());
                } catch (Exception e) {
                    // file and the shown name keep their earlier values.
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Only inflates the layout; all widget wiring happens in onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.addcomment, container, false);

        return v;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        try {

            // Binding the callback here makes a host without CompleteComment fail as soon as the
            // fragment is created rather than on the first cancel or post.
            completeComment = (CompleteComment) getActivity();

        } catch (ClassCastException e) {

            throw new ClassCastException("Calling fragment must implement Callback interface");

        }


    }


    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        add = (Button) v.findViewById(R.id.button15);
        // The "id" argument must be present; it is captured for every upload this view starts.
        final String id = getArguments().getString("id");
        ecomment = (EditText) v.findViewById(R.id.editText9);
        epageno = (EditText) v.findViewById(R.id.editText10);
        esection = (EditText) v.findViewById(R.id.editText11);

        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A fresh task per click, since an AsyncTask instance can run only once.
                postcomment postcomment=new postcomment();
                if (Connect.isinternet(getContext()))
                {
                    // Blocks only when both the comment text is empty and no attachment exists;
                    // page number and section may be blank.
                    if(ecomment.getText().toString().length()==0 && file==null)
                    {
                        Toast.makeText(getContext(),"Type comment or Attach photo or Record Voice to Comment",Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Arguments are positional: URL with the registration key, then id,
                        // comment, section and page number; doInBackground reads them by index 0
                        // to 4.
                        postcomment.execute(getResources().getString(R.string.url) + "journal_comment.php?key=" + Token.getRegistrationId(getContext()), id, ecomment.getText().toString(), esection.getText().toString(), epageno.getText().toString());
                    }
                }
                else
                {
                    Toast.makeText(getContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
                }
            }
        });

        cancel = (Button) v.findViewById(R.id.button14);
        this.reclin = (LinearLayout) v.findViewById(R.id.reclin);
        this.playlin = (LinearLayout) v.findViewById(R.id.playlin);
        this.thumnail = (ImageView) v.findViewById(R.id.imageView21);
        // The recording path is fixed at the external storage root plus a constant file name.
        this.mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        this.mFileName += "/tempaudiorecordtest.mp3";
        this.filename = (TextView) v.findViewById(R.id.textView40);
        this.play = (ImageButton) v.findViewById(R.id.imageButton8);
        this.image = (ImageButton) v.findViewById(R.id.imageButton7);
        this.record = (ImageButton) v.findViewById(R.id.imageButton10);
        this.audio = (ImageButton) v.findViewById(R.id.imageButton9);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses first, then notifies the host.
                dismiss();
                completeComment.onCompleted();
            }
        });
        this.image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ecomment.getWindowToken(), 0);
                // Item index 0 is Camera and 1 is Gallery; performImgPicAction branches on that
                // index.
                String[] str = new String[]{"Camera", "Gallery"};
                new AlertDialog.Builder(getContext()).setItems(str, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        performImgPicAction(which);
                    }
                }).show();
            }
        });
        this.play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles on the button's tag string: "play" starts playback and switches the tag
                // to "stop"; any other tag stops and releases the player.
                if (play.getTag().equals("play")) {
                    startPlaying();
                    play.setImageResource(R.drawable.stop);
                    play.setTag("stop");
                    return;
                }
                stopPlaying();
                play.setImageResource(R.drawable.play);
                play.setTag("play");
            }
        });
        this.record.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same tag toggle for recording: "Record" starts, anything else stops;
                // stopRecording resets the tag itself.
                if (record.getTag().equals("Record")) {
                    startRecording();
                    if (mRecorder != null) {
                        record.setTag("stop");
                        record.setImageResource(R.drawable.stop);
                    }
                    return;
                }
                stopRecording();
            }
        });
        this.audio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ecomment.getWindowToken(), 0);
                // Only reveals the recorder panel; recording begins when the record button is
                // pressed.
                reclin.setVisibility(View.VISIBLE);
                Toast.makeText(getContext(), "Please press record button to start record", Toast.LENGTH_LONG).show();
            }
        });


    }


    /**
     * Plays the clip at mFileName. The completion listener resets the button to play, so after a
     * clip ends the next tap starts playback again. A prepare failure is only logged.
     */
    private void startPlaying() {
        this.mPlayer = new MediaPlayer();
        try {
            this.mPlayer.setDataSource(this.mFileName);
            this.mPlayer.prepare();
            this.mPlayer.start();
            this.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    play.setImageResource(R.drawable.play);
                    play.setTag("play");
                    stopPlaying();
                }
            });
        } catch (IOException e) {
            Log.e("sss", "prepare() failed");
        }
    }

    /**
     * mPlayer is non-null whenever startPlaying ran, even if prepare failed, because the player is
     * created before the try.
     */
    private void stopPlaying() {
        this.mPlayer.release();
        this.mPlayer = null;
    }

    /**
     * Index 1 opens the gallery picker with request 1984; any other index launches the camera with
     * request 5894, writing to tempfile in the external storage root where onActivityResult later
     * searches for it.
     */
    void performImgPicAction(int which) {
        if (which == 1) {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickPhoto, 1984);
            return;
        }
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        this.tempfile = "CameraExample.jpg";
        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), this.tempfile)));
        startActivityForResult(i, 5894);
    }

    /**
     * Records into mFileName, overwriting any earlier clip, and hides the playback panel while
     * recording. If prepare fails, the recorder is released and nothing records.
     */
    private void startRecording() {
        this.playlin.setVisibility(View.GONE);
        Toast.makeText(getContext(), "Please Speak", Toast.LENGTH_LONG).show();
        this.mRecorder = new MediaRecorder();
        this.mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        this.mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        this.mRecorder.setOutputFile(this.mFileName);
        this.mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        try {
            this.mRecorder.prepare();
            this.mRecorder.start();
        } catch (IOException e) {
            Log.e("sss", "prepare() failed");
            this.mRecorder.release();
            this.mRecorder = null;
            Toast.makeText(getContext(), "Recording failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closing the dialog releases a recorder or player that is still running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.mRecorder != null) {
            this.mRecorder.release();
        }
        if (this.mPlayer != null) {
            this.mPlayer.release();
        }
    }

    /**
     * Finishes the clip, resets the record button and panels, and makes the recording the
     * attachment, replacing any photo and hiding its thumbnail.
     */
    private void stopRecording() {
        this.mRecorder.stop();
        this.mRecorder.release();
        this.mRecorder = null;
        this.record.setTag("Record");
        this.record.setImageResource(R.drawable.record);
        this.reclin.setVisibility(View.GONE);
        this.playlin.setVisibility(View.VISIBLE);
        this.filename.setText("Audio_file");
        this.type = "audio";
        this.thumnail.setVisibility(View.GONE);
        this.file = new File(this.mFileName);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title is removed here, before the content view is set, as requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists by onStart, so its width can be widened to match the parent
        // here.
        Dialog dialog = getDialog();
        if (dialog != null) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(params);
        }
    }

    /**
     * Uploads the comment as a multipart form on a background thread; the progress dialog cannot
     * be cancelled by the user, so it stays up until onPostExecute.
     */
    public class postcomment extends AsyncTask<String, Object, String> {

        ProgressDialog progressDialog;
        OkHttpClient client;

        public postcomment()
        {
            // Two-minute connect, write and read timeouts leave room for large attachments.
            this.client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog=new ProgressDialog(getContext());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Please Wait");
            progressDialog.setMessage("Uploading data...");
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(String s) {
            // A null result means doInBackground failed; a body that isn't JSON or whose status
            // isn't "ok" gets the same connection toast.
            progressDialog.dismiss();
            super.onPostExecute(s);
            if(s!=null)
            {
                Log.d("sss",s);
                try {

                    JSONObject jsonObject=new JSONObject(s);
                    // optString returns an empty string when status is absent, so a missing field
                    // counts as failure.
                    if(jsonObject.optString("status").equals("ok"))
                    {
                        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
                        builder.setTitle("Pending Approval");
                        builder.setMessage("Comment will be published after approval !");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The host is notified only after the user presses OK on the
                                // approval notice.
                                completeComment.onCompleted();
                            }
                        });
                        builder.show();


                    }
                    else
                    {
                        Toast.makeText(getContext(),"Error in Connection",Toast.LENGTH_LONG).show();
                    }

                }catch (Exception e)
                {
                    Toast.makeText(getContext(),"Error in Connection",Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(getContext(),"Error in Connection",Toast.LENGTH_LONG).show();
            }



        }

        /**
         * strings[0] is the URL and indexes 1 to 4 fill the text fields; the attachment comes from
         * the fragment's file and type fields, read on this background thread.
         */
        @Override
        protected String doInBackground(String... strings) {
            String res=null;
            MultipartBody.Builder requestBody = new MultipartBody.Builder();
            requestBody.setType(MultipartBody.FORM);
            requestBody.addFormDataPart("journal_id",strings[1]);
            requestBody.addFormDataPart("comment",strings[2]);
            requestBody.addFormDataPart("page_no",strings[4]);
            requestBody.addFormDataPart("section",strings[3]);



            // Any exception, network failure included, leaves res null, which onPostExecute
            // reports as a connection error.
            try {

                // Only the types "image" and "audio" add a file part; with any other type only the
                // text fields are sent.
                if(file!=null) {
                    if (type.equals("image")) {

                        requestBody.addFormDataPart("image",
                                file.getName(),
                                RequestBody.create(MediaType.parse("image/jpeg"), file));

                    }
                    if (type.equals("audio")) {

                        requestBody.addFormDataPart("audio",
                                file.getName(),
                                RequestBody.create(MediaType.parse("audio/mp3"), file));

                    }
                }
                RequestBody postbodyimage = requestBody.build();
                Request request = new Request.Builder()
                        .url(strings[0])
                        .post(postbodyimage)
                        .build();

                Response response = client.newCall(request).execute();
                // The body is read whatever the HTTP status, so an error page reaches
                // onPostExecute and fails JSON parsing there.
                res=response.body().string();

            }
            catch (Exception e) {

            }

            return res;
        }
    }
}
