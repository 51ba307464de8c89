/*
 * Binds answer items to list rows. Each row shows the name, message, heading and time, and,
 * depending on the item's type, either an image loaded through ImageLoaderLazy, a play button for
 * an audio clip, or a link that opens a file URL in another app. All rows share one MediaPlayer
 * field and the playing-row field. A play tap releases the previous player, resets that row,
 * builds a new player and starts a downloadaudio task. The task copies the clip into the app cache
 * and hands its descriptor to the player, and the prepared listener then starts playback and turns
 * the button into a stop button.
 */
package com.hospital.cloudfoyo.fhno.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.cache.ImageLoaderLazy;
import com.hospital.cloudfoyo.fhno.item.AnswerItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class OpenQuestionAdapter extends ArrayAdapter<AnswerItem> {

    public OpenQuestionAdapter(Context context, ArrayList<AnswerItem> ar) {
        super(context, R.layout.openquestionitem, ar);
        this.ar=ar;
    }

    /**
     * Replaced with a fresh instance on every play tap, and the previous instance is released
     * first.
     */
    MediaPlayer player = new MediaPlayer();
    // The row whose clip the player holds
    Holder playing;
    ImageLoaderLazy imageLoaderLazy = new ImageLoaderLazy(getContext());
    /**
     * The same list the constructor passes to ArrayAdapter; getView reads items from it by
     * position.
     */
    ArrayList<AnswerItem> ar;


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new holder is built on every call, but it is used only when a row is inflated; for a
        // recycled row, the holder stored in the view's tag replaces it.
        Holder holder = new Holder();

        View view = convertView;
        if (view == null) {
            LayoutInflater layoutInflator = LayoutInflater.from(getContext());
            view = layoutInflator.inflate(R.layout.openquestionitem, parent, false);
            holder.dimbar = (ProgressBar) view.findViewById(R.id.progressBar4);
            holder.dname = (TextView) view.findViewById(R.id.textView16);
            holder.dmessage = (TextView) view.findViewById(R.id.textView17);
            holder.heading = (TextView) view.findViewById(R.id.textView14);
            holder.dimage = (ImageView) view.findViewById(R.id.imageView10);
            holder.dimage.setVisibility(View.GONE);
            holder.dload = (TextView) view.findViewById(R.id.textView21);
            holder.dload.setVisibility(View.GONE);
            holder.dtime = (TextView) view.findViewById(R.id.textView15);
            holder.dplay = (ImageButton) view.findViewById(R.id.imageButton5);
            holder.dplay.setVisibility(View.GONE);
           holder.dpdf = (TextView) view.findViewById(R.id.textView19);
            holder.dpdf.setVisibility(View.GONE);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // A recycled row may still show the image, player, loading text or file link of the item
        // it last held, so all of them are hidden before the item's own type turns one back on.
        holder.dimage.setVisibility(View.GONE);
        holder.dimbar.setVisibility(View.GONE);
        holder.dplay.setVisibility(View.GONE);
        holder.dpdf.setVisibility(View.GONE);
        holder.dload.setVisibility(View.GONE);
        holder.dname.setText("by " + ar.get(position).getName());
        holder.dmessage.setText(ar.get(position).getMessage());
        holder.heading.setText(ar.get(position).getHeading());
        holder.dtime.setText(ar.get(position).getCreatedat());


        // Only the types image, audio and file add a widget; any other type shows the text alone.
        if (ar.get(position).getType().equals("image")){
            holder.dimage.setVisibility(View.VISIBLE);
            holder.dimbar.setVisibility(View.VISIBLE);
            // The loader is given the URL, the image view and the progress bar that sits over it.
            imageLoaderLazy.DisplayImage(ar.get(position).getFilename(), holder.dimage, holder.dimbar);

        }
        if (ar.get(position).getType().equals("audio")){
            holder.dplay.setVisibility(View.VISIBLE);
            // Copied to a final local so the listener can capture it; the listener stays tied to
            // this holder until the row is bound again.
            final Holder finalHolder = holder;
            holder.dplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The button tag holds the play state: "play" when idle or finished, "stop"
                    // while a prepared clip plays, and this code updates it after each step.
                    if(finalHolder.dplay.getTag().equals("play"))
                    {
                        // One clip at a time: the earlier player is released and its row shows play again
                        player.release();
                        // Null only before the first audio tap.
                        if (playing != null) {
                            playing.dload.setVisibility(View.GONE);
                            playing.dplay.setTag("play");
                            playing.dplay.setImageResource(R.drawable.play);
                        }
                        playing = finalHolder;
                        finalHolder.dload.setVisibility(View.VISIBLE);
                        // The new player goes into the field before the task is built, because
                        // downloadaudio copies both the field and playing when it is constructed.
                        player = new MediaPlayer();
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                finalHolder.dplay.setTag("play");
                                finalHolder.dplay.setImageResource(R.drawable.play);

                            }
                        });
                        // Playback starts only here, after prepareAsync in the task's
                        // onPostExecute completes; until then the row shows its loading text.
                        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                finalHolder.dload.setVisibility(View.GONE);
                                mp.start();
                                finalHolder.dplay.setTag("stop");
                                finalHolder.dplay.setImageResource(R.drawable.stop);
                            }
                        });
                        downloadaudio d = new downloadaudio();
                        // Each tap starts its own download; an earlier unfinished download keeps
                        // running but finds the field changed and drops its file.
                        d.execute(ar.get(position).getFilename());
                    }else {
                        // Stop leaves the player in the field; the next play tap releases it and
                        // builds a new one.
                        player.stop();
                        finalHolder.dplay.setTag("play");
                        finalHolder.dplay.setImageResource(R.drawable.play);
                    }
                }
            });

        }
        if (ar.get(position).getType().equals("file")){
            holder.dpdf.setVisibility(View.VISIBLE);
            holder.dpdf.setText("Click to download pdf");
            holder.dpdf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item's filename is parsed as a URI and handed to whichever app handles
                    // ACTION_VIEW for it.
                    Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse(ar.get(position).getFilename()));
                    getContext().startActivity(i);
                }
            });

        }

        return view;

    }

    /**
     * Downloads the clip at the given URL on a background thread, then on the UI thread passes the
     * file to the player captured at construction.
     */
    public class downloadaudio extends AsyncTask<String, Object, File> {
        // The player and row of the tap that started this download; a later tap releases them.
        MediaPlayer player = OpenQuestionAdapter.this.player;
        Holder row = playing;

        @Override
        protected void onPostExecute(File o) {
            super.onPostExecute(o);
            // A later play tap has replaced the field, so this result is dropped, since the
            // captured player has already been released.
            if (player != OpenQuestionAdapter.this.player) {
                return;
            }
            if (o != null) {
                try {
                    FileInputStream fis;

                    fis = new FileInputStream(o);
                    Log.d("sss", fis.getFD() + "");
                    // The player reads from the descriptor; the stream is closed right after
                    // setDataSource and before prepareAsync.
                    player.setDataSource(fis.getFD());
                    fis.close();
                    player.prepareAsync();
                    return;

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }


            }
            // Reached on a null file or a failed setDataSource; hides the loading text of the row
            // that started this download.
            row.dload.setVisibility(View.GONE);
            Toast.makeText(getContext(), "Error in playing", Toast.LENGTH_LONG).show();

        }

        @Override
        protected File doInBackground(String... params) {
            URLConnection cn;
            File mediaFile = null;
            try {
                // params[0] is the clip URL.
                cn = new URL(params[0]).openConnection();
                InputStream is = cn.getInputStream();
                // create a new file, to save the downloaded audio file
            mediaFile = new File(
                        getContext().getCacheDir(),
                        "mediafile"
                );
                // Every download writes to the same cache file name, so each new download
                // overwrites the previous clip.
                FileOutputStream fos = new FileOutputStream(mediaFile);
                try {
                    // Copies in 16 KB chunks; a read of zero or less ends the loop, and read
                    // returns -1 at end of stream.
                    byte[] buf = new byte[16384];
                    int numread;
                    Log.i("FileOutputStream","Download");
                    while (true){

                        numread = is.read(buf);


                        if (numread <= 0) break;
                        fos.write(buf, 0, numread);
                    }
                    fos.flush();
                } finally {
                    // Both streams are closed even when a write fails, and the exception then
                    // reaches the outer catch.
                    fos.close();
                    is.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A broken download is not played
                mediaFile = null;
            }
            // Null when the connection, read or write failed.
            return mediaFile;
    }
}
    /**
     * Views of one row, stored as the row view's tag so a recycled row skips findViewById.
     */
    public static class Holder {

        TextView dname, dmessage, dtime ,dload,heading,load,dpdf;
        ImageView dimage;
        ProgressBar dimbar;
        ImageButton dplay;

    }
}
