/*
 * Registers an email address with a remote service. The button handler trims and checks the typed
 * address, startRegistration checks for a network, and RegisterTask sends a GET request on a
 * worker thread with the address, a stored uuid and device details. The JSON reply is parsed back
 * on the UI thread. On success the address is stored in its own preference file; onCreate reads
 * that file and locks the field and button whenever it is non-empty. The email field is shared:
 * the click handler writes it and the task reads it.
 */
package com.dorvelia.currencyconverter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RegisterActivity extends AppCompatActivity {

    private SharedPreferences backgroundPrefs;
    private SharedPreferences uuidPrefs;
    private SharedPreferences emailPrefs;
    private String backgroundColor;
    /**
     * Read from preferences in onCreate and sent as the a4 parameter; an unset value goes out as
     * an empty string.
     */
    private String uuid;
    /**
     * Holds the stored address at start, then whatever the last click typed (trimmed), even input
     * that failed validation. The task sends and stores this value.
     */
    private String email;
    private RelativeLayout contentLayout;
    private EditText emailField;
    private Button registerButton;
    private ProgressBar progressBar;

    /**
     * Runs on the UI thread from the click handler. With no active network, or one not connected,
     * it only shows a message. Otherwise it starts a fresh RegisterTask, since an AsyncTask
     * instance can execute only once.
     */
    private void startRegistration() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork == null || !activeNetwork.isConnected()) {
            Snackbar.make(findViewById(R.id.content_register), getResources().getString(R.string.connect_no_network), Snackbar.LENGTH_LONG).show();
        } else {
            new RegisterTask().execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contentLayout = findViewById(R.id.content_register);
        emailField = findViewById(R.id.register_editText);
        registerButton = findViewById(R.id.register_button);
        progressBar = findViewById(R.id.register_progressBar);

        backgroundPrefs = getSharedPreferences(getResources().getString(R.string.preference_background), MODE_PRIVATE);
        backgroundColor = backgroundPrefs.getString(getResources().getString(R.string.preference_background), "");

        uuidPrefs = getSharedPreferences(getResources().getString(R.string.preference_uuid), MODE_PRIVATE);
        emailPrefs = getSharedPreferences(getResources().getString(R.string.preference_email), MODE_PRIVATE);
        uuid = uuidPrefs.getString(getResources().getString(R.string.preference_uuid), "");
        // Each value lives in its own preference file whose name is also its key; the empty
        // defaults mean not yet set.
        email = emailPrefs.getString(getResources().getString(R.string.preference_email), "");

        if (backgroundColor.equals(getResources().getString(R.string.back_color_red))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarRed)));
            contentLayout.setBackgroundResource(R.drawable.back_red);
        } else if (backgroundColor.equals(getResources().getString(R.string.back_color_pink))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarPink)));
            contentLayout.setBackgroundResource(R.drawable.back_pink);
        } else if (backgroundColor.equals(getResources().getString(R.string.back_color_purple))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarPurple)));
            contentLayout.setBackgroundResource(R.drawable.back_purple);
        } else if (backgroundColor.equals(getResources().getString(R.string.back_color_blue))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarBlue)));
            contentLayout.setBackgroundResource(R.drawable.back_blue);
        } else if (backgroundColor.equals(getResources().getString(R.string.back_color_green))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarGreen)));
            contentLayout.setBackgroundResource(R.drawable.back_green);
        } else if (backgroundColor.equals(getResources().getString(R.string.back_color_orange))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarOrange)));
            contentLayout.setBackgroundResource(R.drawable.back_orange);
        } else if (backgroundColor.equals(getResources().getString(R.string.back_color_brown))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarBrown)));
            contentLayout.setBackgroundResource(R.drawable.back_brown);
        } else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarGray)));
            contentLayout.setBackgroundResource(R.drawable.back_gray);
        }

        // A non-empty stored address means an earlier registration succeeded. The field shows it
        // read-only and the button is disabled, so the listener attached below cannot fire.
        if (email.length() > 0) {
            emailField.setText(email, TextView.BufferType.NORMAL);
            emailField.setFocusable(false);
            emailField.setClickable(false);
            registerButton.setEnabled(false);
            Snackbar.make(findViewById(R.id.content_register), getResources().getString(R.string.register_registered), Snackbar.LENGTH_LONG).show();
        }

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                email = emailField.getText().toString().trim();
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    startRegistration();
                } else {
                    Snackbar.make(findViewById(R.id.content_register), getResources().getString(R.string.register_invalid_email), Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Same onClick form as the learn-more handlers; opens the register_privacy_url resource with
     * ACTION_VIEW.
     */
    public void viewPrivacyPolicy(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.register_privacy_url))));
    }

    // Sends the registration request in the background and shows the result
    class RegisterTask extends AsyncTask<Void, Boolean, String> {
        /**
         * Runs on the worker thread through doInBackground and never throws. Every failure,
         * whether in encoding, connecting or reading, becomes a string that starts with the
         * connect_error resource text, and handleResponse uses that prefix to tell errors from
         * server replies.
         */
        protected String requestRegistration(Void... params) {
            String result;
            String appProduct = getResources().getString(R.string.app_product);
            String appLanguage = getResources().getString(R.string.app_language);
            String brand = Build.BRAND;
            String model = Build.MODEL;
            String serial = Build.SERIAL;
            String release = Build.VERSION.RELEASE;
            // Any empty build field is replaced by "-", so each of a5 to a8 carries a non-empty
            // value.
            if (brand.length() <= 0) brand = "-";
            if (model.length() <= 0) model = "-";
            if (serial.length() <= 0) serial = "-";
            if (release.length() <= 0) release = "-";
            String error_message = getResources().getString(R.string.connect_error) + " ";

            String url = getResources().getString(R.string.register_url);
            try {
                url += "a1=" + URLEncoder.encode(appProduct, "UTF-8");
                url += "&a2=" + URLEncoder.encode(appLanguage, "UTF-8");
                url += "&a3=" + URLEncoder.encode(email, "UTF-8");
                url += "&a4=" + URLEncoder.encode(uuid, "UTF-8");
                url += "&a5=" + URLEncoder.encode(brand, "UTF-8");
                url += "&a6=" + URLEncoder.encode(model, "UTF-8");
                url += "&a7=" + URLEncoder.encode(serial, "UTF-8");
                url += "&a8=" + URLEncoder.encode(release, "UTF-8");
                // Opening the connection sends nothing yet. getInputStream below performs the GET
                // and throws on an HTTP error status, which the catch turns into an error string.
                URL siteUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) siteUrl.openConnection();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Every line gets a trailing newline, so the body ends with "\n"; the JSON
                        // tokener skips that whitespace.
                        sb.append(line).append("\n");
                    }
                    reader.close();
                    result = sb.toString();
                } finally {
                    // disconnect runs even if reading fails, and the outer catch still turns that
                    // failure into a message.
                    connection.disconnect();
                }
            } catch (Exception ex) {
                // The trailing space in error_message separates the prefix from the exception
                // text.
                result = error_message + ex.getMessage();
            }
            return result;
        }

        /**
         * Runs on the UI thread with the task's result; the progress bar is hidden first, so it
         * goes away on every path.
         */
        protected void handleResponse(String returned) {
            progressBar.setVisibility(View.GONE);
            if (returned.startsWith(getResources().getString(R.string.connect_error))) {
                Snackbar.make(findViewById(R.id.content_register), returned, Snackbar.LENGTH_LONG).show();
            } else {
                try {
                    // The reply must be a JSON object with an integer "error" and a string
                    // "error_message". Both are read before the check, so a success reply missing
                    // error_message still ends in the JSONException branch.
                    JSONObject jsonResult = new JSONObject(new JSONTokener(returned));
                    int returnedError = jsonResult.getInt("error");
                    String returnedError_message = jsonResult.getString("error_message");
                    // Zero means success: the address is committed synchronously so the next
                    // onCreate sees it, and the form is locked as onCreate locks it. Any other
                    // code shows the server's message and leaves the form editable for another
                    // try.
                    if (returnedError == 0) {
                        SharedPreferences.Editor edit = emailPrefs.edit();
                        edit.putString(getResources().getString(R.string.preference_email), email);
                        edit.commit();
                        emailField.setFocusable(false);
                        emailField.setClickable(false);
                        registerButton.setEnabled(false);
                        Snackbar.make(findViewById(R.id.content_register), getResources().getString(R.string.register_success), Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(findViewById(R.id.content_register), returnedError_message, Snackbar.LENGTH_LONG).show();
                    }
                } catch (JSONException ex) {
                    Snackbar.make(findViewById(R.id.content_register), ex.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Worker-thread entry point; delegates to requestRegistration, and AsyncTask hands its
            // string result to onPostExecute.
            return requestRegistration(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress bar is visible for the
            // whole request.
            Snackbar.make(findViewById(R.id.content_register), getResources().getString(R.string.register_registering), Snackbar.LENGTH_SHORT).show();
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
