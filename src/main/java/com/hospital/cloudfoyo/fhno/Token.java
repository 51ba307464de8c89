package com.hospital.cloudfoyo.fhno;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class Token {
    public static void storeRegistrationId(Context context, String regId) {
        Log.i("sss", "start");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("key", regId);
        editor.commit();
    }
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String registrationId = prefs.getString("key", "");

        if (registrationId.isEmpty()) {

            Log.i("sss", registrationId+"Registration not found.");

            return "";
        }
        return registrationId;
    }
    public static void storeApprove(Context context, Boolean regId) {
        Log.i("sss", "start");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("appr", regId);
        editor.commit();
    }
    public static Boolean getApprove(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean registrationId = prefs.getBoolean("appr", false);
        return registrationId;
    }
    public static void storeType(Context context, String regId) {
        Log.i("sss", "start");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("type", regId);
        editor.commit();
    }
    public static String getType (Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String registrationId = prefs.getString("type", "");
        if (registrationId.isEmpty()) {
            Log.i("sss", registrationId+"Registration not found.");
            return "";
        }
        return registrationId;
    }
    public static void storeDoctor(Context context, String regId) {
        Log.i("sss", "start");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("drid", regId);
        editor.commit();
    }
    public static String getDoctor(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String registrationId = prefs.getString("drid", "");
        if (registrationId.isEmpty()) {
            Log.i("sss", registrationId+"Registration not found.");
            return "";
        }
        return registrationId;
    }
}
