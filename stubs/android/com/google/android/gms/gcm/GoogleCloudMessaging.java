/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging: the push
 * client is not served, so this plain class gives only the members the app calls (Splash,
 * GcmIntentService). register() makes a registration id on the device (a random UUID kept in
 * the app's SharedPreferences, so it stays the same across calls); getMessageType() reads the
 * push intent's "message_type" extra, a push without one being a plain message.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String PREFS = "com.google.android.gms.gcm";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String regid = prefs.getString(KEY_REGISTRATION_ID, "");
        if (regid.isEmpty()) {
            regid = UUID.randomUUID().toString();
            if (!prefs.edit().putString(KEY_REGISTRATION_ID, regid).commit()) {
                throw new IOException("SERVICE_NOT_AVAILABLE");
            }
        }
        return regid;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
