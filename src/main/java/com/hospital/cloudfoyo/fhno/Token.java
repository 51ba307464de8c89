/*
 * Saves and reads back four app settings in the default SharedPreferences: a registration id, an
 * approval flag, a type string and a doctor id. Each value has a static store/get pair that uses
 * its own key ("key", "appr", "type", "drid"). Each store method writes with commit, so a get
 * called right after it in the same process sees the new value. When nothing is stored, the string
 * getters return an empty string and getApprove returns false.
 */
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
        // commit writes synchronously and returns whether the write succeeded; that result is not
        // checked here.
        editor.commit();
    }
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key gives the default "", so an unset id and an empty stored id look the same
        // to callers. In SharedPreferences, putString with null removes the key, so it also reads
        // back as "".
        String registrationId = prefs.getString("key", "");

        if (registrationId.isEmpty()) {

            Log.i("sss", registrationId+"Registration not found.");

            return "";
        }
        return registrationId;
    }
    public static void storeApprove(Context context, Boolean approved) {
        Log.i("sss", "start");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // putBoolean takes a primitive, so a null approved value throws NullPointerException when
        // it is unboxed, and nothing is written.
        editor.putBoolean("appr", approved);
        editor.commit();
    }
    public static Boolean getApprove(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns false until storeApprove has been called at least once.
        Boolean approved = prefs.getBoolean("appr", false);
        return approved;
    }
    public static void storeType(Context context, String type) {
        Log.i("sss", "start");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("type", type);
        editor.commit();
    }
    public static String getType (Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Works like getRegistrationId: an unset or empty type is logged and returned as "".
        String type = prefs.getString("type", "");
        if (type.isEmpty()) {
            Log.i("sss", type+"Registration not found.");
            return "";
        }
        return type;
    }
    public static void storeDoctor(Context context, String doctorId) {
        Log.i("sss", "start");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("drid", doctorId);
        editor.commit();
    }
    public static String getDoctor(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Works like getRegistrationId: an unset or empty doctor id is logged and returned as "".
        String doctorId = prefs.getString("drid", "");
        if (doctorId.isEmpty()) {
            Log.i("sss", doctorId+"Registration not found.");
            return "";
        }
        return doctorId;
    }
}
