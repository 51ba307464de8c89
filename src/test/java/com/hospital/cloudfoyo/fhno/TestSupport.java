package com.hospital.cloudfoyo.fhno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import hospital.stubserver.HospitalServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: the stand-in server, signing in, waiting for the app's background work. */
public final class TestSupport {
    public static final String USER_KEY = "demo-user-key";
    public static final String DOCTOR_KEY = "demo-doctor-key";
    public static final String PENDING_KEY = "pending-doctor-key";

    private TestSupport() {
    }

    public static Context context() {
        HospitalServer.startOnce();
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the key, type, doctor id and approval the way LoginActivity does. */
    public static Context signIn(String key, String type, String doctor) {
        Context c = context();
        Token.storeRegistrationId(c, key);
        Token.storeType(c, type);
        Token.storeDoctor(c, doctor);
        Token.storeApprove(c, true);
        return c;
    }

    /** Runs the main looper (and so AsyncTask results and Picasso's posts) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        return controller.setup().get();
    }

    /** The activity that the given one started last, or null. */
    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static void clearPrefs(Context c) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().clear().commit();
    }

    /** Starts the activity with its background work held back, then leaves it: a user who goes before it loads. */
    public static <T extends Activity> ActivityController<T> leftWhileLoading(Class<T> cls, Intent intent) {
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        try {
            return Robolectric.buildActivity(cls, intent).setup().pause().stop();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    /** Makes the view of the fragment in content_sub again, as coming back to it from the back stack does. */
    public static void remakeView(FragmentActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.content_sub);
        a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
    }

    /** Every media player made from now on, each failing the test when used in a state that does not allow it. */
    public static List<ShadowMediaPlayer> strictPlayers() {
        List<ShadowMediaPlayer> made = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            made.add(shadow);
        });
        return made;
    }

    /** A recorder whose prepare fails, as on a device whose storage can't be written. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        @Override
        @Implementation
        protected void prepare() {
            TestSupport.<RuntimeException>raise(new IOException("storage not writable"));
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void raise(Throwable t) throws E {
        throw (E) t;
    }
}
