/*
 * Shows a splash screen that refreshes cached data before opening MainActivity. onCreate reads the
 * stored push registration id and key. With no id and a connection, it registers with Google Cloud
 * Messaging and reports the id to the server. Online, httpfetchasync replaces the cached feed with
 * page 0 and then starts catfetch, which syncs categories and subcategories and opens
 * MainActivity; offline, MainActivity opens after a two-second delay. The feed and category tasks
 * run one after the other and share the json and resp fields, while the registration chain runs
 * alongside them and also writes resp.
 */
package com.hospital.cloudfoyo.fhno;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.hospital.cloudfoyo.fhno.cache.Connect;
import com.hospital.cloudfoyo.fhno.db.CatDB;
import com.hospital.cloudfoyo.fhno.db.SubCatDB;
import com.hospital.cloudfoyo.fhno.db.feeddb;
import com.hospital.cloudfoyo.fhno.item.Item;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity
{

	/**
	 * This delay in milliseconds is used only when onCreate finds no connection.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 2000;
	ProgressBar prog;
	httpfetchasync fetch;
	GoogleCloudMessaging gcmClient;
	String regid;
	String TAG = "sss";
	String SENDER_ID;
	DefaultHttpClient httpClient;
	/**
	 * json holds the last reply of the feed or the category task; the registration reply lives in
	 * its own field.
	 */
	String json, id;
	HttpResponse resp;
	private String url;
	ArrayList<Item> items;
	String skey;

	private void storeRegistrationId(Context context, String regid)
	{
		Log.i(TAG, "start");
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// The id is stored under "id", the preference getRegistrationId reads, so a later launch
		// skips registration.
		editor.putString("id", regid);
		editor.commit();
	}

	private String getRegistrationId(Context context)
	{
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String regID = prefs.getString("id", "");
		if (regID.isEmpty())
		{
			Log.i(TAG, regID + "Registration not found.");
			return "";
		}
		return regID;
	}

	/**
	 * Builds a comma-separated list of count question marks for an SQL IN clause: 3 gives "?,?,?",
	 * and 0 gives an empty string.
	 */
	private static String placeholders(int count)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
		{
			if (i != 0)
			{
				sb.append(",");
			}
			sb.append("?");
		}
		return sb.toString();
	}

	private String getKey(Context context)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String regID = prefs.getString("key", "");
		if (regID.isEmpty())
		{
			Log.i(TAG, regID + "Registration not found.");
			return "";
		}
		return regID;
	}

	private void registerInBackground()
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Runs two chained tasks: the outer one registers with GCM, and its onPostExecute, on the
		// UI thread, starts the inner one, which posts the result to the server.
		new AsyncTask<Object, Object, Object>() {

			ProgressDialog Asycdialog = new ProgressDialog(Splash.this);

			@Override
			protected void onPreExecute()
			{
				Asycdialog.setMessage("Connecting to server");
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Object result)
			{
				super.onPostExecute(result);

				new AsyncTask<Object, Object, Object>() {
					// Its own reply: the feed and category tasks read Splash's json meanwhile.
					String json;

					@Override
					protected void onPostExecute(Object result)
					{
						super.onPostExecute(result);

						// Nothing is stored unless the server answers with status "ok", so a
						// failed report leads the next launch to register again.
						if (json != null)
						{
							JSONObject obj;
							try
							{
								Log.d("sss", json);
								obj = new JSONObject(json);
								if (obj.optString("status").equals("ok"))
								{
									storeRegistrationId(getApplicationContext(), regid);

								}
							} catch (JSONException e)
							{
								e.printStackTrace();
							}

						}

					}

					@Override
					protected Object doInBackground(Object... arg0)
					{
						MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
						entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
						// regid and skey go as form parts; regid is whatever the outer task left,
						// which after three failed attempts is still the empty string read in
						// onCreate.
						entityBuilder.addPart("registration_id", new StringBody(regid, ContentType.MULTIPART_FORM_DATA));
						entityBuilder.addPart("key", new StringBody(skey, ContentType.MULTIPART_FORM_DATA));
						// Assigns Splash's httpClient field rather than a local, and resp is
						// shared with the feed and category tasks.
						httpClient = new DefaultHttpClient();
						HttpPost postRequest = new HttpPost(url + "/push_register.php");
						try
						{
							postRequest.setEntity(entityBuilder.build());
							resp = httpClient.execute(postRequest);
							json = EntityUtils.toString(resp.getEntity());
						} catch (ClientProtocolException e)
						{
							e.printStackTrace();
						} catch (IOException e)
						{
							e.printStackTrace();
						}
						return null;
					}

				}.execute(null, null, null);

			}

			@Override
			protected Object doInBackground(Object... params)
			{
				Log.i(TAG, "1");
				if (gcmClient == null)
				{
					Log.i(TAG, "2");
					gcmClient = GoogleCloudMessaging.getInstance(getBaseContext());
				}
				Log.i(TAG, "3");
				// Register to GCM service, up to three attempts
				for (int i = 0; i < 3; i++)
				{
					try
					{
						regid = gcmClient.register(SENDER_ID);

					}

					catch (IOException e)
					{
						// Each IOException is followed by a one-second sleep, including after the
						// third attempt; the loop then ends with regid unchanged, while a success
						// breaks out at once.
						Log.d("sss", e.getMessage());
						try
						{
							Thread.sleep(1000);
						} catch (InterruptedException e1)
						{
							e1.printStackTrace();
						}
						continue;
					}
					break;
				}
				Log.i(TAG, "" + regid);
				Log.i(TAG, "123");
				return null;
			}

		}.execute(null, null, null);
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// Installed first, so an exception left uncaught on any thread from here on reaches
		// ExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.splashscreen);
		SENDER_ID = getResources().getString(R.string.push_sender_id);
		url = getResources().getString(R.string.url);
		prog = (ProgressBar) findViewById(R.id.progressBar1);
		gcmClient = GoogleCloudMessaging.getInstance(this);
		regid = getRegistrationId(getApplicationContext());
		skey = getKey(getApplicationContext());
		// Registration runs only when no id is stored and a connection is present, and it runs
		// alongside the feed fetch below, not before it.
		if (regid.isEmpty())
		{
			Log.i(TAG, "noooo");
			if (Connect.isinternet(getApplicationContext()))
			{
				registerInBackground();

			}
		}
		items = new ArrayList<Item>();
		// Online, navigation is left to the task chain. Offline, a Handler opens MainActivity
		// after SPLASH_DISPLAY_LENGTH whether or not any cache exists.
		if (Connect.isinternet(getApplicationContext()))
		{
			fetch = new httpfetchasync();
			fetch.execute(null, null, null);
		} else
		{
			CatDB md = new CatDB(getApplicationContext());
			SQLiteDatabase db = md.getReadableDatabase();
			Cursor c = db.query("category", new String[] { "title" }, null, null, null, null, "_id ASC");
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run()
				{
					/* Start the main activity after the splash delay. */
					Intent mainIntent = new Intent(Splash.this, MainActivity.class);
					startActivity(mainIntent);
					finish();
				}
			}, SPLASH_DISPLAY_LENGTH);
			c.close();
			db.close();
		}
	}

	public class catfetch extends AsyncTask<Object, Object, Object>
	{

		/**
		 * These fields are set when the task is constructed on the UI thread: the URL uses url and
		 * skey as they are then, and both databases are opened writable here and closed only in
		 * onPostExecute.
		 */
		final HttpGet get = new HttpGet(url + "/categories.php?key=" + Uri.encode(skey));
		CatDB mDbHelper1 = new CatDB(getApplicationContext());
		SubCatDB mDbHelper2 = new SubCatDB(getApplicationContext());
		final SQLiteDatabase db1 = mDbHelper1.getWritableDatabase();
		SQLiteDatabase db2 = mDbHelper2.getWritableDatabase();

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			prog.setVisibility(View.VISIBLE);
		}

		protected void onPostExecute(Object result)
		{
			prog.setVisibility(View.INVISIBLE);
			// With no reply, both tables stay as they are and MainActivity still opens below.
			if (json == null)
			{

			} else
			{

				Log.d("sss", json);
				super.onPostExecute(result);
				try
				{
					JSONObject obj = new JSONObject(json);
					// Only a reply whose status is "ok" changes the tables; any other status goes
					// straight to navigation.
					if (obj.optString("status").equals("ok"))
					{
						JSONArray jsonarray = obj.optJSONArray("categories");
						ArrayList<String> catIds = new ArrayList<String>();
						ArrayList<String> subIds = new ArrayList<String>();
						for (int i = 0; i < jsonarray.length(); i++)
						{

							ContentValues values = new ContentValues();
							values.put("title", jsonarray.getJSONObject(i).getString("name"));
							values.put("n_id", jsonarray.getJSONObject(i).getString("id"));
							values.put("visible", 1);
							// is_default must be an integer string; parseInt throws
							// NumberFormatException otherwise, which the JSONException catch does
							// not take.
							values.put("def", Integer.parseInt(jsonarray.getJSONObject(i).optString("is_default")));
							catIds.add(jsonarray.getJSONObject(i).getString("id"));
							db1.insert("category", null, values);
							JSONArray subcat = jsonarray.getJSONObject(i).optJSONArray("subcats");
							if (subcat != null)
							{
								for (int j = 0; j < subcat.length(); j++)
								{
									ContentValues values1 = new ContentValues();
									subIds.add(subcat.getJSONObject(j).getString("id"));
									values1.put("title", subcat.getJSONObject(j).getString("name"));
									values1.put("n_id", subcat.getJSONObject(j).getString("id"));
									values1.put("visible", 1);
									// Each subcategory row records its parent category's id, and
									// all subcategory ids collect in subIds across every category.
									values1.put("parent", jsonarray.getJSONObject(i).getString("id"));
									values1.put("def", Integer.parseInt(subcat.getJSONObject(j).optString("is_default")));
									db2.insert("category", null, values1);
								}
							}
						}
						// Remove categories no longer sent by the server
						db1.execSQL("DELETE FROM category WHERE n_id NOT IN(" + placeholders(catIds.size()) + ")", catIds.toArray());
						Log.d("sss", TextUtils.join(",", subIds));
						db2.execSQL("DELETE FROM category WHERE n_id NOT IN(" + placeholders(subIds.size()) + ")", subIds.toArray());
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			// The databases close and MainActivity opens after a failed request, a non-"ok" status
			// or a parse error alike.
			db1.close();
			db2.close();
			Intent mainIntent = new Intent(Splash.this, MainActivity.class);
			startActivity(mainIntent);
			finish();

		}

		@Override
		protected Object doInBackground(Object... arg0)
		{
			// json still holds the feed reply; a failed request must not leave it to be parsed.
			json = null;
			try
			{
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 10000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 10000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				resp = httpClient.execute(get);
				json = EntityUtils.toString(resp.getEntity());
			} catch (ClientProtocolException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			return null;
		}

	}

	public class httpfetchasync extends AsyncTask<Object, Object, Object>
	{

		/**
		 * Always asks for page 0 with no category or query. It is built at construction, so url
		 * and skey must already be set, as onCreate ensures.
		 */
		final HttpGet get = new HttpGet(url + "/cms_feed.php?key=" + Uri.encode(skey) + "&p=0");
		feeddb mDbHelper = new feeddb(getApplicationContext());
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			prog.setVisibility(View.VISIBLE);
		}

		protected void onPostExecute(Object result)
		{
			prog.setVisibility(View.INVISIBLE);
			if (json == null)
			{

			}

			else
			{

				Log.d("sss", json);
				super.onPostExecute(result);					
					try
					{
						// Parsed first, so that a reply that is no list keeps the cached feed.
						JSONArray jsonarray = new JSONArray(json);
						// The whole feed table is cleared and then refilled with this page only.
						db.delete("feeds", null, null);
						for (int i = 0; i < jsonarray.length(); i++)
						{
							ContentValues values = new ContentValues();
							values.put("cat", jsonarray.getJSONObject(i).optString("category", ""));
							values.put("title", jsonarray.getJSONObject(i).optString("title", ""));
							values.put("n_id", jsonarray.getJSONObject(i).optString("id", ""));
							values.put("body", jsonarray.getJSONObject(i).optString("body", ""));
							values.put("offer", jsonarray.getJSONObject(i).optString("is_offer"));
							values.put("link", jsonarray.getJSONObject(i).optString("link", ""));
							values.put("date", jsonarray.getJSONObject(i).optString("date", ""));
							values.put("image", jsonarray.getJSONObject(i).optString("image", ""));
							values.put("type", jsonarray.getJSONObject(i).optString("type", ""));
							values.put("image_height", jsonarray.getJSONObject(i).optString("image_height", "0"));
							db.insert("feeds", null, values);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				
			}
			// The feed database closes before the category step, which opens its own connections.
			db.close();
			// Connectivity is checked again: online, catfetch takes over navigation; offline,
			// MainActivity opens only if the category table has a row.
			if (Connect.isinternet(getApplicationContext()))
			{
				catfetch ht = new catfetch();
				ht.execute();
			} else
			{
				CatDB md = new CatDB(getApplicationContext());
				SQLiteDatabase db = md.getReadableDatabase();
				Cursor c = db.query("category", new String[] { "title" }, null, null, null, null, "_id ASC");
				// moveToFirst is false on an empty cursor, so an empty category table keeps the
				// splash screen up with the notice.
				if (c.moveToFirst() && c.getCount() != 0)
				{
					Intent mainIntent = new Intent(Splash.this, MainActivity.class);
					startActivity(mainIntent);
					finish();
					
				}
				else
				{
					Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
				}
				c.close();
				db.close();
			}

		}

		@Override
		protected Object doInBackground(Object... arg0)
		{
			// json is not cleared here; it is still null because this task is the first to set it,
			// and the registration reply has its own field.
			try
			{
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 10000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 10000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				resp = httpClient.execute(get);
				json = EntityUtils.toString(resp.getEntity());
			} catch (ClientProtocolException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			return null;
		}

	}
}
