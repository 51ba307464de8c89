/*
 * Collects a question for a doctor and posts it to the server together with a recorded spoken
 * consent and an optional attachment. Three spinners are filled from the server in sequence:
 * departments load on open, choosing a department loads its doctors, and choosing a doctor loads
 * that department's questions. One attachment is kept at a time in the shared fields file and
 * type: a camera or gallery image re-encoded as JPEG, a picked PDF, or a voice recording. Each
 * newer attachment replaces the previous one. Sending validates the form and runs posthttp, which
 * builds a multipart body from the views and files and closes the activity once the server
 * confirms.
 */
package com.hospital.cloudfoyo.fhno.activity;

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
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.Token;
import com.hospital.cloudfoyo.fhno.adapter.Spinneradapter;
import com.hospital.cloudfoyo.fhno.cache.Connect;
import com.hospital.cloudfoyo.fhno.item.SpinnerItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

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
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AskActivity extends ActionBarActivity
{
	/**
	 * Server root read from resources in onCreate; both fetch and posthttp put it in front of
	 * every request path.
	 */
	String baseurl;
	/**
	 * Spinner position of the last real department choice; the doctor listener uses it to pick the
	 * department id, so it relies on departmentItems keeping its order.
	 */
	int deptpos;
	Toolbar tool;
	ImageButton audio;
	ImageButton play;
	LinearLayout playlin;
	ImageButton record;
	EditText descr;
	TextView filename;
	ImageView thumnail;
	/**
	 * A new fetch is created before every request, because an AsyncTask instance can be executed
	 * only once.
	 */
	fetch fetchTask;
	ImageButton pdf;
	Spinner department,doctor,question;
	ImageButton image;
	Button send;
	LinearLayout reclin;
	EditText name,regno;
	/**
	 * Each list starts with a placeholder whose id is "0" at position 0; the selection listeners
	 * ignore position 0.
	 */
	ArrayList<SpinnerItem> departmentItems, doctorItems, questionItems;
	Spinneradapter dataAdapter1,dataAdapter,dataAdapter2;
	/**
	 * Attachment kind, one of "pdf", "image" or "audio", set together with file; posthttp uses it
	 * to choose the multipart part name.
	 */
	String type;
	String tempfile;
	/**
	 * The single attachment sent with the post; it stays null until the user attaches something.
	 */
	File file;
	boolean isFlag=true;
	/**
	 * JPEG written by the image branches into the app-named folder; file is then pointed at it.
	 */
	File pngfile;
	ScrollView scroll;
	/**
	 * Becomes true once a consent recording has been stopped; the I Agree button closes the
	 * consent dialog only after that.
	 */
	boolean	concentflag=false;
	/**
	 * Record control in the consent dialog; its tag, "Record" or "stop", holds the recording
	 * state.
	 */
	LinearLayout recli;
	TextView cons;

	/**
	 * Handles results from the pickers started in this class, matched by the request code each one
	 * passed to startActivityForResult: 1235 for a PDF, 5894 for a camera photo and 1984 for a
	 * gallery image. A result other than RESULT_OK changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode==Activity.RESULT_OK){
			// A new attachment replaces any recording, so both the recorder row and the playback
			// row are hidden.
			reclin.setVisibility(View.GONE);
			playlin.setVisibility(View.GONE);

			if(requestCode==1235){
				// The picker returns a content URI, whose path is no file path, so the PDF is
				// copied into the cache folder under the URI's last name.
				File copy=new File(getCacheDir(), new File(data.getData().getLastPathSegment()).getName());
				try {
					InputStream in=getContentResolver().openInputStream(data.getData());
					FileOutputStream out=new FileOutputStream(copy);
					byte[] buf=new byte[16384];
					for(int n; (n=in.read(buf))>0; )
						out.write(buf,0,n);
					in.close();
					out.close();
				} catch (IOException e) {
					Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
					return;
				}
				file=copy;
				filename.setText(file.getName());
				type="pdf";
				thumnail.setVisibility(View.GONE);
			}
			else if(requestCode==5894){
				try {
					isFlag = false;
					tempfile = "CameraExample.jpg";

					// The camera wrote to tempfile in the root of external storage (see
					// performImgPicAction). The loop looks for that name and switches f to the
					// match; if there is no match, f stays the directory itself.
					File f = new File(Environment.getExternalStorageDirectory()
							.toString());

					for (File temp : f.listFiles()) {
						Log.d("ssss", temp.getName()+tempfile);

						if (temp.getName().equals(tempfile)) {
							f = temp;
							Log.d("size", "sadad"+ f.getAbsolutePath() + f.length());
							break;
						}
					}

					try {
						// Size in kilobytes by integer division selects the JPEG quality. For
						// example, a 2,500,000-byte photo gives 2441 KB, which is not under 1000,
						// so it is written at quality 20; a 200 KB photo is kept at quality 100.
						long size=f.length()/1024;
						Log.d("size", "" + size);
						BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
						Bitmap bitmap = BitmapFactory.decodeFile(
								f.getAbsolutePath(), bitmapOptions);

						Log.d("ssss", f.getAbsolutePath());
						// The camera original is deleted right after decoding, so the bitmap in
						// memory is the only copy until the new JPEG is written.
						f.delete();
						appname=getResources().getString(R.string.app_name);
						// Re-encoded images go into a folder named after the app-name string in
						// external storage, which is created on first use.
						File pngDir = new File(
								Environment.getExternalStorageDirectory(), appname);

						if (!pngDir.exists()) {
							pngDir.mkdirs();
						}

						// A millisecond timestamp name keeps successive attachments from
						// overwriting each other.
						String filenewname=System.currentTimeMillis() + ".jpg";
						pngfile = new File(pngDir,
								filenewname);
						FileOutputStream outFile = new FileOutputStream(pngfile);
						// larger originals are compressed harder
						try {
							if(size<300)
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outFile);
							else if(size<1000)
								bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outFile);
							else
								bitmap.compress(Bitmap.CompressFormat.JPEG, 20, outFile);
						} finally {
							outFile.close();
						}
						Log.d("size", "Loc:"+pngfile.getAbsolutePath()+pngfile.length());
						// The preview is scaled to 512 px wide, keeping the aspect ratio: a
						// 4000×3000 photo gives nh = 3000 × 512 / 4000 = 384.
						int nh = (int) ( bitmap.getHeight() * (512.0 / bitmap.getWidth()) );
						Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 512, nh, true);
						thumnail.setVisibility(View.VISIBLE);
						thumnail.setImageBitmap(scaled);
					} catch (Exception e) {
						e.printStackTrace();
						pngfile=null;
					}
					// A failed photo leaves pngfile null, which reaches the outer catch and its
					// "Error" toast; the earlier attachment and its type stay.
					file=new File(pngfile.getPath());
					type="image";
					filename.setText(file.getName());
					Log.d("sss", file.getName()+file.length());

				}

				catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG)
							.show();
				}
			}
			else if (requestCode == 1984) {
				try {
					// The gallery URI is resolved to a file path through the MediaStore DATA
					// column. The image is then re-encoded like a camera photo, except that the
					// original is kept.
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String filePath = cursor.getString(columnIndex);
					cursor.close();
					File f = new File(filePath);
					long size=f.length()/1024;
					appname=getResources().getString(R.string.app_name);
					File pngDir = new File(
							Environment.getExternalStorageDirectory(), appname);

					if (!pngDir.exists()) {
						pngDir.mkdirs();
					}

					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
					Bitmap bitmap = BitmapFactory.decodeFile(
							f.getAbsolutePath(), bitmapOptions);

					String filenewname=System.currentTimeMillis() + ".jpg";
					pngfile = new File(pngDir,
							filenewname);
					FileOutputStream outFile = new FileOutputStream(pngfile);
					try {
						if(size<300)
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outFile);
						else if(size<1000)
							bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outFile);
						else
							bitmap.compress(Bitmap.CompressFormat.JPEG, 20, outFile);
					} finally {
						outFile.close();
					}
					Log.d("size", "Loc:"+pngfile.getAbsolutePath()+pngfile.length());
					int nh = (int) ( bitmap.getHeight() * (512.0 / bitmap.getWidth()) );
					Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 512, nh, true);
					thumnail.setVisibility(View.VISIBLE);
					thumnail.setImageBitmap(scaled);
					file=new File(pngfile.getPath());
					type="image";
					filename.setText(file.getName());
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	/**
	 * Maps the toolbar's up arrow, which onCreate enables, to back navigation.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}
	/**
	 * Shared by the consent recorder and the attachment recorder, so only one recording can run at
	 * a time. Each stop method releases it and sets it back to null.
	 */
	private MediaRecorder mRecorder = null;
	/**
	 * Set once a real question (position above 0) has been chosen; send refuses to post until
	 * then, and choosing another department sets it back to false.
	 */
	boolean flag=false;
	/**
	 * Fixed paths in the root of external storage, so each new recording overwrites the previous
	 * file at the same path.
	 */
	String mFileName,mFileNameConcent;
	String appname;
	/**
	 * Dismisses activeDialog if it is showing and then drops the reference.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d("sss","Pause");
		if(activeDialog!=null && activeDialog.isShowing())
			activeDialog.dismiss();
		activeDialog=null;
	}
	Dialog activeDialog;
	/**
	 * Leaving the screen releases a recorder or player that is still running.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mRecorder!=null)
			mRecorder.release();
		if(mPlayer!=null)
			mPlayer.release();
	}
	/**
	 * Sets up the consent dialog first, then binds the views, starts the department fetch, seeds
	 * the spinners with placeholders, and wires every button and spinner listener.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);

		Log.d("sss","Oncreate");
		setContentView(R.layout.askdoctoractivity);

		final Dialog dial=new Dialog(this);
		dial.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dial.setContentView(R.layout.concent);
		dial.setCancelable(false);
		dial.setCanceledOnTouchOutside(false);
		// The back key in the consent dialog stops a consent recording that is still running (tag
		// "stop") and then finishes the activity. Returning true consumes every key, so no other
		// key reaches the dialog.
		dial.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
				if(i==KeyEvent.KEYCODE_BACK)
				{
					dial.dismiss();
					if(recli.getTag().equals("stop"))
						stopRecordingConsent();
					finish();
				}
				return true;
			}
		});
		recli=(LinearLayout)dial.findViewById(R.id.reco);
		cons=(TextView)dial.findViewById(R.id.textView30);

		// The first tap starts recording and sets the tag to "stop"; the next tap stops, and
		// stopRecordingConsent resets the tag to "Record".
		recli.setTag("Record");
		recli.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(recli.getTag().equals("Record"))
				{
					startRecordingConsent();
					if(mRecorder!=null)
						recli.setTag("stop");
				}

				else
				{
					Toast.makeText(getApplicationContext(),"Please press I Agree to continue", Toast.LENGTH_LONG).show();
					stopRecordingConsent();
				}

			}
		});

		Button agree=(Button)dial.findViewById(R.id.button8);
		// I Agree closes the dialog only after at least one consent recording has finished.
		agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(concentflag) {
					dial.dismiss();
				}
				else
					Toast.makeText(getApplicationContext(),"Please record voice", Toast.LENGTH_LONG).show();
			}
		});
		dial.show();
		baseurl=getResources().getString(R.string.url);
		regno=(EditText)findViewById(R.id.editText3);

		name=(EditText)findViewById(R.id.editText2);
		scroll=(ScrollView)findViewById(R.id.scroll);
		tool=(Toolbar)findViewById(R.id.tool);
		flag=false;
		setSupportActionBar(tool);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle("FHNO Helpline");

		descr=(EditText)findViewById(R.id.editText4);
		send=(Button)findViewById(R.id.button3);

		fetchTask=new fetch();

		// Departments are requested as soon as the screen opens; with no connection, the list
		// keeps only its placeholder.
		if(Connect.isinternet(getApplicationContext()))
			fetchTask.execute("list_departments.php","id=0");
		else
			Toast.makeText(getApplicationContext(),"No Internet Connection", Toast.LENGTH_LONG).show();

		department=(Spinner)findViewById(R.id.spinner);
		thumnail=(ImageView)findViewById(R.id.imageView7);

		doctor=(Spinner)findViewById(R.id.spinner2);

		reclin=(LinearLayout)findViewById(R.id.reclin);
		playlin=(LinearLayout)findViewById(R.id.playlin);
		question=(Spinner)findViewById(R.id.spinner3);
		filename=(TextView)findViewById(R.id.textView4);


		play=(ImageButton)findViewById(R.id.button5);

		image=(ImageButton)findViewById(R.id.imageButton);
		pdf=(ImageButton)findViewById(R.id.imageButton2);
		record=(ImageButton)findViewById(R.id.button4);

		audio=(ImageButton)findViewById(R.id.imageButton3);

		// Recordings go to fixed paths in external storage; the consent recording is later
		// attached to every post from its path.
		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		mFileName += "/audiorecordtest.mp3";

		mFileNameConcent = Environment.getExternalStorageDirectory().getAbsolutePath();
		mFileNameConcent += "/audiorecordconcent.mp3";
		departmentItems=new ArrayList<SpinnerItem>();
		departmentItems.add(new SpinnerItem("0","Please select Department"));
		dataAdapter=new Spinneradapter(getApplicationContext(),departmentItems);
		department.setAdapter(dataAdapter);

		doctorItems=new ArrayList<SpinnerItem>();
		doctorItems.add(new SpinnerItem("0","Please select Doctor"));
		dataAdapter1=new Spinneradapter(getApplicationContext(),doctorItems);
		doctor.setAdapter(dataAdapter1);
		questionItems=new ArrayList<SpinnerItem>();
		questionItems.add(new SpinnerItem("0","Please select Question"));
		dataAdapter2=new Spinneradapter(getApplicationContext(),questionItems);
		question.setAdapter(dataAdapter2);

		// Picking a real department stores its position and asks for its doctors; the reply
		// replaces the doctor list.
		department.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				if(position!=0)
				{
					deptpos=position;
					// The doctor and question chosen for the earlier department no longer hold.
					flag=false;
					doctor.setSelection(0);
					question.setSelection(0);

					fetchTask=new fetch();  

					if(Connect.isinternet(getApplicationContext()))
						fetchTask.execute("list_doctors.php","department="+departmentItems.get(position).getId());
					else
						Toast.makeText(getApplicationContext(),"No Internet Connection", Toast.LENGTH_LONG).show();


				}


			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		descr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				descr.setError(null);
			}
		});


		// Choosing a doctor requests questions by the department stored in deptpos, not by the
		// doctor, so the questions depend only on the department.
		doctor.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				if(position!=0)
				{	
					fetchTask=new fetch(); 

					if(Connect.isinternet(getApplicationContext()))
						fetchTask.execute("list_questions.php","dep_id="+departmentItems.get(deptpos).getId());
					else
						Toast.makeText(getApplicationContext(),"No Internet Connection", Toast.LENGTH_LONG).show();


				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		question.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				if(position!=0)
				{				
					flag=true;
					Log.d("sss","question seleceted");
				}


			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Checks run in order and stop at the first failure: register number, name, description,
		// question chosen, then connectivity. Only when all pass is a fresh posthttp run.
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(regno.getText().toString().trim().length()==0)
					regno.setError("Required field");
				else if(name.getText().toString().trim().length()==0)
					name.setError("Required field");

				else if(descr.getText().toString().trim().length()==0)
					descr.setError("Required field");
				else if(!flag)
					Toast.makeText(getApplicationContext(),"Please select the option", Toast.LENGTH_LONG).show();
				else if(Connect.isinternet(getApplicationContext()))
				{
					posthttp post=new posthttp();
					post.execute();

				}
				else
					Toast.makeText(getApplicationContext(),"No Internet Connecetion", Toast.LENGTH_LONG).show();
			}
		});
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(descr.getWindowToken(), 0);
				String[] choices = {"Camera","Gallery"};

				// Choice index 0 is Camera and 1 is Gallery; the index is passed unchanged to
				// performImgPicAction.
				new AlertDialog.Builder(AskActivity.this).setItems(choices,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								performImgPicAction(which);
							}

						}).show();

			}
		});
		pdf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(descr.getWindowToken(), 0);
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("application/pdf");
				// The chosen document comes back through onActivityResult under code 1235.
				startActivityForResult(intent,1235);
			}
		});

		play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The tag toggles between "play" and "stop"; startPlaying's completion listener
				// also puts it back to "play" when the clip ends.
				if(play.getTag().equals("play"))
				{
					startPlaying();
					play.setImageResource(R.drawable.stop);
					play.setTag("stop");
				}
				else
				{
					stopPlaying();
					play.setImageResource(R.drawable.play);
					play.setTag("play");
				}
			}
		});


		record.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first tap starts recording into mFileName; the next tap stops it and makes
				// the clip the attachment.
				if(record.getTag().equals("Record"))
				{
					startRecording();
					if(mRecorder!=null) {
						record.setTag("stop");
						record.setImageResource(R.drawable.stop);
					}
				}
				else
					stopRecording();
			}
		});

		// This button only reveals the recorder row and scrolls to it; recording starts from the
		// record button.
		audio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(descr.getWindowToken(), 0);
				reclin.setVisibility(View.VISIBLE);
				scroll.fullScroll(View.FOCUS_DOWN);

				Toast.makeText(AskActivity.this,"Please press record button to start record",Toast.LENGTH_LONG).show();
			}
		});

	}
	private MediaPlayer mPlayer = null;
	/**
	 * Plays the attachment recording from mFileName. If prepare fails, the error is only logged
	 * and the player is left created but not started.
	 */
	private void startPlaying() {
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(mFileName);
			mPlayer.prepare();
			mPlayer.start();
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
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
	 * Releases the player; mPlayer is non-null only after startPlaying.
	 */
	private void stopPlaying() {
		mPlayer.release();
		mPlayer = null;
	}

	/**
	 * Sends a GET to baseurl/params[0]?params[1] plus the registration key and reads the whole
	 * body as a string. On the UI thread it then fills whichever lists the JSON reply names and
	 * refreshes their adapters.
	 */
	class fetch extends AsyncTask<String, Object, String>
	{

		Dialog loadingDialog;
		HttpURLConnection urlConnection = null;
		String line;

		@Override
		protected String doInBackground(String... params) {
			try
			{
				java.net.URL url=new URL(baseurl+"/"+params[0]+"?"+params[1]+"&key="+Token.getRegistrationId(getApplicationContext()));
				urlConnection=(HttpURLConnection)url.openConnection();
				InputStream in=urlConnection.getInputStream();
				BufferedInputStream buf=new BufferedInputStream(in);
				// ByteArrayBuffer grows as bytes are appended; 50 is only its starting capacity.
				ByteArrayBuffer ar=new ByteArrayBuffer(50);

				// Reads one byte at a time through the buffered stream until read returns -1 at
				// end of stream.
				while(true)
				{
					int value=buf.read();
					if(value==-1)
						break;
					ar.append((byte)value);
				}

				// new String(byte[]) decodes with the platform's default charset.
				line=new String(ar.toByteArray());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				urlConnection.disconnect();
			}

			// line stays null when the request fails, and onPostExecute then shows the connection
			// error toast.
			return line;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if(loadingDialog!=null)
				loadingDialog.dismiss();
			if(s!=null)
			{
				Log.d("sss",s);
				try
				{
					JSONObject obj=new JSONObject(s);

					// Keys are checked independently, so one reply could fill several lists.
					// Departments are appended after the placeholder, while doctors and questions
					// are cleared and re-seeded with their placeholder, so each reply replaces the
					// earlier list.
					if(obj.has("departments"))
					{
						JSONArray arr=obj.optJSONArray("departments");
						for(int i=0;i< arr.length();i++)
						{
							departmentItems.add(new SpinnerItem(arr.getJSONObject(i).getString("id"),arr.getJSONObject(i).getString("name")));

						}

						dataAdapter.notifyDataSetChanged();
					}
					if(obj.has("doctors"))
					{
						JSONArray arr=obj.optJSONArray("doctors");
						doctorItems.clear();
						doctorItems.add(new SpinnerItem("0","Please select Doctor"));

						for(int i=0;i< arr.length();i++)
						{
							doctorItems.add(new SpinnerItem(arr.getJSONObject(i).getString("id"),arr.getJSONObject(i).getString("name")));

						}

						dataAdapter1.notifyDataSetChanged();
					}
					if(obj.has("questions"))
					{
						JSONArray arr=obj.optJSONArray("questions");
						questionItems.clear();
						questionItems.add(new SpinnerItem("0","Please select Question"));
						for(int i=0;i< arr.length();i++)
						{
							// Question entries use the "question" field as their label instead of
							// "name".
							questionItems.add(new SpinnerItem(arr.getJSONObject(i).getString("id"),arr.getJSONObject(i).getString("question")));

						}
						dataAdapter2.notifyDataSetChanged();
					}

				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else
				Toast.makeText(getApplicationContext(),"Error in Connecton", Toast.LENGTH_LONG).show();
		}
		/**
		 * Shows a non-cancellable loading overlay, which stays up until onPostExecute dismisses
		 * it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog=new Dialog(AskActivity.this, R.style.MyTransparentDialog);
			loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			loadingDialog.setContentView(R.layout.loadingoverlay);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setCancelable(false);

			loadingDialog.show();

		}

	}


	/**
	 * Position 1 opens the gallery. Any other position starts the camera, which writes the
	 * full-size photo to tempfile in external storage so onActivityResult can find it by name.
	 */
	void performImgPicAction(final int position) {
		if (position == 1) {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(photoPickerIntent, 1984);
		} else {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			tempfile = "CameraExample.jpg";
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), tempfile)));
			startActivityForResult(intent, 5894);
		}
	}

	/**
	 * Records AAC audio in an MPEG-4 container to mFileNameConcent; the label changes to invite
	 * stopping.
	 */
	private void startRecordingConsent() {
		cons.setText("Stop Recording");

		Toast.makeText(this,"Please Speak",Toast.LENGTH_LONG).show();

		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setOutputFile(mFileNameConcent);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException e) {
			// Nothing is recorded: the recorder is released and the control stays at Record.
			Log.e("sss", "prepare() failed");
			mRecorder.release();
			mRecorder = null;
			Toast.makeText(this,"Recording failed",Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Needs a running consent recording, since mRecorder must be non-null here. It marks consent
	 * as given and resets the tag so another tap records again.
	 */
	private void stopRecordingConsent() {
		Toast.makeText(getApplicationContext(),"Please press I Agree to continue", Toast.LENGTH_LONG).show();
		cons.setText("Record Voice Again");
		concentflag=true;
		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;
		recli.setTag("Record");

	}
	/**
	 * Hides the playback row while a new clip overwrites mFileName.
	 */
	private void startRecording() {
		playlin.setVisibility(View.GONE);
		Toast.makeText(this,"Please Speak",Toast.LENGTH_LONG).show();

		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException e) {
			// Nothing is recorded: the recorder is released and the control stays at Record.
			Log.e("sss", "prepare() failed");
			mRecorder.release();
			mRecorder = null;
			Toast.makeText(this,"Recording failed",Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Finishes the recording, makes mFileName the attachment with type "audio", and swaps the
	 * recorder row for the playback row.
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
		type="audio";
		thumnail.setVisibility(View.GONE);
		file=new File(mFileName);


	}

	/**
	 * Multipart POST to post_message.php with the registration key. The body is built from the
	 * current view values in onPreExecute on the UI thread, sent in doInBackground, and the reply
	 * is read in onPostExecute.
	 */
	class posthttp extends AsyncTask<Object, Object, Object>
	{

		String json;
		ProgressDialog dial;
		DefaultHttpClient httpp; 
		HttpPost post; 
		HttpResponse resp;

		public posthttp()
		{
			httpp=new DefaultHttpClient();
			// The URL, including the key, is fixed when the task is constructed on the calling
			// thread.
			post=new HttpPost(baseurl+"/post_message.php?key="+Token.getRegistrationId(getApplicationContext())); 
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			dial=ProgressDialog.show(AskActivity.this, "Posting", "Please wait...", true);
			dial.setCanceledOnTouchOutside(false);
			dial.setCancelable(true);

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			// The ids come from the selected SpinnerItems; a placeholder still selected sends "0".
			SpinnerItem selectedDoctor=(SpinnerItem)doctor.getSelectedItem();
			SpinnerItem selectedDepartment=(SpinnerItem)department.getSelectedItem();
			SpinnerItem selectedQuestion=(SpinnerItem)question.getSelectedItem();


			// These part names are the form fields the server receives.
			builder.addPart("name", new StringBody(name.getText().toString(),ContentType.MULTIPART_FORM_DATA));
			builder.addPart("register_no", new StringBody(regno.getText().toString(),ContentType.MULTIPART_FORM_DATA));
			builder.addPart("doctor_id", new StringBody(selectedDoctor.getId(),ContentType.MULTIPART_FORM_DATA));
			builder.addPart("department_id", new StringBody(selectedDepartment.getId(),ContentType.MULTIPART_FORM_DATA));
			builder.addPart("question", new StringBody(selectedQuestion.getId(),ContentType.MULTIPART_FORM_DATA));
			builder.addPart("details", new StringBody(descr.getText().toString(),ContentType.MULTIPART_FORM_DATA));

			// The consent part is always added from the fixed consent path.
			File concent=new File(mFileNameConcent);
			if(concent!=null) {
				Log.d("FIle", mFileNameConcent);
				ContentBody contentBody = new FileBody(concent);
				builder.addPart("consent", contentBody);
			}

			Log.d("FIle", mFileName);
			// The attachment goes under the part name that matches type; with no attachment, only
			// the text parts and the consent are sent.
			if(file!=null) {
				ContentBody cbFile = new FileBody(file);
				if(type.equals("image"))
					builder.addPart("image", cbFile);
				if(type.equals("audio"))
					builder.addPart("audio", cbFile);
				if(type.equals("pdf"))
					builder.addPart("pdf", cbFile);
			}
			post.setEntity(builder.build());
		}

		@Override
		protected Object doInBackground(Object... arg0) 
		{ 

			try 
			{
				// json stays null if execute or reading the body throws.
				resp=httpp.execute(post);
				json=EntityUtils.toString(resp.getEntity());
			} catch (ClientProtocolException e) 
			{
				e.printStackTrace();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
			return null;
		} 

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);
			dial.dismiss();
			try
			{
				// When "status" is "ok", a confirmation dialog is shown. A failed request, any
				// other status or an unreadable reply shows the error toast.
				if(json!=null)
				{
					Log.d("sss",json);
					JSONObject obj=new JSONObject(json); 
					if(obj.optString("status").equals("ok"))
					{
						final Dialog diag=new Dialog(AskActivity.this);
						diag.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
						diag.setContentView(R.layout.confirm);

						TextView text=(TextView)diag.findViewById(R.id.textView);
						text.setText("Thank you for posting question \n Reply will be notified soon");
						diag.setCanceledOnTouchOutside(false);

						Button but=(Button)diag.findViewById(R.id.button6);
						but.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								diag.dismiss();
							}
						});
						diag.show();
						// Dismissing the confirmation dialog, whether by its button or otherwise,
						// finishes the activity.
						diag.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								finish();
							}
						});
					}

					else
						Toast.makeText(getBaseContext(), "Error in Posting", Toast.LENGTH_LONG).show();
				} 
				else
					Toast.makeText(getBaseContext(), "Error in Posting", Toast.LENGTH_LONG).show();
			}
			catch(Exception e)
			{
				Toast.makeText(getBaseContext(), "Error in Posting", Toast.LENGTH_LONG).show();
			}
		}
	}
}
