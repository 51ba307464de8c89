/*
 * Tests the start routing of LoginCheck and the key check in LoginActivity against the local
 * server. A key is either stored directly through Token for LoginCheck to route, or typed into
 * LoginActivity and submitted. Each case then reads the next started activity and what Token kept.
 * The property that marks the server down is cleared after each test.
 */
package com.hospital.cloudfoyo.fhno;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.hospital.cloudfoyo.fhno.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** LoginCheck routes the start, LoginActivity checks a typed key. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    @After
    public void serverUp() {
        System.clearProperty("hospital.stubserver.down");
    }

    /** The README's start command runs this: a fresh install reaches the login screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void freshInstallShowsLogin() throws Exception {
        context();
        // With no key stored, LoginCheck has started LoginActivity by the end of setup, without
        // waiting for the server.
        LoginCheck check = start(LoginCheck.class, null);
        Intent next = nextStarted(check);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = start(LoginActivity.class, next);
        assertNotNull(login.findViewById(R.id.editText));
        // NATIVE graphics and the fixed 360x640dp xhdpi screen give the decor view a real size and
        // real pixels for the PNG.
        screenshot(login, new File("target/screen.png"));
        System.out.println("Showing: " + login.getClass().getName() + " (target/screen.png)");
    }

    private Intent routeWithKey(String key) {
        Context c = context();
        // Only the key is stored; the approval read afterwards is what LoginCheck stores from the
        // server's answer, true for USER_KEY and false for PENDING_KEY.
        Token.storeRegistrationId(c, key);
        LoginCheck check = start(LoginCheck.class, null);
        waitFor(check::isFinishing);
        return nextStarted(check);
    }

    @Test
    public void approvedAndPendingKeysGoToSplash() {
        assertEquals(Splash.class.getName(), routeWithKey(USER_KEY).getComponent().getClassName());
        assertTrue(Token.getApprove(context()));
        // The pending key still reaches Splash; only the approval flag differs.
        assertEquals(Splash.class.getName(), routeWithKey(PENDING_KEY).getComponent().getClassName());
        assertFalse(Token.getApprove(context()));
    }

    @Test
    public void unknownKeyIsClearedAndGoesToLogin() {
        assertEquals(LoginActivity.class.getName(), routeWithKey("no-such-key").getComponent().getClassName());
        // The unknown key is wiped from Token as well as sent to login.
        assertEquals("", Token.getRegistrationId(context()));
    }

    private LoginActivity typeKey(String key) {
        context();
        LoginActivity login = start(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.editText)).setText(key);
        // Returns right after the click; callers wait for a toast or for the activity to finish.
        login.findViewById(R.id.button1).performClick();
        return login;
    }

    @Test
    public void goodKeyLogsIn() {
        LoginActivity login = typeKey(DOCTOR_KEY);
        waitFor(login::isFinishing);
        assertEquals(Splash.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(DOCTOR_KEY, Token.getRegistrationId(login));
        assertEquals("doctor", Token.getType(login));
        // The doctor id comes back with the key, "11" for this doctor.
        assertEquals("11", Token.getDoctor(login));
    }

    @Test
    public void wrongKeyAndStoppedServerShowTheirMessages() {
        LoginActivity login = typeKey("wrong-key");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Please recheck product key", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        System.setProperty("hospital.stubserver.down", "true");
        // Clears the wrong-key toast so the next wait sees only the new one.
        ShadowToast.reset();
        typeKey(USER_KEY);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error in Connection", ShadowToast.getTextOfLatestToast());
        // A failed connection stores no key.
        assertEquals("", Token.getRegistrationId(context()));
    }

    @Test
    public void serverThatDoesNotAnswerKeepsTheKeyAndStartsSplash() {
        System.setProperty("hospital.stubserver.down", "true");
        // Unlike an unknown key, a key that cannot be checked is kept, and the app goes on to
        // Splash.
        assertEquals(Splash.class.getName(), routeWithKey(USER_KEY).getComponent().getClassName());
        assertEquals(USER_KEY, Token.getRegistrationId(context()));
    }
}
