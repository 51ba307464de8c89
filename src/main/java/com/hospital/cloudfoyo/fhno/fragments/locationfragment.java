/*
 * Shows a map route inside a WebView, from the device's last known position to a fixed destination
 * read from string resources. Each resume, and each press of the refresh button, first checks that
 * location is switched on. If it is off, a dialog offers the system location settings; if it is
 * on, a new Play services client is built and connected. The connect callback reads the last fused
 * location and loads a map page, then hides the refresh button on success or shows it on failure.
 * The WebView, progress bar and button are bound in onViewCreated and shared by the lifecycle
 * methods and callbacks.
 */
package com.hospital.cloudfoyo.fhno.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.hospital.cloudfoyo.fhno.R;

public class locationfragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{
    /**
     * Rebuilt on every resume or refresh; its onConnected callback is what leads to
     * displayLocation.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Holds the fix read in displayLocation; it is null when no last location is known.
     */
    private Location mLastLocation;
    WebView web;
    Button refresh;
    ProgressBar bar;
    /**
     * Kept at attach time and used as the context when the client is built.
     */
    private Activity mActivity;
    private AlertDialog.Builder dialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = getActivity();
    }
    @Override
    public void onResume() {
        super.onResume();
        LocationManager lm = null;
        if(lm==null)
            lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The provider results are not kept; the branch below is decided by isLocationEnabled
        // alone, and any exception from these queries is swallowed.
        try{lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
        try{lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}

        // This runs on every resume, so coming back from the settings screen checks the setting
        // again and starts the lookup if location is now on.
        if(!isLocationEnabled(getActivity())){

            //dialog
            dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage("Location Not Enabled");
            dialog.setPositiveButton("Open Location Settings", new DialogInterface.OnClickListener() {
                // On pressing Settings button
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Opens the system location settings; when the user returns, onResume runs and
                    // repeats the check.
                    getActivity().startActivity(myIntent);
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                //on pressing cancel button
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                }
            });
            dialog.show();
        }

        else{

            // bar was bound in onViewCreated, which runs before onResume; the WebView progress
            // callback hides it once a page reaches 100.
            bar.setVisibility(View.VISIBLE);

            // A new client per resume; connect is asynchronous and ends in onConnected or
            // onConnectionFailed.
            buildGoogleApiClient();
            if (mGoogleApiClient != null) {
                mGoogleApiClient.connect();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.location, container, false);


    }

    /**
     * Method to display the location on UI
     * */
    private void displayLocation() {

        // Returns the last cached fix rather than requesting a new one, so it can be null right
        // after location is switched on.
        mLastLocation = LocationServices.FusedLocationApi
                .getLastLocation(mGoogleApiClient);

        if (mLastLocation != null) {


            double latitude = mLastLocation.getLatitude();
            double longitude = mLastLocation.getLongitude();
            String dlat = getResources().getString(R.string.latitude);
            String dlon = getResources().getString(R.string.longitude);
            // The fix becomes the start address and the resource pair the destination; a fix at
            // 12.97, 77.59 gives saddr=12.97,77.59 followed by daddr built from the two resource
            // strings.
            web.loadUrl("http://maps.google.com/maps?saddr=" + latitude + "," + longitude + "&daddr=" + dlat + "," + dlon);
            // Once a route page is loading, there is nothing left for the user to retry.
            refresh.setVisibility(View.GONE);
        } else {
            // With no fix, the refresh button lets the user run the whole check-and-connect
            // sequence again.
            refresh.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity(), "(Couldn't get the location.\nPlease Refresh)", Toast.LENGTH_LONG).show();
            Toast.makeText(getActivity(), "(Couldn't get the location.\nPlease Refresh)", Toast.LENGTH_LONG).show();
            Toast.makeText(getActivity(), "(Couldn't get the location.\nPlease Refresh)", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creating google api client object
     * */
    protected synchronized void buildGoogleApiClient() {
        Log.d("ssss", "Started");
        // The client it replaces is let go, so its callbacks no longer reach this fragment.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        // Registers this fragment for both connection and failure callbacks and requests only the
        // location API.
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }
    @Override
    public void onStart() {
        super.onStart();


    }


    /**
     * Google api callback methods
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnected(Bundle arg0) {


        // Once connected with google api, get the location
        Log.d("sss", "Location connected");
        // displayLocation needs a connected client, so it is reached only through this callback.
        displayLocation();
    }


    @Override
    public void onConnectionSuspended(int arg0) {
    }
    /**
     * Decides from the system setting alone whether location is on, without asking any provider.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;

        // From KitKat on there is a single location mode setting; older versions store the allowed
        // providers as a text list instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // If the setting is missing, locationMode stays 0, which is LOCATION_MODE_OFF, so
                // the method reports location as off.
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        }else{
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // A null or empty provider list means no provider is allowed.
            return !TextUtils.isEmpty(locationProviders);
        }


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound here so that onResume can use bar and the connect callback can use web
        // and refresh.
        web = (WebView) view.findViewById(R.id.webView);
        bar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Drives the bar from page-load progress: a value of 40 shows the bar at 40, and 100 hides
        // it.
        web.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {Log.d("sss",""+progress);
                super.onProgressChanged(view, progress);

                bar.setProgress(progress);
                if (progress == 100) bar.setVisibility(View.GONE);
                else bar.setVisibility(View.VISIBLE);

            }
        });
        // Setting a client keeps page navigation inside this WebView; JavaScript is switched on
        // right after for the map page.
        web.setWebViewClient(new WebViewClient()
        {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("sss", "Completed");
            }
        });web.getSettings().setJavaScriptEnabled(true);
        refresh = (Button) view.findViewById(R.id.button);

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Repeats the onResume check, except that the progress bar is not shown again on
                // this path.
                LocationManager lm = null;
                if(lm==null)
                    lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                try{lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
                try{lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}

                if(!isLocationEnabled(getActivity())){

                    //dialog
                    dialog = new AlertDialog.Builder(getActivity());
                    dialog.setMessage("Location Not Enabled");
                    dialog.setPositiveButton("Open Location Settings", new DialogInterface.OnClickListener() {
                        // On pressing Settings button
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            getActivity().startActivity(myIntent);
                        }
                    });
                    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        //on pressing cancel button
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                        }
                    });
                    dialog.show();
                }

                else{

                    // Each press rebuilds and reconnects the client, so onConnected and
                    // displayLocation run once more.
                    buildGoogleApiClient();
                    if (mGoogleApiClient != null) {
                        mGoogleApiClient.connect();
                    }

                }

            }
        });

    }
}
