/*
 * Checks TabNavigation under Robolectric without a site stub. Each action-bar tab loads its own
 * page into the activity's webView, and no WebView is made while offline. The WebViewClient hands
 * tel, mailto and map links to other apps, while site pages stay in the view. The back key walks
 * the page history before the activity closes.
 */
package com.dorlator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabNavigationTest {
    /**
     * These tests set no "site" property, so pages are expected under this base.
     */
    static final String SITE = "https://www.classiccarhub.example/m/";

    @Test
    public void eachTabLoadsItsPage() {
        TabNavigation activity = Robolectric.setupActivity(TabNavigation.class);
        // Tab 0 is selected as soon as the activity starts, so its page loads without a click.
        assertEquals(SITE + "slide.html", shadowOf(activity.webView).getLastLoadedUrl());
        activity.getSupportActionBar().getTabAt(1).select();
        assertEquals(SITE + "search.php", shadowOf(activity.webView).getLastLoadedUrl());
        activity.getSupportActionBar().getTabAt(2).select();
        assertEquals(SITE + "vin.php", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void withoutNetworkATabLoadsNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        TabNavigation activity = Robolectric.setupActivity(TabNavigation.class);
        activity.getSupportActionBar().getTabAt(1).select();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("An active network connection is required"));
        // Offline, selecting a tab only shows the toast, and no WebView is ever created.
        assertNull(activity.webView);
    }

    @Test
    public void linksGoToThePhonesApps() {
        TabNavigation activity = Robolectric.setupActivity(TabNavigation.class);
        WebView webView = activity.webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);

        // True means the client handled the link itself, so the WebView does not load the tel:
        // URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        client.shouldOverrideUrlLoading(webView, "mailto:seller@example.com");
        // The started activity is a chooser, and the SEND intent it offers rides in its
        // EXTRA_INTENT extra. That intent carries the address as a one-element EXTRA_EMAIL array
        // and a fixed subject.
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"seller@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Interest in your Oldsmobile", send.getStringExtra(Intent.EXTRA_SUBJECT));

        client.shouldOverrideUrlLoading(webView, "https://maps.google.com/maps?q=42.7,-84.5");
        Intent map = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Only the query of the maps link is kept and appended to geo:0,0, so q=42.7,-84.5 becomes
        // geo:0,0?q=42.7,-84.5.
        assertEquals("geo:0,0?q=42.7,-84.5", map.getDataString());

        client.shouldOverrideUrlLoading(webView, SITE + "car.php?id=7");
        // A page under the site's base starts no app and loads in the same WebView.
        assertNull(shadow.getNextStartedActivity());
        assertEquals(SITE + "car.php?id=7", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageThenClosesAndUpRestarts() {
        TabNavigation activity = Robolectric.setupActivity(TabNavigation.class);
        // Two history entries leave exactly one step to go back.
        shadowOf(activity.webView).pushEntryToHistory(SITE + "slide.html");
        shadowOf(activity.webView).pushEntryToHistory(SITE + "car.php?id=7");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first back steps back one page, reports the key as handled and keeps the activity
        // open. With no history left, the second back finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(activity.isFinishing());
        assertFalse(activity.webView.canGoBack());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabNavigation.class.getName(), up.getComponent().getClassName());
        // Comparing the whole flags value means CLEAR_TOP must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags());
    }
}
