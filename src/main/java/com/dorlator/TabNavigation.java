/*
 * Shows the site's mobile pages in one WebView under three action bar tabs: Recent, Search and VIN
 * decoder. Selecting a tab checks connectivity, sets up the WebView and loads the page chosen by
 * the tab's text. It also installs a WebViewClient that hands tel:, mailto: and map links to other
 * apps, loads every other link in place and toggles the action bar's progress spinner. The back
 * key walks the WebView history before closing the screen, and the Up button relaunches this
 * activity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.dorlator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;

public class TabNavigation extends SherlockActivity implements ActionBar.TabListener {
    /**
     * Assigned on the first tab selection made while online; it stays null until then, which
     * onKeyDown checks.
     */
    WebView webView;
    private TextView mSelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // progress bar and indeterminate progress features
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.tab_navigation);
        mSelected = (TextView) findViewById(R.id.text);

        getSupportActionBar().setIcon(R.drawable.ic_logo);


        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle("ClassicCarHub.example");
        // Tab mode is set before any tab is added; the first tab added is selected at once and
        // calls onTabSelected, so the Recent page loads on start.
        getSupportActionBar()
                .setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // One variable is reused; each newTab call returns a separate tab, so reassigning it
        // leaves the tabs already added unchanged.
        ActionBar.Tab mTab = getSupportActionBar().newTab();
        mTab.setText("Recent");
        mTab.setTabListener(this);
        mTab.setContentDescription("Empty");
        getSupportActionBar().addTab(mTab);

        mTab = getSupportActionBar().newTab();
        mTab.setText("Search");
        mTab.setTabListener(this);
        mTab.setContentDescription("This is going to be the test discription for the cutlass");
        getSupportActionBar().addTab(mTab);

        mTab = getSupportActionBar().newTab();
        mTab.setText("VIN decoder");
        mTab.setTabListener(this);
        mTab.setContentDescription("I wish I had a 442.");
        getSupportActionBar().addTab(mTab);
    }

    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

        // Offline selection leaves the WebView showing its current page, and webView stays null if
        // no tab has loaded yet.
        if (!isNetworkAvailable()) {
            Toast toast = Toast
                    .makeText(
                            getApplicationContext(),
                            "An active network connection is required to use this application. Please find one and try again.",
                            Toast.LENGTH_LONG);
            toast.show();
        } else {
            // The text set above is a String, so the cast holds; the contains checks below pick
            // the URL, e.g. "VIN decoder" matches only "VIN".
            String text = (String) tab.getText();
            webView = (WebView) findViewById(R.id.webView);

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

            // The spinner is turned on here and turned off in onPageFinished.
            setSupportProgressBarIndeterminateVisibility(true);

            if (text.contains("Recent")) {
                webView.loadUrl("https://www.classiccarhub.example/m/slide.html");
            }
            if (text.contains("VIN")) {
                webView.loadUrl("https://www.classiccarhub.example/m/vin.php");
            }
            if (text.contains("Search")) {
                webView.loadUrl("https://www.classiccarhub.example/m/search.php");
            }

            // A new client replaces the previous one on each selection; it is set in the same
            // UI-thread pass as loadUrl, so it still receives this load's onPageFinished.
            webView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The method returns true for every URL, so the WebView never follows a link
                    // by itself; the last branch loads ordinary links explicitly.
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                                .parse(url));
                        startActivity(intent);
                    } else if (url.startsWith("mailto:")) {
                        try {
                            Intent emailIntent = new Intent(Intent.ACTION_SEND,
                                    Uri.parse(url));
                            emailIntent.setType("message/rfc822");
                            String s = url.substring(url.indexOf(":") + 1);
                            emailIntent.putExtra(Intent.EXTRA_EMAIL,
                                    new String[]{s});
                            emailIntent.putExtra(
                                    Intent.EXTRA_SUBJECT,
                                    "Interest in your Oldsmobile"
                            );
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                            startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        } catch (Exception e) {
                        }
                    } else if (url.startsWith("https://maps.google.com")) {
                        try {
                            // Takes the text after the first "=", e.g. a link ending
                            // "?q=40.7,-74.0" gives "40.7,-74.0", which becomes the query of a
                            // geo: URI centred at 0,0.
                            String lat = url.substring(url.indexOf("=") + 1);
                            String geoUri = "geo:0,0?q=" + lat;
                            Intent mapCall = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                            startActivity(mapCall);
                        } catch (Exception e) {
                        }
                    } else {
                        // Same spinner as the tab load, which onPageFinished clears.
                        setSupportProgressBarIndeterminateVisibility(true);
                        view.loadUrl(url);
                    }
                    return true;
                }

                public void onPageFinished(WebView view, String url) {
                    setSupportProgressBarIndeterminateVisibility(false);
                }
            });
        }
    }

    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // Only the key-down event is handled, so one press acts once.
        final boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (down) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // The null check covers a back press before any tab has loaded a page.
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    // The key is consumed in both cases, so the default back handling never runs.
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Intent upIntent = new Intent();
                upIntent.setClass(this, TabNavigation.class);
                // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing TabNavigation in
                // the task when returning to it.
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                break;
        }
        // Every item is reported as handled, including ones other than home.
        return true;
    }

    /**
     * Reselecting a tab leaves the current page as it is, with no reload.
     */
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
