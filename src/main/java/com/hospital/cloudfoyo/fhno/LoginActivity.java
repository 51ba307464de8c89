/*
 * Login screen that takes a product key and checks it against the server's key_check.php before
 * letting the user in. If a key is already saved under "key" in the default shared preferences,
 * onCreate skips the form and goes straight to Splash. An "EXIT1" extra instead hands control to
 * LoginCheck. The login button, the keyboard Done action and the Enter key all call check().
 * check() builds the request into the get field, and its background task writes the reply into the
 * json field, which onPostExecute then reads on the UI thread. On an "ok" status the key and the
 * server's user details are stored before Splash opens.
 */
package com.hospital.cloudfoyo.fhno;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.hospital.cloudfoyo.fhno.activity.SignUp;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
ProgressDialog prog=null;
	
	GoogleCloudMessaging gcm;
	String regid, skey;
	Button login;
	EditText key;
	TextView signup;
	 String url;
	 MultipartEntityBuilder mult;
	 HttpGet get;
	 HttpResponse resp;
	 DefaultHttpClient http;
	 String json;
	/**
	 * Writes the key under "key" in this activity's default shared preferences. commit() writes
	 * synchronously, so the value is saved before the caller moves to the next screen.
	 */
	private void storeRegistrationId(Context context, String regId) {
		Log.i("sss", "start");
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("key", regId);
		editor.commit();
		
	}
	
/**
 * Returns the saved key, or an empty string when none is stored. onCreate uses the empty string to
 * decide whether the login form is needed.
 */
private String getRegistrationId(Context context) {
	    SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(this);
	    String registrationId = prefs.getString("key", "");
	    if (registrationId.isEmpty()) {
	        Log.i("sss", registrationId+"Registration not found.");
	        return "";
	    }else{
	    	
	    	return registrationId;
	    }
	}
	 
	 
	 
	    @Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.login);
			 // When "EXIT1" is true, the activity hands off to LoginCheck with
			 // FLAG_ACTIVITY_CLEAR_TOP and returns early, so none of the views below are wired up.
			 boolean logout= getIntent().getBooleanExtra("EXIT1", false);
			if(logout){
				Intent i=new Intent(LoginActivity.this,LoginCheck.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
				return;
			}
			
			signup=(TextView) findViewById(R.id.textView24);
			
			
			signup.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i=new Intent(LoginActivity.this,SignUp.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
			});
			
			
			
			
			url = getResources().getString(R.string.url);
			// A non-empty saved key means a login already succeeded, so the form is skipped and
			// this activity finishes after starting Splash.
			skey = getRegistrationId(getApplicationContext());
			
			if (!(skey.isEmpty() )) 
			{
				
				Intent i = new Intent(LoginActivity.this, Splash.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			
			}
			else
			{
				// The form, the HTTP client and the listeners are set up only in this branch.
				// check() depends on key, url and http, all of which are assigned by this point.
				login=(Button)findViewById(R.id.button1);
				key=(EditText) findViewById(R.id.editText);
				http = new DefaultHttpClient();
				
				
				key.setFocusableInTouchMode(true);
			    key.requestFocus();
			    
			    key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			        @Override
			        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			            if (actionId == EditorInfo.IME_ACTION_DONE) 
			            {
			            	check();
			            }
			            
			            // Returning false leaves the editor's default Done handling in place after
			            // check() has been started.
			            return false;
			        }
			    });
			    
			    key.setOnKeyListener(new View.OnKeyListener() {

			        @Override
			        public boolean onKey(View v, int keyCode, KeyEvent event) {
			            boolean ret = false;
			            // submit on Enter key-down (without Shift); the done action comes through onEditorAction
			            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && !event.isShiftPressed()) {
			                check();
			                ret = true;
			            }
			            return ret;
			        }
			    });
			    
			    
			    
			    
			    
			    mult=MultipartEntityBuilder.create();
			    mult.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				 mult.addPart("name", new StringBody("aafa",ContentType.MULTIPART_FORM_DATA));
			     
				 
				    login.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							check();
						}
					});
				    
			}
			
		}
	    
	    void check()
	    {
	    	// skey keeps the typed key so a successful reply can save it. The request reads the
	    	// field again and percent-encodes it; for example, "ab c" is sent as key=ab%20c.
	    	skey=key.getText().toString();
	    	get=new HttpGet(url + "/key_check.php?key="+Uri.encode(key.getText().toString()));
	    	new AsyncTask<Object, Object, Object>()
			{
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// The dialog is shown on the UI thread before the request starts and is
					// dismissed at the start of onPostExecute, whatever the outcome.
					prog= ProgressDialog.show(LoginActivity.this, "Checking", "Please Wait ...", true);
				}
				
				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					prog.dismiss();
					// json stays null when the request throws IOException. The literal text "null"
					// is also treated as no reply, and either case shows the connection error.
					if(json!=null && !json.equals("null"))
					{
						Log.d("sss",json);
						
						try 
						{
							JSONObject obj=new JSONObject(json);
							// optString returns "" when "status" is missing, so any reply without
							// "ok" lands in the recheck-key branch.
							if(obj.optString("status").equals("ok"))
							{
								Token.storeApprove(getApplicationContext(), true);
								storeRegistrationId(getApplicationContext(), skey);
								
								// getString throws JSONException if "user_type" is absent. That
								// exception is caught below, after approval and the key have
								// already been stored, so Splash is not opened.
								Token.storeType(getApplicationContext(), obj.getString("user_type"));
								
								// doctor_id is optional and is saved only when the reply contains
								// it.
								if(obj.has("doctor_id"))
								{
									Token.storeDoctor(getApplicationContext(), obj.optString("doctor_id"));
								}
								Toast.makeText(LoginActivity.this, "Successfully Registered", Toast.LENGTH_SHORT).show();
								startActivity(new Intent(LoginActivity.this, Splash.class));
								finish();
								
							}
							
							else 
							{
								Toast.makeText(LoginActivity.this, "Please recheck product key", Toast.LENGTH_SHORT).show();;
							}
						} 
						
						catch (JSONException e) 
						{
							e.printStackTrace();
						}
					}
					else 
					{
						Toast.makeText(LoginActivity.this, "Error in Connection", Toast.LENGTH_SHORT).show();;
					}
				}
				
				@Override
				protected Object doInBackground(Object... params) {
					try
					{
					 // This runs on a worker thread, using the client and request already built on
					 // the UI thread.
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
	    
	    public class keycheckhttp extends AsyncTask<Object, Object, String>
		
		
		{
			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
			}
			
			@Override
			protected String doInBackground(Object... params) {
				return null;
			}
		}
	    
	    
	   
	
	

}
