/*
 * Shows the news feed entries that match a search query in a vertical RecyclerView. A search
 * intent, whether it launched the activity or arrived later through onNewIntent, resets the page
 * cursor and the list. It then starts an httpfetchasync task that downloads one JSON page into the
 * shared json field. The task's onPostExecute turns the array into Item objects, appends them to
 * items, moves id past the last entry, and creates or refreshes the adapter. handleIntent resets
 * id and items before the task starts, and doInBackground clears json before its request.
 */
package com.hospital.cloudfoyo.fhno;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hospital.cloudfoyo.fhno.activity.NotificationAct;
import com.hospital.cloudfoyo.fhno.adapter.NewsfeedAdapter;
import com.hospital.cloudfoyo.fhno.cache.Connect;
import com.hospital.cloudfoyo.fhno.db.feeddb;
import com.hospital.cloudfoyo.fhno.item.Item;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class SearchResultsActivity extends ActionBarActivity
{
	private Toolbar toolbar;
	TextView load,nointernet;
	private String url;
	private boolean loading = true;
	ArrayList<Item> items = new ArrayList<Item>();
	String json;
	HttpResponse resp;
	HttpGet get;
	NewsfeedAdapter adap;
	/**
	 * Holds the "key" preference, or an empty string, and is sent URI-encoded with each request.
	 */
	String skey;
	feeddb mDbHelper;
	SQLiteDatabase db;
	int flag = 0;
	RecyclerView list;
	LinearLayoutManager layoutManager;
	/**
	 * id is the page cursor sent as the p parameter: "0" for a new search, then one more than the
	 * last id received.
	 */
	String id, cat;
	httpfetchasync fetchTask;
	int pastVisiblesItems, visibleItemCount, totalItemCount;
	private int preLast;

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		// Binds the SearchView to this activity's searchable configuration, so a submitted query
		// comes back as an ACTION_SEARCH intent.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// The notification item opens NotificationAct in a new task; every item, this one
		// included, is still passed on to the superclass.
		if (item.getItemId() == R.id.notif)
		{
			Intent intent = new Intent(this, NotificationAct.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// A search intent delivered to this running instance takes the same path as the launch
		// intent; setIntent is not called, so getIntent() still returns the launch intent.
		handleIntent(intent);
	}

	private String getKey(Context context)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// An absent preference and an empty one both yield an empty string.
		String regID = prefs.getString("key", "");
		if (regID.isEmpty())
		{
			Log.i("sss", regID + "Registration not found.");
			return "";
		}
		return regID;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchfeedfrag);
    	toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		toolbar.setTitle("Search Result");
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("SearchResult");
		// skey and url must be set before handleIntent runs, because the task reads both when it
		// builds its request.
		skey = getKey(getApplicationContext());
		url = getResources().getString(R.string.url);
		id = "0";
		list=(RecyclerView)findViewById(R.id.my_recycler_view);
		load = (TextView) findViewById(R.id.textView123);
		nointernet = (TextView)findViewById(R.id.nointernet);
			layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
		// The launch intent is handled last, after the list and the text views it touches are
		// bound.
		handleIntent(getIntent());
	}

	public void onPause()
	{
		super.onPause();
		if (fetchTask != null)
		{
			// A PENDING task is left alone. cancel(true) on a running task interrupts it and skips
			// onPostExecute, so that page is never added. On a FINISHED task it has no effect.
			if (fetchTask.getStatus() == Status.RUNNING || fetchTask.getStatus() == Status.FINISHED)
			{
				fetchTask.cancel(true);
			}

		}
	}

	private void handleIntent(Intent intent)
	{
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			String query = intent.getStringExtra(SearchManager.QUERY);
			getSupportActionBar().setTitle("Result: " + query);
			// Offline, no task starts, the current results stay, and the no-internet notice is
			// shown.
			if (Connect.isinternet(getApplicationContext()))
			{
				Log.d("sss", "Query:" + query);
				    // Each new query starts from page 0 with an empty list, and an existing
				    // adapter is notified at once so the old results disappear before the new task
				    // runs.
				    id = "0";
				    items.clear();
				    if (adap != null) adap.notifyDataSetChanged();
					fetchTask = new httpfetchasync();
					// "Newsfeed" and the query reach doInBackground as arg0[0] and arg0[1].
					fetchTask.execute("Newsfeed", query);
					nointernet.setVisibility(View.GONE);
				}
			else
			{
				nointernet.setVisibility(View.VISIBLE);
			}

		}
	}


	public class httpfetchasync extends AsyncTask<Object, Object, Object>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			load.setVisibility(View.VISIBLE);
		}

		protected void onPostExecute(Object result)
		{
			try {
				// A null json means the request failed, because doInBackground clears it before
				// trying.
				if (json == null)
				{
					load.setVisibility(View.GONE);
					Toast.makeText(getApplicationContext(), "Error in Connection", Toast.LENGTH_LONG).show();
				}
				if (json != null)
				{
				Log.d("sss", json );
				load.setVisibility(View.GONE);
				if (json != null)
				{
					Log.d("sss", json);
					loading = true;
					super.onPostExecute(result);
					try
					{
						JSONArray jsonarray = new JSONArray(json);
					
						// Missing fields become empty strings, except type, image_height and
						// is_offer, which default to "0"; id follows each object, so it ends on
						// the last one.
						for (int i = 0; i < jsonarray.length(); i++)
						{
							items.add(new Item(jsonarray.getJSONObject(i).optString("id", ""), jsonarray.getJSONObject(i).optString("category", ""), jsonarray
									.getJSONObject(i).optString("title", ""), jsonarray.getJSONObject(i).optString("body", ""), jsonarray.getJSONObject(i).optString("link", ""), jsonarray
									.getJSONObject(i).optString("date", ""), jsonarray.getJSONObject(i).optString("image", ""), jsonarray.getJSONObject(i).optString("type", "0"), jsonarray
									.getJSONObject(i).optString("image_height", "0"),jsonarray.getJSONObject(i).optString("is_offer", "0")));
							id = jsonarray.getJSONObject(i).optString("id", "");
							Log.d("sss", "added");
						}
						// Next page starts after the last received id
						Integer id1 = Integer.parseInt(id);
						id1++;
						id = id1.toString();
						Log.d("sss", "Size:" + items.size());
						// The first parsed page creates the adapter over items; later pages only
						// notify it.
						if (list.getAdapter() == null)
						{
							adap = new NewsfeedAdapter(getApplicationContext(), items);
							list.setAdapter(adap);
						} else
						{
							adap.notifyDataSetChanged();
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				
				
			}
				}
				catch (Exception e) {
				
			}

		}

		@Override
		protected Object doInBackground(Object... arg0) {
			// A failed request must not leave the previous search's reply to be parsed again.
			json = null;
			try {
				// Whitespace is stripped from the category, and the key and query are URI-encoded.
				// With id "0", category "Newsfeed" and query "x ray", the path ends
				// cms_feed.php?cat=Newsfeed&key=…&p=0&q=x%20ray.
				get = new HttpGet(url + "/cms_feed.php?cat=" + arg0[0].toString().replaceAll("\\s", "") + "&key=" + Uri.encode(skey) + "&p=" + id.toString() + "&q=" + Uri.encode(arg0[1].toString()));
				HttpParams httpParameters = new BasicHttpParams();
				// The connect and read timeouts are both 10 seconds; a timeout raises an
				// IOException and leaves json null.
				int timeoutConnection = 10000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 10000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				resp = httpClient.execute(get);
				// The body is read whatever the HTTP status, so an error page is stored as well
				// and then fails to parse as an array.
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
