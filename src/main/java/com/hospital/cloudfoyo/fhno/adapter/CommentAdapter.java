/*
 * Lists comments with the author's name, text, section and page number. An "image" comment shows
 * its picture, and an "audio" comment shows a play button that plays the clip. A play tap releases
 * the shared MediaPlayer, resets the row that was playing and creates a fresh player with
 * completion and prepared listeners. It then starts a downloadaudio task, which copies the clip
 * into the cache directory and prepares the player from that file. The adapter's player and
 * playing fields link taps to downloads, and the button's tag string ("play" or "stop") holds each
 * row's state.
 */
package com.hospital.cloudfoyo.fhno.adapter;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import com.hospital.cloudfoyo.fhno.item.CommentItem;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class CommentAdapter extends ArrayAdapter<CommentItem> {
    ArrayList<CommentItem>ar;
    /**
     * Shared by all rows and replaced on every play tap; a downloadaudio task compares its own
     * captured player against this field to tell whether a newer tap has replaced it.
     */
    MediaPlayer player=new MediaPlayer();
    // The row whose clip the player holds
    Holder playing;
    public CommentAdapter(Context context, ArrayList<CommentItem> objects) {
        super(context, R.layout.commentitem, objects);
        ar=objects;
    }

    public static class Holder
    {
        TextView name,pageno,section;
        TextView comment;
        ImageButton imageButton;
        ImageView imageView;
        ProgressBar dload;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder;
        if(convertView==null)
        {   holder=new Holder();
            convertView= LayoutInflater.from(getContext()).inflate(R.layout.commentitem,parent,false);
            holder.name=(TextView)convertView.findViewById(R.id.textView41);
            holder.comment=(TextView)convertView.findViewById(R.id.textView42);
            holder.section=(TextView)convertView.findViewById(R.id.textView43);
            holder.pageno=(TextView)convertView.findViewById(R.id.textView44);
            holder.imageButton=(ImageButton)convertView.findViewById(R.id.imageButton11);
            holder.imageView=(ImageView)convertView.findViewById(R.id.imageView22);
            holder.dload=(ProgressBar)convertView.findViewById(R.id.progressBar6);
            convertView.setTag(holder);
        }
        else
            holder=(Holder)convertView.getTag();

        holder.comment.setText( ar.get(position).getComment());
        holder.section.setText("Section : "+ar.get(position).getSection());
        holder.pageno.setText("Page No : "+ar.get(position).getPageNo());
        // A reused row may still show another comment's spinner or stop state, so every bind
        // starts from hidden spinner and tag "play".
        holder.dload.setVisibility(View.GONE);
        holder.imageButton.setTag("play");
        holder.name.setText(ar.get(position).getName());
        // The type strings match exactly, so a value other than "image" or "audio" shows neither
        // the picture nor the button.
        if(ar.get(position).getType().equals("image"))
        {holder.imageView.setVisibility(View.VISIBLE);
            // centerInside() scales the picture down to fit inside the view without cropping,
            // unlike the crop used for journal covers.
            Picasso.with(getContext()).load(ar.get(position).getFilename()).fit().centerInside().into(holder.imageView);}
        else
            holder.imageView.setVisibility(View.GONE);
        if(ar.get(position).getType().equals("audio"))
        {
            holder.imageButton.setVisibility(View.VISIBLE);
            holder.imageButton.setImageResource(R.drawable.play);
            holder.imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag, not the icon, decides the action: "play" starts a download, and any
                    // other tag stops the current player.
                    if(holder.imageButton.getTag().equals("play"))
                    {   // One clip at a time: the earlier player is released and its row shows play again
                        player.release();
                        if(playing!=null) {
                            playing.dload.setVisibility(View.GONE);
                            playing.imageButton.setTag("play");
                            playing.imageButton.setImageResource(R.drawable.play);
                        }
                        playing=holder;
                        holder.dload.setVisibility(View.VISIBLE);
                        // A released MediaPlayer cannot be used again, so each play tap needs a
                        // new instance.
                        player=new MediaPlayer();
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                holder.imageButton.setTag("play");
                                holder.imageButton.setImageResource(R.drawable.play);
                            }
                        });
                        // Preparing happens after the download, so this callback hides the
                        // spinner, starts playback and only then switches the button to stop.
                        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                holder.dload.setVisibility(View.GONE);
                                mp.start();
                                holder.imageButton.setTag("stop");
                                holder.imageButton.setImageResource(R.drawable.stop);
                            }
                        });
                        // The task's fields capture player and playing when it is constructed, so
                        // the assignments above must come first or the task would hold the
                        // previous row and player.
                        new downloadaudio().execute(ar.get(position).getFilename());
                    }
                    else
                    {player.stop();
                        holder.imageButton.setTag("play");
                        holder.imageButton.setImageResource(R.drawable.play);}
                }
            });
        }
        else
            holder.imageButton.setVisibility(View.GONE);
        return convertView;
    }


    /**
     * Runs the download off the main thread and then prepares the captured player in onPostExecute
     * on the main thread. The result is a File, or null when the download failed.
     */
    public class downloadaudio extends AsyncTask<String, Object, File>
    {
        // The player and row of the tap that started this download; a later tap releases them.
        MediaPlayer player=CommentAdapter.this.player;
        Holder row=playing;

        @Override
        protected File doInBackground(String... params) {
            File file=null;
            try {
                // Only the first argument is used, as the clip's URL.
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();

                InputStream input = connection.getInputStream();
                // The cache file name is fixed, so each download overwrites the previous clip.
                file=new File(getContext().getCacheDir(),"mediafile");
                FileOutputStream output = new FileOutputStream(file);
                try {
                    // Copies in 16 KB chunks until read returns -1 at end of stream; the loop
                    // condition also stops on a read of 0.
                    byte data[] = new byte[16*1024];
                    int total;

                    Log.i("FileOutputStream", "Download");
                    while ((total = input.read(data)) > 0)
                    output.write(data, 0, total);

                    output.flush();
                } finally {
                    output.close();
                    input.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A broken download is not played
                file=null;
            }
            return file;
        }

        @Override
        protected void onPostExecute(File s) {
            super.onPostExecute(s);
            // A newer tap has replaced the shared player, so this result is dropped without
            // touching the new row or showing an error.
            if(player!=CommentAdapter.this.player)
                return;
            if(s!=null)
            {
                try {
                    FileInputStream myFile = new FileInputStream(s);
                    Log.d("sss",""+myFile.getFD());
                    // The player opens the file through its descriptor and keeps its own
                    // reference, so closing the stream right after is allowed.
                    player.setDataSource(myFile.getFD());
                    myFile.close();
                    // prepareAsync returns at once; the prepared listener set at tap time starts
                    // playback, and the return skips the error path below.
                    player.prepareAsync();
                    return;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached when the download returned null or opening the file threw: the spinner of
            // the captured row is hidden and a toast is shown. The tag is still "play", so a new
            // tap retries.
            row.dload.setVisibility(View.GONE);
            Toast.makeText(getContext(),"Error in playing",Toast.LENGTH_LONG).show();
        }
    }
}
