/*
 * Drives the SignIn and Register screens under Robolectric against a local SiteStub server. Each
 * test starts a fresh stub, points the "site" system property at it and prepares the phone. It
 * then types into fields, clicks, and reads the toast the app shows. The stub's received list is
 * used to count and inspect the form bodies the app actually posted.
 */
package com.dorlator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    SiteStub site;

    @Before
    public void startSiteAndPhone() throws Exception {
        // Port 0 lets the system pick a free port, and port() reports the one bound, so the URL
        // can only be built after the stub starts.
        site = new SiteStub(0);
        System.setProperty("site", "http://127.0.0.1:" + site.port() + "/m");
        StartApp.preparePhone();
    }

    @After
    public void stopSite() {
        // Stopping the server and clearing the property keeps one test's server and base URL from
        // reaching the next test.
        site.stop();
        System.clearProperty("site");
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    // Clicks and idles the main looper until the answer's toast shows
    static String click(Activity activity, int id) throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        // Waits until the toast count moves past the count taken before the click, polling up to
        // 500 times at 20 ms, about 10 seconds. The sleep gives the request off the main thread
        // time to finish, and idling the main looper runs what it posted back, which is where the
        // toast appears.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Success means the screen started TabNavigation as its next activity and finished itself, so
     * back does not return to the form.
     */
    static void assertStartedHome(Activity activity) {
        assertEquals(TabNavigation.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registerThenSignIn() throws Exception {
        Register register = Robolectric.setupActivity(Register.class);
        type(register, R.id.username, "olds442");
        type(register, R.id.email, "olds442@example.com");
        type(register, R.id.password1, "cutlass");
        type(register, R.id.password2, "cutlas");
        assertEquals("Registration failed: The passwords do not match", click(register, R.id.btnRegister));
        assertFalse(register.isFinishing());
        type(register, R.id.password2, "cutlass");
        assertEquals("Registration successful", click(register, R.id.btnRegister));
        assertStartedHome(register);
        // Index 1 is the accepted registration, because the refused attempt was posted first;
        // splitting on '&' counts its form fields.
        assertEquals(6, site.received.get(1).split("&").length);

        SignIn signIn = Robolectric.setupActivity(SignIn.class);
        type(signIn, R.id.username, "olds442");
        type(signIn, R.id.password, "cutlas");
        assertEquals("Incorrect username or password", click(signIn, R.id.btnSignIn));
        assertFalse(signIn.isFinishing());
        type(signIn, R.id.password, "cutlass");
        assertEquals("Sign-in successful", click(signIn, R.id.btnSignIn));
        assertStartedHome(signIn);
        // Two registrations and two sign-ins make four bodies, so each click sent exactly one
        // request.
        assertEquals(4, site.received.size());
    }

    @Test
    public void aSiteErrorIsNotAWrongPassword() throws Exception {
        // No stub context serves the /gone path, so the JDK server answers 404 rather than the
        // "invalid" that a wrong password gets.
        System.setProperty("site", "http://127.0.0.1:" + site.port() + "/gone");
        SignIn signIn = Robolectric.setupActivity(SignIn.class);
        assertEquals("Unable to sign in. Please try again later.", click(signIn, R.id.btnSignIn));
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void signUpOpensRegisterAndBackStays() {
        SignIn signIn = Robolectric.setupActivity(SignIn.class);
        signIn.findViewById(R.id.btnSignUp).performClick();
        assertEquals(Register.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        signIn.onBackPressed();
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void withoutNetworkNothingIsSent() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the app sees no connection, so every button below must stop
        // before posting.
        shadowOf(cm).setActiveNetworkInfo(null);
        String offline = "Unable to connect to the internet. Please try again later.";
        SignIn signIn = Robolectric.setupActivity(SignIn.class);
        assertEquals(offline, click(signIn, R.id.btnSignIn));
        assertEquals(offline, click(signIn, R.id.btnSignUp));
        assertEquals(offline, click(Robolectric.setupActivity(Register.class), R.id.btnRegister));
        // No started activity and no dialog: offline, each click ends with only the toast.
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
