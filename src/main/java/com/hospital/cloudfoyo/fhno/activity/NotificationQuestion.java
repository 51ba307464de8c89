/*
 * Opens one question from a notification. The type extra picks the fragment: OpenQuestion when
 * type is user and OpenQuestionDoctor otherwise. The id extra is passed to that fragment as its id
 * argument.
 */
package com.hospital.cloudfoyo.fhno.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.fragments.OpenQuestion;
import com.hospital.cloudfoyo.fhno.fragments.OpenQuestionDoctor;

public class NotificationQuestion  extends ActionBarActivity
{
    String id,type;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notificationactivity);
        id=getIntent().getExtras().getString("id");
        type=getIntent().getExtras().getString("type");
        // Both extras must be present, since a missing type makes equals throw; any value other
        // than user selects the doctor fragment.
        if(type.equals("user")) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            OpenQuestion frag = new OpenQuestion();
            Bundle b = new Bundle();
            b.putString("id", id);
            frag.setArguments(b);
            // replace puts the fragment into the container with id not.
            ft.replace(R.id.not, frag);
            ft.commit();
        }
        else
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            OpenQuestionDoctor frag = new OpenQuestionDoctor();
            Bundle b = new Bundle();
            b.putString("id", id);
            frag.setArguments(b);
            ft.replace(R.id.not, frag);
            ft.commit();
        }

    }
}
