/*
 * Collects a new account's username, email, two password entries and a newsletter choice, then
 * posts them with an MD5 hash of the device id to the site's registration script on a background
 * task. A click on the register button checks connectivity, shows a progress dialog and starts
 * RegisterUser. That task fills the shared params list and the response fields, which
 * onPostExecute then reads on the UI thread to either report the server's message or open
 * TabNavigation and close this screen. The base URL comes from the "site" system property and
 * falls back to a fixed address.
 */
package com.dorlator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Register extends Activity {

    EditText username, emailaddress, password1, password2;
    CheckBox newsletter;
    Button registerButton;
    /**
     * Sent as the newsletter form value; the checkbox listener sets it to "1" or "0" on each
     * click, so it holds "1" until the box is first clicked.
     */
    String subscribe = "1";
    ProgressDialog dialog = null;
    /**
     * Reused across attempts: doInBackground clears it before adding the six form fields.
     */
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    String RESPONSE_MESSAGE;
    String valid;
    /**
     * Holds the raw device id, then its MD5 hex once doInBackground hashes it.
     */
    String SERIAL;
    /**
     * Server's success code; changes only when the response has an integer "success" field, and
     * onPostExecute treats 0 as failure and any other value as success.
     */
    int RESPONSE_STATUS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        username = (EditText) findViewById(R.id.username);
        emailaddress = (EditText) findViewById(R.id.email);
        password1 = (EditText) findViewById(R.id.password1);
        password2 = (EditText) findViewById(R.id.password2);
        newsletter = (CheckBox) findViewById(R.id.newsletter);
        registerButton = (Button) findViewById(R.id.btnRegister);

        newsletter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The box has already toggled when the click arrives, so subscribe follows what is
                // shown.
                if (newsletter.isChecked()) {
                    subscribe = "1";
                } else {
                    subscribe = "0";
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without an active connection no dialog or task is started; only a toast is
                // shown.
                if (isNetworkAvailable()) {
                    dialog = ProgressDialog.show(Register.this, "", "Creating account...", true);
                    // RegisterUser ignores this argument and reads the form fields directly.
                    new RegisterUser().execute("");
                } else {
                    Toast.makeText(Register.this, "Unable to connect to the internet. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so both checks are needed.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    //Create a hex-encoded MD5 hash of the given string (used for the device id)
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(s.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255 instead of a
                // sign-extended int whose hex would be ffffffff.
                int b = (int) aMessageDigest & 0xFF;
                // Pads values below 16 so each byte gives exactly two hex digits, e.g. 0x0a gives
                // "0a", and the whole hash is 32 characters.
                if (b < 0x10) {
                    hexString.append('0');
                }
                hexString.append(Integer.toHexString(b));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    /**
     * Runs the registration request off the UI thread and passes results back through the
     * activity's fields; the returned "Executed" string is not read.
     */
    private class RegisterUser extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                // Building Parameters
                JSONParser jsonParser = new JSONParser();

                String url_register = System.getProperty("site", "https://www.classiccarhub.example/m") + "/apk_register.php";
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // A null device id makes md5 throw, and the outer catch turns that into the
                // generic error message.
                SERIAL = tm.getDeviceId();
                SERIAL = md5(SERIAL);
                // Clearing first keeps fields from an earlier attempt from being posted a second
                // time.
                Register.this.params.clear();
                Register.this.params.add(new BasicNameValuePair("username", username.getText().toString().trim()));
                Register.this.params.add(new BasicNameValuePair("userEmail", emailaddress.getText().toString().trim()));
                Register.this.params.add(new BasicNameValuePair("password1", password1.getText().toString().trim()));
                Register.this.params.add(new BasicNameValuePair("password2", password2.getText().toString().trim()));
                Register.this.params.add(new BasicNameValuePair("newsletter", subscribe));
                Register.this.params.add(new BasicNameValuePair("serial", SERIAL));

                // getting JSON Object.
                JSONObject json = jsonParser.makeHttpRequest(url_register, "POST", Register.this.params);
                try {
                    RESPONSE_STATUS = json.getInt("success");
                    // If "success" was read but "message" was not, the status still decides the
                    // outcome below.
                    RESPONSE_MESSAGE = json.getString("message");
                } catch (JSONException e) {
                    RESPONSE_MESSAGE = "An error has occured during the registration";
                    e.printStackTrace();
                }
                // Only a value of exactly 1 is logged as success here, while onPostExecute opens
                // the home screen for any non-zero value.
                if (RESPONSE_STATUS == 1) {
                    Log.d("Registration: ", "Registration successful");
                    valid = "Successful";
                } else {
                    Log.d("Registration: ", "Registration failed");
                    valid = "Invalid";
                }
            } catch (Exception e) {
                System.out.println("Exception here : " + e);
                // RESPONSE_STATUS is not reset here, so the toast still depends on its last value.
                RESPONSE_MESSAGE = "An error has occured during the registration";
            }

            dialog.dismiss();
            return ("Executed");
        }

        @Override
        protected void onPostExecute(String result) {
            // Zero shows the server's message or the fallback text; any other status counts as
            // success.
            if (RESPONSE_STATUS == 0) {
                Toast.makeText(Register.this, "Registration failed: " + RESPONSE_MESSAGE, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(Register.this, "Registration successful", Toast.LENGTH_SHORT).show();
                //Take you to home screen.
                startActivity(new Intent(Register.this, com.dorlator.TabNavigation.class));
                //now closes this activity.
                finish();
            }
        }
    }
}
