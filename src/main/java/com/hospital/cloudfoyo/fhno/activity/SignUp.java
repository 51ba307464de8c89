/*
 * Runs a sign-up screen that collects a name, phone, email and registration type, plus a
 * registration id and department when the type is office bearer. On creation it starts fetchdept,
 * which loads departments and an optional custom field from the server into two spinners. Spinner
 * listeners keep the chosen indexes in pos, dpos and cuspos. Submit checks the fields in a fixed
 * order, then upload builds a URL-encoded form body in sb and starts fetch to post it. When the
 * server answers "ok", the returned key and user type are stored and the login screen opens;
 * otherwise the server's message is shown.
 */
package com.hospital.cloudfoyo.fhno.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.hospital.cloudfoyo.fhno.LoginActivity;
import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.Token;
import com.hospital.cloudfoyo.fhno.adapter.SpinnerSignUpadapter;
import com.hospital.cloudfoyo.fhno.adapter.SpinnerSignUpadapter1;
import com.hospital.cloudfoyo.fhno.cache.Connect;
import com.hospital.cloudfoyo.fhno.item.SpinnerItem;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class SignUp extends ActionBarActivity {
    EditText name, phone, email, regid;
    Button submit;
    Spinner type, dept;
    Toolbar toolbar;
    String baseurl;
    StringBuilder sb;
    /**
     * Shown labels for the type spinner; arr below holds the values actually sent, read with the
     * same index pos, so pos 1 shows "FHNO Office Bearer" but sends "Doctor".
     */
    ArrayList<String> ar;
    ArrayList<String> arr;
    /**
     * Department items with a placeholder at index 0; stays null until fetchdept parses a
     * response.
     */
    ArrayList<SpinnerItem> arrayList;
    /**
     * Custom-field entries, label first and values after; null when the server sends no
     * field_label, and the submit checks rely on that null.
     */
    ArrayList<SpinnerItem> arcustom;
    /**
     * Index chosen in the type spinner; 0 is the "Please Choose Type" placeholder, which submit
     * rejects.
     */
    int pos;
    int dpos;
    ImageView imarrow;
    Spinner custom;
    int cuspos = 0;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);
        baseurl = getResources().getString(R.string.url);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        name = (EditText) findViewById(R.id.editText5);
        phone = (EditText) findViewById(R.id.editText6);
        email = (EditText) findViewById(R.id.editText7);
        regid = (EditText) findViewById(R.id.editText8);
        custom = (Spinner) findViewById(R.id.spinner6);
        submit = (Button) findViewById(R.id.button1);
        imarrow = (ImageView) findViewById(R.id.imageView16);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Sign Up");
        type = (Spinner) findViewById(R.id.spinner4);
        dept = (Spinner) findViewById(R.id.spinner5);
        // Without a connection neither list is loaded, so arrayList and arcustom stay null.
        if (Connect.isinternet(getApplicationContext())) {
            fetchdept fetcht = new fetchdept();
            fetcht.execute();
        } else {
            Toast.makeText(getApplicationContext(), "error in connection", Toast.LENGTH_LONG).show();
        }
        ar = new ArrayList<String>();
        ar.add("Please Choose Type");
        ar.add("FHNO Office Bearer");
        ar.add("FHNO Member");
        arr = new ArrayList<String>();
        arr.add("Please Choose Type");
        arr.add("Doctor");
        arr.add("User");
        // Only ar is attached to a spinner; arr is used just for lookups by the same index.
        SpinnerSignUpadapter arrayAdapter = new SpinnerSignUpadapter(getApplicationContext(), ar);
        type.setAdapter(arrayAdapter);
        dept.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                dpos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        custom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                cuspos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("sss", "Position" + position);
                pos = position;
                // Picking the placeholder leaves the office-bearer fields as they were, so they
                // still show whatever the previous choice set.
                if (position != 0) {
                    // Office bearers must also give a registration id and department
                    if (ar.get(position).equals("FHNO Office Bearer")) {
                        regid.setVisibility(View.VISIBLE);
                        dept.setVisibility(View.VISIBLE);
                        imarrow.setVisibility(View.VISIBLE);
                    } else {
                        regid.setVisibility(View.GONE);
                        dept.setVisibility(View.GONE);
                        imarrow.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Starts on the placeholder, so pos stays 0 until the user picks a type.
        type.setSelection(0);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure, so each branch shows one
                // error. The only paths that reach upload are the last else of the office-bearer
                // branch and the final else.
                if (name.getText().toString().length() == 0) {
                    name.setError("Required Error");
                    name.requestFocus();
                } else if (pos == 0) {
                    Toast.makeText(getApplicationContext(), "Please select type", Toast.LENGTH_LONG).show();
                } else if (phone.getText().toString().length() != 10) {
                    phone.setError("Enter 10 digit mobile number");
                    phone.requestFocus();
                } else if (!(Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches())) {
                    email.setError("Invalid email id");
                    email.requestFocus();
                } else if (dept.getVisibility() == View.VISIBLE && dpos == 0) {
                    Toast.makeText(getApplicationContext(), "Please Select Department", Toast.LENGTH_LONG).show();
                } else if (regid.getVisibility() == View.VISIBLE) {
                    if (regid.getText().toString().length() == 0) {
                        regid.setError("Required Field");
                        regid.requestFocus();
                    } else if (custom.getVisibility() == View.VISIBLE && arcustom != null && cuspos == 0) {
                        Toast.makeText(getApplicationContext(), "Choose " + arcustom.get(0).getName(), Toast.LENGTH_LONG).show();
                    } else
                        upload();
                } else if (custom.getVisibility() == View.VISIBLE && arcustom != null && cuspos == 0) {
                    Toast.makeText(getApplicationContext(), "Choose " + arcustom.get(0).getName(), Toast.LENGTH_LONG).show();
                } else
                    upload();
            }
        });
    }

    // URL-encodes a form value
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so in practice this branch is never taken and the raw
            // value is never sent.
            return value;
        }
    }

    /**
     * Builds the form body from the current fields and indexes, then posts it. Fields are joined
     * with "&", so without a custom field the body ends in a trailing "&". For example, name "Ann
     * Lee" with pos 2 gives "name=Ann+Lee&registration_type=User&mobile=...&email=...&".
     */
    void upload() {
        sb = new StringBuilder();
        sb.append("name=" + encode(name.getText().toString()) + "&");
        sb.append("registration_type=" + encode(arr.get(pos)) + "&");
        Log.d("sss", ar.get(pos));
        if (ar.get(pos).equals("FHNO Office Bearer")) {
            sb.append("reg_id=" + encode(regid.getText().toString()) + "&");
            // Sends the department's id, not its shown name, taken from the item at the spinner
            // position dpos.
            sb.append("designation=" + encode(arrayList.get(dpos).getId()) + "&");
        }
        sb.append("mobile=" + encode(phone.getText().toString()) + "&");
        sb.append("email=" + encode(email.getText().toString()) + "&");
        if (arcustom != null) {
            // Sends the value's text rather than its numbered id. Submit blocks cuspos 0 while the
            // spinner is visible, so the label itself is not sent then.
            sb.append("cf1_value=" + encode(arcustom.get(cuspos).getName()));
        }
        if (Connect.isinternet(getApplicationContext())) {
            fetch fetcht = new fetch();
            fetcht.execute();
        } else {
            Toast.makeText(getApplicationContext(), "error in connection", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the department list and the optional custom field with a plain GET, then fills both
     * spinners on the UI thread.
     */
    class fetchdept extends AsyncTask<String, Object, String> {
        Dialog d;
        HttpURLConnection urlConnection;
        String line;

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(baseurl + "/list_departments.php?key=");
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = urlConnection.getInputStream();
                BufferedInputStream buf = new BufferedInputStream(in);
                ByteArrayBuffer ar = new ByteArrayBuffer(50);
                // Reads one byte at a time into a buffer that grows as needed. After that, new
                // String decodes the bytes with the platform's default charset.
                while (true) {
                    int c = buf.read();
                    if (c == -1) {
                        break;
                    } else {
                        ar.append((byte) c);
                    }
                }
                line = new String(ar.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, so the connection is released even when reading
                // throws.
                urlConnection.disconnect();
            }
            // On any exception line stays null, and onPostExecute reports that as a connection
            // error.
            return line;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (d != null)
                d.dismiss();
            if (s != null) {
                Log.d("sss", s);
                try {
                    // Id "0" marks the placeholder; upload would send it as the designation if
                    // dpos were 0, but submit blocks that while the spinner is visible.
                    arrayList = new ArrayList<SpinnerItem>();
                    arrayList.add(new SpinnerItem("0", "Please Choose Department"));
                    JSONObject obj = new JSONObject(s);
                    // Optional custom field: its label is the first entry, followed by its values
                    if (obj.has("field_label")) {
                        arcustom = new ArrayList<SpinnerItem>();
                        arcustom.add(new SpinnerItem("0",obj.optString("field_label")));
                        JSONArray jsonArray = obj.optJSONArray("field_values");
                        // Value ids start at 1 so each matches its list index; field_values
                        // ["A","B"] gives label(0), A(1), B(2).
                        for (int k = 0; k < jsonArray.length(); k++) {
                            arcustom.add(new SpinnerItem("" + (k + 1), jsonArray.getString(k)));
                        }
                        SpinnerSignUpadapter1 spinneradapter1 = new SpinnerSignUpadapter1(getApplicationContext(), arcustom);
                        custom.setAdapter(spinneradapter1);
                    } else
                        custom.setVisibility(View.GONE);
                    // getJSONArray throws if "departments" is absent, which ends up in the catch
                    // below. In that case arcustom may already be set while dept gets no adapter.
                    JSONArray array = obj.getJSONArray("departments");
                    for (int i = 0; i < array.length(); i++) {
                        arrayList.add(new SpinnerItem(array.getJSONObject(i).optString("id"), array
                                .getJSONObject(i).optString("name")));
                    }
                    SpinnerSignUpadapter1 spinneradapter = new SpinnerSignUpadapter1(getApplicationContext(), arrayList);
                    dept.setAdapter(spinneradapter);

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error in Connection", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Error in Connection", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a full-screen loading overlay that cannot be dismissed by touch or back, so
            // the form is blocked until onPostExecute dismisses it.
            d = new Dialog(SignUp.this, R.style.MyTransparentDialog);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.loadingoverlay);
            d.setCanceledOnTouchOutside(false);
            d.setCancelable(false);
            d.show();
        }
    }

    /**
     * Posts the form body held in sb and handles the registration result.
     */
    class fetch extends AsyncTask<String, Object, String> {
        Dialog d;
        HttpURLConnection urlConnection;
        String line;

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(baseurl + "/user_register.php");
                urlConnection = (HttpURLConnection) url.openConnection();
                // Enabling output makes HttpURLConnection send a POST, with sb as the request
                // body.
                urlConnection.setDoOutput(true);
                // The body must be fully built before this task starts; upload fills sb just
                // before calling execute.
                urlConnection.getOutputStream().write(sb.toString().getBytes("UTF-8"));
                InputStream in = urlConnection.getInputStream();
                BufferedInputStream buf = new BufferedInputStream(in);
                ByteArrayBuffer ar = new ByteArrayBuffer(50);
                while (true) {
                    int c = buf.read();
                    if (c == -1) {
                        break;
                    } else {
                        ar.append((byte) c);
                    }
                }
                line = new String(ar.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                urlConnection.disconnect();
            }
            return line;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (d != null)
                d.dismiss();
            if (s != null) {
                Log.d("sss", s);
                try {
                    JSONObject obj = new JSONObject(s);
                    // getString throws if "status" is missing, so such a reply falls into the
                    // catch and shows the connection error.
                    if (obj.getString("status").equals("ok")) {
                        // Only the "ok" branch stores anything. The key and user_type are
                        // required, so a missing one throws into the catch, while doctor_id is
                        // stored only when present.
                        Token.storeRegistrationId(getApplicationContext(), obj.getString("key"));
                        Token.storeType(getApplicationContext(), obj.getString("user_type"));
                        if (obj.has("doctor_id")) {
                            Token.storeDoctor(getApplicationContext(), obj.optString("doctor_id"));
                        }
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing login
                        // screen, and EXIT1 is passed along for that screen to read.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT1", true);
                        startActivity(intent);
                        // Finishing removes the sign-up screen, so back does not return to the
                        // form.
                        finish();
                    } else {
                        // The server's message is shown as is, or an empty toast if the reply has
                        // no "message".
                        Toast.makeText(getApplicationContext(), obj.optString("message"), Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error in Connecton", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Error in Connecton", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same blocking overlay as in fetchdept, dismissed in onPostExecute whether the post
            // succeeds or fails.
            d = new Dialog(SignUp.this, R.style.MyTransparentDialog);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.loadingoverlay);
            d.setCanceledOnTouchOutside(false);
            d.setCancelable(false);
            d.show();
        }
    }
}
