package com.hospital.cloudfoyo.fhno.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Hand the push over to GcmIntentService, holding a wake lock until it calls
        // completeWakefulIntent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        // A result can only be set on an ordered broadcast (as GCM's is); a plain
        // sendBroadcast or a direct onReceive call has none to set.
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }
}
