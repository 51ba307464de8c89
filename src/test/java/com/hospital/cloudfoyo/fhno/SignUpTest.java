/*
 * Walks SignUp from the LoginActivity link through its validation and the server's answer. Each
 * case fills fields and spinners through small helpers that idle the main looper. submit then
 * returns the toast that the click produced. A successful sign-up finishes SignUp and starts
 * LoginActivity with EXIT1. backThroughLogin follows that through LoginCheck to the next screen,
 * and the tests then read what Token stored.
 */
package com.hospital.cloudfoyo.fhno;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.hospital.cloudfoyo.fhno.activity.SignUp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import static com.hospital.cloudfoyo.fhno.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up from the login screen, its validation, and the way back through LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @After
    public void resetServer() throws Exception {
        new URL("http://www.hospital.example/services/admin/reset.php").openStream().close();
    }

    private SignUp openSignUp() {
        // Starts the server before the login screen is built.
        context();
        LoginActivity login = start(LoginActivity.class, null);
        login.findViewById(R.id.textView24).performClick();
        SignUp s = start(SignUp.class, nextStarted(login));
        Spinner dept = (Spinner) s.findViewById(R.id.spinner5);
        // Departments load in the background and the spinner has no adapter until they arrive, so
        // tests begin only after that.
        waitFor(() -> dept.getAdapter() != null);
        return s;
    }

    private static void pick(SignUp s, int spinner, int position) {
        ((Spinner) s.findViewById(spinner)).setSelection(position);
        // Idles the main looper so anything posted in reaction to the selection has run before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(SignUp s, int field, String text) {
        ((EditText) s.findViewById(field)).setText(text);
    }

    private static String submit(SignUp s) {
        // Clears earlier toasts so the returned text belongs to this submit.
        ShadowToast.reset();
        s.findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static CharSequence error(SignUp s, int field) {
        return ((EditText) s.findViewById(field)).getError();
    }

    /** Follows the sign-up's return (LoginActivity with EXIT1) on to where LoginCheck routes the new key. */
    private static Intent backThroughLogin(SignUp s) {
        waitFor(s::isFinishing);
        Intent back = nextStarted(s);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("EXIT1", false));
        LoginActivity login = start(LoginActivity.class, back);
        Intent next = nextStarted(login);
        assertEquals(LoginCheck.class.getName(), next.getComponent().getClassName());
        // Once LoginCheck's intent is taken, nothing else may be queued: LoginActivity started
        // exactly one activity.
        assertNull("LoginActivity starts only LoginCheck", nextStarted(login));
        LoginCheck check = start(LoginCheck.class, next);
        // Waits for LoginCheck to route the stored key and finish before reading what it started.
        waitFor(check::isFinishing);
        return nextStarted(check);
    }

    @Test
    public void memberSignsUpAndIsApproved() {
        SignUp s = openSignUp();
        type(s, R.id.editText5, "Asha Nair");
        pick(s, R.id.spinner4, 2); // FHNO Member
        type(s, R.id.editText6, "9847000099");
        type(s, R.id.editText7, "asha@example.com");
        pick(s, R.id.spinner6, 1);
        submit(s);
        assertEquals(Splash.class.getName(), backThroughLogin(s).getComponent().getClassName());
        Context c = context();
        // A non-empty key must be stored, and a member is approved at once.
        assertTrue(Token.getRegistrationId(c).length() > 0);
        assertEquals("user", Token.getType(c));
        assertTrue(Token.getApprove(c));
    }

    @Test
    public void eachBadInputShowsItsMessage() {
        SignUp s = openSignUp();
        // Five department entries and four membership entries are expected before any check.
        assertEquals(5, ((Spinner) s.findViewById(R.id.spinner5)).getAdapter().getCount());
        assertEquals(4, ((Spinner) s.findViewById(R.id.spinner6)).getAdapter().getCount());
        // Each submit reports the first failing rule, either as a field error or as a toast. The
        // order traced here is name, type, mobile length, email, then membership type.
        submit(s);
        assertEquals("Required Error", error(s, R.id.editText5));
        type(s, R.id.editText5, "Dr Meera");
        assertEquals("Please select type", submit(s));
        pick(s, R.id.spinner4, 2);
        type(s, R.id.editText6, "98470");
        submit(s);
        assertEquals("Enter 10 digit mobile number", error(s, R.id.editText6));
        type(s, R.id.editText6, "9847000088");
        type(s, R.id.editText7, "meera@");
        submit(s);
        assertEquals("Invalid email id", error(s, R.id.editText7));
        type(s, R.id.editText7, "meera@example.com");
        assertEquals("Choose Membership Type", submit(s));
        // Switching to office bearer brings in department and registration checks ahead of the
        // membership type.
        pick(s, R.id.spinner4, 1); // FHNO Office Bearer: department and registration id too
        assertEquals("Please Select Department", submit(s));
        pick(s, R.id.spinner5, 1);
        submit(s);
        assertEquals("Required Field", error(s, R.id.editText8));
        type(s, R.id.editText8, "TCMC-4411");
        // With those filled in, the membership type is again the only missing choice, and SignUp
        // stays open.
        assertEquals("Choose Membership Type", submit(s));
        assertFalse(s.isFinishing());
    }

    @Test
    public void officeBearerSignsUpPending() {
        SignUp s = openSignUp();
        type(s, R.id.editText5, "Dr Meera");
        pick(s, R.id.spinner4, 1);
        type(s, R.id.editText6, "9847000011"); // a doctor's number already registered
        type(s, R.id.editText7, "meera@example.com");
        pick(s, R.id.spinner5, 1);
        type(s, R.id.editText8, "TCMC-4411");
        pick(s, R.id.spinner6, 2);
        submit(s);
        // The duplicate number is rejected in a toast that arrives later, so the test waits for
        // it; SignUp stays open for another try.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("This mobile number is already registered", ShadowToast.getTextOfLatestToast());
        assertFalse(s.isFinishing());

        // The same form is submitted again with only the number changed.
        type(s, R.id.editText6, "9847000088");
        submit(s);
        assertEquals(Splash.class.getName(), backThroughLogin(s).getComponent().getClassName());
        Context c = context();
        assertEquals("doctor", Token.getType(c));
        assertTrue(Token.getDoctor(c).length() > 0);
        // An office bearer is stored as a doctor with a doctor id, but not approved.
        assertFalse(Token.getApprove(c));
    }

    @Test
    public void memberSignsUpWhenTheDepartmentsFailedToLoad() {
        context();
        // Marks the server down before SignUp starts, so the department load ends in the
        // connection toast; the mark is cleared before submitting.
        System.setProperty("hospital.stubserver.down", "true");
        SignUp s = start(SignUp.class, null);
        waitFor(() -> ShadowToast.showedToast("Error in Connection"));
        System.clearProperty("hospital.stubserver.down");
        type(s, R.id.editText5, "Meera Pillai");
        pick(s, R.id.spinner4, 2); // FHNO Member
        type(s, R.id.editText6, "9847000077");
        type(s, R.id.editText7, "meera@example.com");
        // A member needs no department, so sign-up completes even without the department list.
        submit(s);
        assertEquals(Splash.class.getName(), backThroughLogin(s).getComponent().getClassName());
    }
}
