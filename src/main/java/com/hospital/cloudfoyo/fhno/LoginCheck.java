/*
 * Startup gate that shows the splash layout while it decides where to go, based on the
 * registration id held by Token. With no id it opens LoginActivity. With an id but no connection
 * according to Connect.isinternet, it opens Splash. Otherwise it rechecks the id against
 * key_check.php in the background. A status of "ok" stores approval as true and "pending" stores
 * it as false, and both then open Splash. Any other status clears the id and returns to login.
 */
package com.hospital.cloudfoyo.fhno;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.hospital.cloudfoyo.fhno.cache.Connect;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginCheck extends Activity{
	
	HttpGet get;
	String json;
	HttpResponse resp;
	DefaultHttpClient http;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The client is created before branching because check() uses it from its background task.
		http=new DefaultHttpClient();
		setContentView(R.layout.splashscreen);
		
		if(Token.getRegistrationId(getApplicationContext()).isEmpty())
		{
			startActivity(new Intent(LoginCheck.this,LoginActivity.class));
			finish();
		}
		else 
		{
			if(Connect.isinternet(getApplicationContext()))
			{
				check();
			}
			
			else
			{
				startActivity(new Intent(LoginCheck.this, Splash.class));
				finish();
			}
		}
		
	}
	
	
		void check()
		{
			String url = getResources().getString(R.string.url);
	    	get=new HttpGet(url + "/key_check.php?key="+Uri.encode(Token.getRegistrationId(getApplicationContext())));
	    	new AsyncTask<Object, Object, Object>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
				}
				
				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					
					if(json!=null && !json.equals("null"))
					{
						Log.d("sssCheck",json);
						
						try 
						{
							JSONObject obj=new JSONObject(json);
							// A missing "status" gives "", which falls into the final branch and
							// clears the stored id.
							String status=obj.optString("status");
							if(status.equals("ok"))
							{
								Token.storeApprove(getApplicationContext(), true);
								startActivity(new Intent(LoginCheck.this, Splash.class));
								finish();
								
							}
							else if (status.equals("pending")) 
							{
								Token.storeApprove(getApplicationContext(), false);
								startActivity(new Intent(LoginCheck.this, Splash.class));
								finish();
							}
							else 
							{
								// Clearing the id makes the next launch take the empty-id path
								// straight to LoginActivity.
								Token.storeRegistrationId(getApplicationContext(), "");
								startActivity(new Intent(LoginCheck.this, LoginActivity.class));
								finish();
								
							}
						} 
						
						catch (JSONException e) 
						{
							// An unreadable reply is taken as the server being unreachable.
							e.printStackTrace();
							startActivity(new Intent(LoginCheck.this, Splash.class));
							finish();
						}
					}
					else
					{
						// No reply: start offline, as without a connection.
						startActivity(new Intent(LoginCheck.this, Splash.class));
						finish();
					}
				}
				
				@Override
				protected Object doInBackground(Object... params) {
					try
					{
					 // If this throws IOException, json stays null and onPostExecute opens Splash
					 // without changing the stored approval.
					 resp=http.execute(get);
					json=EntityUtils.toString(resp.getEntity());
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute(null, null, null);
	    	
	    }

	

}
