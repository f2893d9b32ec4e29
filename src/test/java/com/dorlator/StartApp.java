package com.dorlator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app as a phone does: `mvn test -Dtest=StartApp` (not one of the tests)
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    // The phone's part: a device id, and READ_PHONE_STATE granted as the manifest asks
    static void preparePhone() {
        Application application = RuntimeEnvironment.getApplication();
        // Any fixed id works; it only has to be present when the app reads it.
        shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("355000000000001");
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void launch() throws Exception {
        preparePhone();
        // This is the activity the manifest marks as launcher. With none, the intent is null and
        // the next line throws.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dorlator");
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume with the launch intent.
        Robolectric.buildActivity(screen, launch).setup();
        System.out.println("The app is up: " + screen.getSimpleName() + " is on the screen");
    }
}
