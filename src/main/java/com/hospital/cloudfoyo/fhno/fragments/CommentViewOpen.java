package com.hospital.cloudfoyo.fhno.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * The comment list opened from a journal comment notification (JournalNotifOpen): arguments "id"
 * and "journal" (the journal as JSON, whose title heads the list). JournalNotifOpen has nothing
 * else to show, so it closes with this dialog.
 */
public class CommentViewOpen extends CommentView {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String journal = getArguments().getString("journal");
        if (journal != null) {
            try {
                title.setText(new JSONObject(journal).optString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Not when the dialog only goes away for a configuration change.
        if (getActivity() != null && !getActivity().isChangingConfigurations()) {
            getActivity().finish();
        }
    }
}
