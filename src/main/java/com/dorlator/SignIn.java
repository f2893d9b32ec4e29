/*
 * Signs a user in by posting the trimmed username, the password and an MD5 hex of the device id as
 * a URL-encoded form to the site's login script, then reading the plain-text body. The sign-in
 * button checks connectivity, shows a progress dialog and starts checklogin. That task stores its
 * outcome in the valid field, and onPostExecute maps that field to a toast and, on success, opens
 * TabNavigation and finishes this screen. The sign-up button opens Register when a network is
 * available, and the back key does nothing here.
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
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SignIn extends Activity {

    EditText in_username, in_password;
    Button signInButton, SignUp;
    ProgressDialog dialog = null;
    /**
     * Set by checklogin to "Successful", "Invalid" or "Error"; it is null before the first
     * attempt, and onPostExecute treats null like "Invalid".
     */
    String valid;
    String SERIAL;

    //create http request objects
    HttpClient httpclient;
    /**
     * A new client, request and pair list are created for each attempt and only kept in these
     * fields afterwards.
     */
    HttpPost HTTPPOST;
    HttpResponse HTTPRESPONSE;
    List<NameValuePair> NAMEVALUEPAIRS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in_screen);

        in_username = (EditText) findViewById(R.id.username);
        in_password = (EditText) findViewById(R.id.password);
        signInButton = (Button) findViewById(R.id.btnSignIn);
        SignUp = (Button) findViewById(R.id.btnSignUp);

        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Offline, nothing is started and the user only gets a toast.
                if (isNetworkAvailable()) {
                    dialog = ProgressDialog.show(SignIn.this, "", "Signing in...", true);
                    // onClick already runs on the UI thread, so runOnUiThread runs this at once,
                    // and AsyncTask.execute is called from the UI thread as it requires.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new checklogin().execute("");
                        }
                    });
                } else {
                    Toast.makeText(SignIn.this, "Unable to connect to the internet. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        SignUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sign-up also needs a connection, since Register posts to the server.
                if (isNetworkAvailable()) {
                    startActivity(new Intent(SignIn.this, com.dorlator.Register.class));
                } else {
                    Toast.makeText(SignIn.this, "Unable to connect to the internet. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Back button is ignored on the sign-in screen
    @Override
    public void onBackPressed() {
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Same hex MD5 as Register.md5: each byte is masked to 0..255 and padded to two digits, giving
     * 32 lowercase characters.
     */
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
                int b = (int) aMessageDigest & 0xFF;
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
     * Runs the login request off the UI thread and reports through valid; the returned "Executed"
     * string is not read.
     */
    private class checklogin extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
								// A null device id makes md5 throw a NullPointerException, which
								// the catch below turns into "Error".
								SERIAL = tm.getDeviceId();
                SERIAL = md5(SERIAL);
                httpclient = new DefaultHttpClient();
                HTTPPOST = new HttpPost(System.getProperty("site", "https://www.classiccarhub.example/m") + "/login.php");
                // Initial capacity 3 matches the three form fields added next.
                NAMEVALUEPAIRS = new ArrayList<NameValuePair>(3);

                NAMEVALUEPAIRS.add(new BasicNameValuePair("username", in_username.getText().toString().trim()));
                NAMEVALUEPAIRS.add(new BasicNameValuePair("password", in_password.getText().toString().trim()));
								NAMEVALUEPAIRS.add(new BasicNameValuePair("serial", SERIAL));

                // UrlEncodedFormEntity can throw UnsupportedEncodingException, which is also
                // caught below as "Error".
                HTTPPOST.setEntity(new UrlEncodedFormEntity(NAMEVALUEPAIRS));

                // Making HTTP Request
                HTTPRESPONSE = httpclient.execute(HTTPPOST);

                // Handles what is returned from the page
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body as a string and throws for statuses of 300
                // or above, so server errors are reported as "Error", not as bad credentials.
                String response = responseHandler.handleResponse(HTTPRESPONSE);
                // Releases the client's connections once the body has been read.
                httpclient.getConnectionManager().shutdown();

                // Only a body of exactly "validated", in any letter case, signs in; any other
                // text, even with surrounding whitespace, counts as bad credentials.
                if (response.equalsIgnoreCase("validated")) {
                    Log.d("Sign In: ", "Signin successful");
                    valid = "Successful";
                } else {
                    Log.d("Sign In: ", "Signin failed");
                    valid = "Invalid";
                }
            } catch (Exception e) {
                System.out.println("Exception here : " + e);
                // Network, HTTP status, encoding and device id failures all end here and give the
                // try-again toast instead of the wrong-password one.
                valid = "Error";
            }

            dialog.dismiss();
            return ("Executed");
        }

        @Override
        protected void onPostExecute(String result) {
            //user entered a valid or invalid name.
            if (valid == null || valid.equalsIgnoreCase("Invalid")) {
                //Invalid name. Warn user and return.
                Toast.makeText(SignIn.this, "Incorrect username or password", Toast.LENGTH_SHORT).show();
            } else if (valid.equalsIgnoreCase("Error")) {
                // Reached only when doInBackground caught an exception.
                Toast.makeText(SignIn.this, "Unable to sign in. Please try again later.", Toast.LENGTH_SHORT).show();
            } else {
                //User is valid. Display a toast
                Toast.makeText(SignIn.this, "Sign-in successful", Toast.LENGTH_SHORT).show();
                //Take you to home screen.
                startActivity(new Intent(SignIn.this, com.dorlator.TabNavigation.class));
                //now closes this activity.
                finish();
            }
        }
    }
}
