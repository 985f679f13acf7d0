/*
 * Lets the user add one currency, picked from a list downloaded from a server, to up to five
 * sorted currency slots kept in SharedPreferences. onCreate reads the edition, identity, theme and
 * five slots, applies the theme, and decides whether the form is usable: a non-"P" edition with
 * slots 1 and 2 filled, or any edition with all five filled, blocks input. Otherwise
 * loadCurrencies runs CurrencyListTask, whose handleResult fills four parallel lists and enables
 * saving. The save click matches the typed label, rejects duplicates, and inserts the code in
 * ascending order, calling shiftCurrencies from the highest slot downward and saveCountryCode for
 * the new slot. It then closes the screen.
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
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each currency field holds its preference as loaded in onCreate. The save handler updates a field
 * only when it writes that slot directly, while shiftCurrencies works on the stored values alone.
 */
public class AddCurrencyActivity extends AppCompatActivity {

    // Declare currency lists
    private List<String> currencyCodes = new ArrayList<String>();
    private List<String> currencyNames = new ArrayList<String>();
    /**
     * Dropdown labels are built as code, comma, space, name, so a response entry "USD,US
     * Dollar,US" gives "USD, US Dollar". The save handler finds the typed text in this list and
     * uses that index in currencyCodes and countryCodes, so all the lists are appended together
     * per entry in handleResult.
     */
    private List<String> displayLabels = new ArrayList<String>();
    /**
     * Receives the third comma-separated field of each entry, and any field after it. With exactly
     * three fields per entry, its indexes match displayLabels and currencyCodes.
     */
    private List<String> countryCodes = new ArrayList<String>();
    /**
     * Count of entries parsed from the last successful response. The save button is enabled and
     * the adapter attached only when it is above zero.
     */
    private int currencyCount;

    // Declare preference objects
    private SharedPreferences editionPreferences;
    private SharedPreferences uuidPreferences;
    private SharedPreferences emailPreferences;
    private SharedPreferences backgroundPreferences;
    /**
     * Each slot is its own preferences file whose name is also the key stored inside it.
     * Throughout this class, a slot value of length 0 or 1 counts as empty.
     */
    private SharedPreferences currency1Preferences;
    private SharedPreferences currency2Preferences;
    private SharedPreferences currency3Preferences;
    private SharedPreferences currency4Preferences;
    private SharedPreferences currency5Preferences;

    // Declare preference variables
    private String edition;
    /**
     * Sent as query parameter a4 exactly as stored. When nothing is stored it is the empty string,
     * which encodes to an empty value.
     */
    private String uuid;
    /**
     * Replaced by "-" in onCreate when empty, before fetchData sends it as parameter a3, so that
     * parameter always has a value.
     */
    private String email;
    /**
     * Compared against the back_color_* string resources in onCreate. A value that matches none of
     * them selects the gray action bar and background.
     */
    private String background;
    /**
     * The save handler treats the first empty slot as the end of the list and keeps slots 1 to 5
     * in ascending String.compareTo order. It therefore expects every slot below the first empty
     * one to be filled.
     */
    private String currency1;
    private String currency2;
    private String currency3;
    private String currency4;
    private String currency5;

    // Declare components
    private RelativeLayout contentLayout;
    /**
     * Shows either a blocking notice (free limit or five slots) or a validation error from the
     * save handler. It is hidden while the form is usable and no error is pending.
     */
    private TextView messageLabel;
    /**
     * Visible from onPreExecute until handleResult hides it, whatever the outcome.
     */
    private ProgressBar progressBar;
    /**
     * Made non-focusable and non-clickable when the form is blocked, so no text can be typed and
     * no dropdown appears.
     */
    private AutoCompleteTextView currencyInput;
    /**
     * Created in onCreate over displayLabels while that list is still empty, and attached to
     * currencyInput only in handleResult once entries exist.
     */
    private ArrayAdapter<String> currencyAdapter;
    /**
     * Disabled at the start and re-enabled only by a successful, non-empty list. The network and
     * parse failure paths disable it again.
     */
    private Button saveButton;
    /**
     * Both premium views stay visible only in displayState 1. Every other path hides them.
     */
    private TextView aboutPremium;
    private TextView aboutLearnMore;

    /**
     * The order of steps matters. Views and preferences must be loaded before the edition check.
     * The theme is applied whatever the state. The save listener is attached only when the form is
     * usable, so a blocked form has a disabled button with no handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // 0 means the form may be usable, subject to the five-slot check further down. 1 means a
        // non-premium edition already has slots 1 and 2 filled and the premium notice is shown.
        final int displayState;

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_add_currency);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        contentLayout = this.findViewById(R.id.content_add_currency);
        messageLabel = this.findViewById(R.id.label_message);
        progressBar = this.findViewById(R.id.progressBar_currency);
        currencyInput = this.findViewById(R.id.autocomplete_currency);
        saveButton = this.findViewById(R.id.button_save);
        aboutPremium = this.findViewById(R.id.about_premium);
        aboutLearnMore = this.findViewById(R.id.about_learn_more);

        // Create preference objects
        editionPreferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_edition), Context.MODE_PRIVATE);
        // Each file name and its key come from the same string resource, so reading a value below
        // passes that resource twice.
        uuidPreferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_uuid), Context.MODE_PRIVATE);
        emailPreferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_email), Context.MODE_PRIVATE);
        backgroundPreferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_background), Context.MODE_PRIVATE);
        currency1Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_currency1), Context.MODE_PRIVATE);
        currency2Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_currency2), Context.MODE_PRIVATE);
        currency3Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_currency3), Context.MODE_PRIVATE);
        currency4Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_currency4), Context.MODE_PRIVATE);
        currency5Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_currency5), Context.MODE_PRIVATE);

        // Retrieve preference variables
        edition = editionPreferences.getString(this.getResources().getString(R.string.preference_edition), "");
        // Missing values come back as the empty string default, so the length checks that follow
        // never see null for keys that were never written.
        uuid = uuidPreferences.getString(this.getResources().getString(R.string.preference_uuid), "");
        email = emailPreferences.getString(this.getResources().getString(R.string.preference_email), "");
        background = backgroundPreferences.getString(this.getResources().getString(R.string.preference_background), "");
        currency1 = currency1Preferences.getString(this.getResources().getString(R.string.preference_currency1), "");
        currency2 = currency2Preferences.getString(this.getResources().getString(R.string.preference_currency2), "");
        currency3 = currency3Preferences.getString(this.getResources().getString(R.string.preference_currency3), "");
        currency4 = currency4Preferences.getString(this.getResources().getString(R.string.preference_currency4), "");
        currency5 = currency5Preferences.getString(this.getResources().getString(R.string.preference_currency5), "");

        // Determine if premium edition; show message if two currencies are already present in free edition
        if(edition.equals("P")) {
            displayState = 0;
            aboutPremium.setVisibility(View.GONE);
            aboutLearnMore.setVisibility(View.GONE);
        }
        else {
            // The free limit is two currencies: the form is blocked only when both slot 1 and slot
            // 2 hold more than one character. For example, "EUR" and "USD" block it, while "EUR"
            // and "" leave it open.
            if((currency1.length() > 1) && (currency2.length() > 1)) {
                displayState = 1;
                messageLabel.setText(this.getResources().getString(R.string.add_currency_free));
                // Because displayState becomes 1, the later branch that hides the message, loads
                // currencies and attaches the save listener is skipped entirely.
                currencyInput.setFocusable(false);
                currencyInput.setClickable(false);
            }
            else {
                displayState = 0;
                aboutPremium.setVisibility(View.GONE);
                aboutLearnMore.setVisibility(View.GONE);
            }
        }

        // Assign default for email if necessary
        if(email.length() <= 0) email = "-";

        // Assign default for background color if necessary
        if(background.length() <= 0) {
            // An empty background falls back to default_color and is committed right away, so the
            // stored preference holds the default from now on, not just this in-memory copy.
            background = this.getResources().getString(R.string.default_color);
            SharedPreferences.Editor editor = backgroundPreferences.edit();
            editor.putString(this.getResources().getString(R.string.preference_background), background);
            editor.commit();
        }

        // Set background color and image
        if(background.equals(this.getResources().getString(R.string.back_color_red))) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarRed)));
            contentLayout.setBackgroundResource(R.drawable.back_red);
        }
        else if(background.equals(this.getResources().getString(R.string.back_color_pink))) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarPink)));
            contentLayout.setBackgroundResource(R.drawable.back_pink);
        }
        else if(background.equals(this.getResources().getString(R.string.back_color_purple))) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarPurple)));
            contentLayout.setBackgroundResource(R.drawable.back_purple);
        }
        else if(background.equals(this.getResources().getString(R.string.back_color_blue))) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarBlue)));
            contentLayout.setBackgroundResource(R.drawable.back_blue);
        }
        else if(background.equals(this.getResources().getString(R.string.back_color_green))) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarGreen)));
            contentLayout.setBackgroundResource(R.drawable.back_green);
        }
        else if(background.equals(this.getResources().getString(R.string.back_color_orange))) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarOrange)));
            contentLayout.setBackgroundResource(R.drawable.back_orange);
        }
        else if(background.equals(this.getResources().getString(R.string.back_color_brown))) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarBrown)));
            contentLayout.setBackgroundResource(R.drawable.back_brown);
        }
        else {
            // Reached for any stored value that equals none of the named colors, including a
            // default_color string that matches none of them.
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarGray)));
            contentLayout.setBackgroundResource(R.drawable.back_gray);
        }

        // Initially disable save button
        saveButton.setEnabled(false);

        // In state 0 the form is still blocked when all five slots are filled, whatever the
        // edition. A free edition reaches state 0 only with slot 1 or 2 empty, so for it this
        // check never passes.
        if(displayState == 0) {

            // Display message if five currencies are already stored; otherwise load currencies
            if((currency1.length() > 1) && (currency2.length() > 1) && (currency3.length() > 1) && (currency4.length() > 1) && (currency5.length() > 1)) {
                messageLabel.setText(this.getResources().getString(R.string.add_currency_max));
                currencyInput.setFocusable(false);
                currencyInput.setClickable(false);
            }
            else {

                // Hide message
                messageLabel.setVisibility(View.GONE);

                // Load currency autocomplete list
                loadCurrencies();

                // Create adapter so textfield can display available currencies
                currencyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, displayLabels);

                // Click handler for save button
                saveButton.setOnClickListener(new View.OnClickListener() {
                    // Runs on the UI thread. It reads the parallel lists filled by handleResult
                    // and the in-memory slot fields, and finishes the activity only after a code
                    // has been stored.
                    @Override
                    public void onClick(View view) {

                        String currencyCode, countryCode;

                        // Clear validation error message
                        messageLabel.setVisibility(View.GONE);

                        // Determine if currency text matches a name in the array
                        String enteredCurrency = currencyInput.getText().toString().trim();
                        // The trimmed text must equal a whole label exactly, case included, for
                        // example "USD, US Dollar". Typing only "USD" gives -1 and the
                        // invalid-entry message. Before the list loads, every entry gives -1,
                        // although the button is disabled then anyway.
                        int index = displayLabels.indexOf(enteredCurrency);
                        if (index >= 0) {

                            // The same index is valid here because handleResult appends to
                            // currencyCodes, countryCodes and displayLabels together for each
                            // entry.
                            currencyCode = currencyCodes.get(index);
                            countryCode = countryCodes.get(index);

                            // Display validation error message if the currency is already selected
                            if (isAlreadySelected(currencyCode)) {
                                // On a duplicate, nothing is written and the activity stays open
                                // so another currency can be chosen.
                                messageLabel.setVisibility(View.VISIBLE);
                                messageLabel.setText(getResources().getString(R.string.add_currency_duplicate));
                            }
                            else {

                                // Store currency code in preferences
                                if(currency1.length() <= 1) {

                                    // Store as currency 1
                                    currency1 = currencyCode;
                                    SharedPreferences.Editor editor = currency1Preferences.edit();
                                    editor.putString(getResources().getString(R.string.preference_currency1), currency1);
                                    // commit writes synchronously, so the new slot is stored
                                    // before finish() runs at the end of this handler.
                                    editor.commit();

                                    // Writes the country code for the same slot, keeping the code
                                    // and country pair aligned by position.
                                    saveCountryCode(1, countryCode);
                                }
                                else {
                                    // This step is one pass of an insertion sort. The first empty
                                    // slot marks the end of the list. If the new code sorts after
                                    // the last filled slot, it goes into the empty slot. Otherwise
                                    // each larger slot is moved up by shiftCurrencies, working
                                    // downward, until a slot that sorts before the new code is
                                    // found or slot 1 is reached.
                                    if(currency2.length() <= 1) {

                                        // Check if current currency sorts higher than currency 1
                                        if(currency1.compareTo(currencyCode) < 0) {
                                            // Example: slot 1 holds "EUR" and the new code is
                                            // "USD". "EUR".compareTo("USD") is negative, so USD
                                            // becomes slot 2. With "AUD" instead, the result is
                                            // positive and EUR moves to slot 2 first. A result of
                                            // zero cannot occur because duplicates were rejected
                                            // above.
                                            currency2 = currencyCode;
                                            SharedPreferences.Editor editor = currency2Preferences.edit();
                                            editor.putString(getResources().getString(R.string.preference_currency2), currency2);
                                            editor.commit();

                                            saveCountryCode(2, countryCode);
                                        }
                                        else {

                                            // Shift currency 1 to currency 2
                                            shiftCurrencies(1);

                                            // Store as currency 1
                                            currency1 = currencyCode;
                                            // shiftCurrencies has already copied the old slot 1
                                            // currency, country code and rate into slot 2, so
                                            // overwriting slot 1 here loses nothing.
                                            SharedPreferences.Editor editor = currency1Preferences.edit();
                                            editor.putString(getResources().getString(R.string.preference_currency1), currency1);
                                            editor.commit();

                                            saveCountryCode(1, countryCode);
                                        }
                                    }
                                    else {
                                        if(currency3.length() <= 1) {

                                            // Check if current currency sorts higher than currency 2
                                            if(currency2.compareTo(currencyCode) < 0) {
                                                currency3 = currencyCode;
                                                SharedPreferences.Editor editor = currency3Preferences.edit();
                                                editor.putString(getResources().getString(R.string.preference_currency3), currency3);
                                                editor.commit();

                                                saveCountryCode(3, countryCode);
                                            }
                                            else {

                                                // Shift currency 2 to currency 3
                                                shiftCurrencies(2);

                                                // Check if current currency sorts higher than currency 1
                                                if(currency1.compareTo(currencyCode) < 0) {
                                                    // Example: slots hold "EUR" and "USD", and the new
                                                    // code is "GBP". "USD" sorts after "GBP", so USD
                                                    // moves to slot 3. "EUR" sorts before "GBP", so GBP
                                                    // takes slot 2, giving EUR, GBP, USD.
                                                    currency2 = currencyCode;
                                                    SharedPreferences.Editor editor = currency2Preferences.edit();
                                                    editor.putString(getResources().getString(R.string.preference_currency2), currency2);
                                                    editor.commit();

                                                    saveCountryCode(2, countryCode);
                                                }
                                                else {

                                                    // Shift currency 1 to currency 2
                                                    shiftCurrencies(1);

                                                    // Store as currency 1
                                                    currency1 = currencyCode;
                                                    SharedPreferences.Editor editor = currency1Preferences.edit();
                                                    editor.putString(getResources().getString(R.string.preference_currency1), currency1);
                                                    editor.commit();

                                                    saveCountryCode(1, countryCode);
                                                }
                                            }
                                        }
                                        else {
                                            // Shifts always start at the highest filled slot and
                                            // move downward, so each call copies into a slot that
                                            // is empty or has already been copied up. Reversing
                                            // the order would overwrite a currency before it had
                                            // been moved.
                                            if(currency4.length() <= 1) {

                                                // Check if current currency sorts higher than currency 3
                                                if(currency3.compareTo(currencyCode) < 0) {
                                                    currency4 = currencyCode;
                                                    SharedPreferences.Editor editor = currency4Preferences.edit();
                                                    editor.putString(getResources().getString(R.string.preference_currency4), currency4);
                                                    editor.commit();

                                                    saveCountryCode(4, countryCode);
                                                }
                                                else {

                                                    // Shift currency 3 to currency 4
                                                    shiftCurrencies(3);

                                                    // Check if current currency sorts higher than currency 2
                                                    if(currency2.compareTo(currencyCode) < 0) {
                                                        // The comparisons after a shift read only lower slot
                                                        // fields. A shift at a higher position never touches
                                                        // these, so the in-memory values still match storage
                                                        // for them.
                                                        currency3 = currencyCode;
                                                        SharedPreferences.Editor editor = currency3Preferences.edit();
                                                        editor.putString(getResources().getString(R.string.preference_currency3), currency3);
                                                        editor.commit();

                                                        saveCountryCode(3, countryCode);
                                                    }
                                                    else {

                                                        // Shift currency 2 to currency 3
                                                        shiftCurrencies(2);

                                                        // Check if current currency sorts higher than currency 1
                                                        if(currency1.compareTo(currencyCode) < 0) {
                                                            currency2 = currencyCode;
                                                            SharedPreferences.Editor editor = currency2Preferences.edit();
                                                            editor.putString(getResources().getString(R.string.preference_currency2), currency2);
                                                            editor.commit();

                                                            saveCountryCode(2, countryCode);
                                                        }
                                                        else {

                                                            // Shift currency 1 to currency 2
                                                            shiftCurrencies(1);

                                                            // Store as currency 1
                                                            currency1 = currencyCode;
                                                            SharedPreferences.Editor editor = currency1Preferences.edit();
                                                            editor.putString(getResources().getString(R.string.preference_currency1), currency1);
                                                            editor.commit();

                                                            saveCountryCode(1, countryCode);
                                                        }
                                                    }
                                                }
                                            }
                                            else {
                                                // With four slots filled, slot 5 is the last free
                                                // place. With five filled, onCreate never attaches
                                                // this listener, which is why the chain has no
                                                // branch for that case.
                                                if(currency5.length() <= 1) {

                                                    // Check if current currency sorts higher than currency 4
                                                    if(currency4.compareTo(currencyCode) < 0) {
                                                        currency5 = currencyCode;
                                                        SharedPreferences.Editor editor = currency5Preferences.edit();
                                                        editor.putString(getResources().getString(R.string.preference_currency5), currency5);
                                                        editor.commit();

                                                        saveCountryCode(5, countryCode);
                                                    }
                                                    else {

                                                        // Shift currency 4 to currency 5
                                                        shiftCurrencies(4);

                                                        // Check if current currency sorts higher than currency 3
                                                        if(currency3.compareTo(currencyCode) < 0) {
                                                            // Example: slots hold "AUD", "CAD", "EUR", "USD" and
                                                            // the new code is "GBP". USD moves to slot 5, and
                                                            // "EUR" sorts before "GBP", so GBP takes slot 4.
                                                            currency4 = currencyCode;
                                                            SharedPreferences.Editor editor = currency4Preferences.edit();
                                                            editor.putString(getResources().getString(R.string.preference_currency4), currency4);
                                                            editor.commit();

                                                            saveCountryCode(4, countryCode);
                                                        }
                                                        else {

                                                            // Shift currency 3 to currency 4
                                                            shiftCurrencies(3);

                                                            // Check if current currency sorts higher than currency 2
                                                            if(currency2.compareTo(currencyCode) < 0) {
                                                                currency3 = currencyCode;
                                                                SharedPreferences.Editor editor = currency3Preferences.edit();
                                                                editor.putString(getResources().getString(R.string.preference_currency3), currency3);
                                                                editor.commit();

                                                                saveCountryCode(3, countryCode);
                                                            }
                                                            else {

                                                                // Shift currency 2 to currency 3
                                                                shiftCurrencies(2);

                                                                // Check if current currency sorts higher than currency 1
                                                                if(currency1.compareTo(currencyCode) < 0) {
                                                                    currency2 = currencyCode;
                                                                    SharedPreferences.Editor editor = currency2Preferences.edit();
                                                                    editor.putString(getResources().getString(R.string.preference_currency2), currency2);
                                                                    editor.commit();

                                                                    saveCountryCode(2, countryCode);
                                                                }
                                                                else {

                                                                    // Shift currency 1 to currency 2
                                                                    shiftCurrencies(1);

                                                                    // Store as currency 1
                                                                    currency1 = currencyCode;
                                                                    // The new code sorts before every stored one. All
                                                                    // four existing currencies have moved up one slot,
                                                                    // and it becomes slot 1.
                                                                    SharedPreferences.Editor editor = currency1Preferences.edit();
                                                                    editor.putString(getResources().getString(R.string.preference_currency1), currency1);
                                                                    editor.commit();

                                                                    saveCountryCode(1, countryCode);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Reached only after a code, its country code and any shifts have
                                // been committed. The duplicate and invalid paths leave the screen
                                // open.
                                finish();
                            }
                        }
                        else {

                            // Display validation error message
                            messageLabel.setVisibility(View.VISIBLE);
                            // Shown for any text that matches no label exactly, including an empty
                            // field or a partially typed label.
                            messageLabel.setText(getResources().getString(R.string.add_currency_invalid));
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts the download only when a connected network is reported. Otherwise it keeps the save
     * button disabled and shows a long Snackbar, and the lists stay empty.
     */
    private void loadCurrencies() {

        // Determine if a network connection is available
        ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which is why null is
        // checked before isConnected.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {

            // Create an instance of the CurrencyListTask subclass and execute to retrieve list of currencies
            new CurrencyListTask().execute();
        }
        else {

            // Disable save button
            saveButton.setEnabled(false);

            // Display error message
            Snackbar.make(findViewById(R.id.content_add_currency), getResources().getString(R.string.connect_no_network), Snackbar.LENGTH_LONG).show();
        }
    }

    // Retrieves the list of available currencies
    class CurrencyListTask extends AsyncTask<Void, Void, String> {

        /**
         * Runs off the UI thread, so it only builds the request and reads the body. All view
         * changes happen in onPreExecute and onPostExecute.
         */
        @Override
        protected String doInBackground(Void... urls) {
            return fetchData(urls);
        }

        /**
         * Runs on the UI thread before doInBackground starts, so the spinner is visible for the
         * whole download.
         */
        @Override
        protected void onPreExecute() {

            // Display message and spinner
            Snackbar.make(findViewById(R.id.content_add_currency), getResources().getString(R.string.add_currency_get_currencies), Snackbar.LENGTH_SHORT).show();
            progressBar.setVisibility(View.VISIBLE);

        }

        /**
         * Runs on the UI thread with doInBackground's string, which is either the response body or
         * an error text carrying the connect_error prefix.
         */
        @Override
        protected void onPostExecute(String response) {
            handleResult(response);
        }

        /**
         * Returns the response body with each line followed by a newline. On any failure while
         * encoding, opening or reading, it returns the connect_error string, a space and the
         * exception message instead, so no exception leaves the background thread.
         */
        private String fetchData(Void... urls) {

            // The query carries parameters a1 to a8 in a fixed order: product, language, email,
            // uuid, brand, model, serial and OS release.
            String parmProduct = getResources().getString(R.string.app_product);
            String parmLanguage = getResources().getString(R.string.app_language);
            String parmBrand = android.os.Build.BRAND;
            String parmModel = android.os.Build.MODEL;
            String parmSerial = android.os.Build.SERIAL;
            String parmVersion = android.os.Build.VERSION.RELEASE;
            String fullUrl = "";

            // Make sure parameter values are not empty
            if(parmBrand.length() <= 0) parmBrand = "-";
            if(parmModel.length() <= 0) parmModel = "-";
            if(parmSerial.length() <= 0) parmSerial = "-";
            if(parmVersion.length() <= 0) parmVersion = "-";

            // Prepare error string in case an exception is thrown
            String errorString = getResources().getString(R.string.connect_error) + " ";

            // Create the full URL with query string
            String baseUrl = getResources().getString(R.string.add_currency_url);
            try {
                // URLEncoder.encode form-encodes each value (a space becomes "+"), so an "&" or
                // "=" inside a value cannot split the query. A failure here is reported through
                // the error prefix.
                fullUrl = baseUrl + "a1=" + URLEncoder.encode(parmProduct, "UTF-8");
                fullUrl = fullUrl + "&a2=" + URLEncoder.encode(parmLanguage, "UTF-8");
                fullUrl = fullUrl + "&a3=" + URLEncoder.encode(email, "UTF-8");
                fullUrl = fullUrl + "&a4=" + URLEncoder.encode(uuid, "UTF-8");
                fullUrl = fullUrl + "&a5=" + URLEncoder.encode(parmBrand, "UTF-8");
                fullUrl = fullUrl + "&a6=" + URLEncoder.encode(parmModel, "UTF-8");
                fullUrl = fullUrl + "&a7=" + URLEncoder.encode(parmSerial, "UTF-8");
                fullUrl = fullUrl + "&a8=" + URLEncoder.encode(parmVersion, "UTF-8");
            }
            catch(Exception e) {
                return errorString + e.getMessage();
            }

            // Establish an HTTP connection
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(fullUrl);
                // openConnection does not contact the server. The request is actually sent by
                // getInputStream below, where network failures and HTTP error statuses surface as
                // exceptions.
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            catch(Exception e) {
                return errorString + e.getMessage();
            }

            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String inputLine;
                StringBuilder response = new StringBuilder();

                // Lines are rejoined with "\n" after readLine strips their terminators. The JSON
                // parser in handleResult treats these as whitespace.
                while((inputLine = in.readLine()) != null) {
                    response.append(inputLine).append("\n");
                }
                in.close();

                return response.toString();
            }
            catch(Exception e) {
                return errorString + e.getMessage();
            }
            finally {
                // urlConnection is non-null here because a failure to open it returned earlier.
                // disconnect runs after the return value has been computed, on both success and
                // error.
                urlConnection.disconnect();
            }
        }

        /**
         * Expects a JSON object with an integer "error", a string "error_message" and a string
         * "currencies". A missing key or malformed text raises JSONException, which leads to the
         * catch below with the button disabled and the parser's message shown.
         */
        private void handleResult(String response) {

            // Hide spinner
            progressBar.setVisibility(View.GONE);

            // Check if an exception was thrown
            if (response.startsWith(getResources().getString(R.string.connect_error))) {

                // Display exception message
                Snackbar.make(findViewById(R.id.content_add_currency), response, Snackbar.LENGTH_LONG).show();
            }
            else {
                try {

                    // Retrieve fields from response
                    JSONTokener tokener = new JSONTokener(response);
                    JSONObject finalResult = new JSONObject(tokener);
                    int error = finalResult.getInt("error");
                    String errorMessage = finalResult.getString("error_message");
                    String currencies = finalResult.getString("currencies");

                    // Only an error value of 0 counts as success. Any other value shows the
                    // server's error_message and leaves the lists empty.
                    if (error == 0) {
                        // Reset before counting. The lists are only ever appended to, and onCreate
                        // starts the task once per activity.
                        currencyCount = 0;

                        // Split currencies into a list
                        for (String currency : currencies.split(";")) {
                            // Example: "USD,US Dollar,US;EUR,Euro,EU" splits into two entries. The
                            // first gives code "USD", name "US Dollar", country "US" and label
                            // "USD, US Dollar". A trailing ";" adds no entry, because String.split
                            // drops trailing empty strings.
                            int index = 0;
                            String displayLabel = "";
                            String [] attributes = currency.split(",");

                            // Store currency code, currency name, and country code into lists
                            for (String attribute : attributes) {

                                // Field 0 is the code and starts the label, field 1 is the name
                                // and completes the label, and every later field is stored as a
                                // country code.
                                if (index == 0) {
                                    currencyCodes.add(attribute);
                                    displayLabel = attribute;
                                }
                                else if (index == 1) {
                                    currencyNames.add(attribute);
                                    displayLabel = displayLabel + ", " + attribute;
                                }
                                else {
                                    countryCodes.add(attribute);
                                }
                                index++;
                            }

                            // Add a combined code and name for display in autocomplete list
                            displayLabels.add(displayLabel);

                            currencyCount++;
                        }

                        // Enable and display autocomplete list
                        if (currencyCount > 0) {
                            // Attaching here, after the lists are filled, lets the dropdown offer
                            // the labels. The adapter was built in onCreate over this same
                            // displayLabels list.
                            saveButton.setEnabled(true);
                            currencyInput.setAdapter(currencyAdapter);
                        }
                    }
                    else {

                        // Disable save button
                        saveButton.setEnabled(false);

                        // Display error message
                        Snackbar.make(findViewById(R.id.content_add_currency), errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                }
                catch (JSONException e) {

                    // Disable save button
                    saveButton.setEnabled(false);

                    // Display error message
                    Snackbar.make(findViewById(R.id.content_add_currency), e.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Writes code into the country-code preference for slot position, each slot its own file keyed
     * by its own name. Positions 1 to 4 map directly, and any other value, not only 5, goes to
     * slot 5.
     */
    private void saveCountryCode(int position, String code) {

        // Persist country code to disk
        if(position == 1) {
            SharedPreferences preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_country_code1), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(this.getResources().getString(R.string.preference_country_code1), code);
            editor.commit();
        }
        else {
            if(position == 2) {
                SharedPreferences preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_country_code2), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(this.getResources().getString(R.string.preference_country_code2), code);
                editor.commit();
            }
            else {
                if(position == 3) {
                    SharedPreferences preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_country_code3), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(this.getResources().getString(R.string.preference_country_code3), code);
                    editor.commit();
                }
                else {
                    if(position == 4) {
                        SharedPreferences preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_country_code4), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(this.getResources().getString(R.string.preference_country_code4), code);
                        editor.commit();
                    }
                    else {
                        SharedPreferences preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_country_code5), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(this.getResources().getString(R.string.preference_country_code5), code);
                        editor.commit();
                    }
                }
            }
        }
    }

    /**
     * Compares against the in-memory slot fields loaded in onCreate. Slots of length 0 or 1 count
     * as empty and never match. Example: with slots "EUR" and "USD", the code "USD" gives true and
     * "GBP" gives false.
     */
    private boolean isAlreadySelected(String code) {

        return (((currency1.length() > 1) && currency1.equals(code))
                || ((currency2.length() > 1) && currency2.equals(code))
                || ((currency3.length() > 1) && currency3.equals(code))
                || ((currency4.length() > 1) && currency4.equals(code))
                || ((currency5.length() > 1) && currency5.equals(code)));
    }

    /**
     * Copies the currency, country code and rate at position into position+1, reading stored
     * values rather than fields, then blanks the country code and rate at position. The currency
     * at position stays for the caller to overwrite. Positions outside 1 to 4 do nothing. Example:
     * shiftCurrencies(2) with "USD" stored in slot 2 writes "USD" into slot 3.
     */
    private void shiftCurrencies(int position) {

        if(position == 1) {

            // Persist currency 1 to currency 2
            SharedPreferences currency1Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_currency1), Context.MODE_PRIVATE);
            SharedPreferences currency2Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_currency2), Context.MODE_PRIVATE);
            // These locals shadow the fields of the same name, so a shift updates storage only and
            // leaves the in-memory currency fields as they were loaded.
            String currency1 = currency1Preferences.getString(this.getResources().getString(R.string.preference_currency1), "");
            SharedPreferences.Editor editor2 = currency2Preferences.edit();
            editor2.putString(this.getResources().getString(R.string.preference_currency2), currency1);
            editor2.commit();

            // Persist country code 1 to country code 2
            SharedPreferences countryCode1Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_country_code1), Context.MODE_PRIVATE);
            SharedPreferences countryCode2Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_country_code2), Context.MODE_PRIVATE);
            String countryCode1 = countryCode1Preferences.getString(this.getResources().getString(R.string.preference_country_code1), "");
            SharedPreferences.Editor editor3 = countryCode2Preferences.edit();
            editor3.putString(this.getResources().getString(R.string.preference_country_code2), countryCode1);
            editor3.commit();

            // Blank out country code 1
            SharedPreferences.Editor editor4 = countryCode1Preferences.edit();
            editor4.putString(this.getResources().getString(R.string.preference_country_code1), "");
            editor4.commit();

            // Persist rate 1 to rate 2
            SharedPreferences rate1Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_rate1), Context.MODE_PRIVATE);
            // The rate moves along with its currency, so the rate stored for each slot stays
            // paired with the code now in that slot.
            SharedPreferences rate2Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_rate2), Context.MODE_PRIVATE);
            String rate1 = rate1Preferences.getString(this.getResources().getString(R.string.preference_rate1), "");
            SharedPreferences.Editor editor5 = rate2Preferences.edit();
            editor5.putString(this.getResources().getString(R.string.preference_rate2), rate1);
            editor5.commit();

            // Blank out rate 1
            SharedPreferences.Editor editor6 = rate1Preferences.edit();
            editor6.putString(this.getResources().getString(R.string.preference_rate1), "");
            editor6.commit();
        }
        else {
            if(position == 2) {

                // Persist currency 2 to currency 3
                SharedPreferences currency2Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_currency2), Context.MODE_PRIVATE);
                SharedPreferences currency3Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_currency3), Context.MODE_PRIVATE);
                String currency2 = currency2Preferences.getString(this.getResources().getString(R.string.preference_currency2), "");
                SharedPreferences.Editor editor2 = currency3Preferences.edit();
                editor2.putString(this.getResources().getString(R.string.preference_currency3), currency2);
                editor2.commit();

                // Persist country code 2 to country code 3
                SharedPreferences countryCode2Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_country_code2), Context.MODE_PRIVATE);
                SharedPreferences countryCode3Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_country_code3), Context.MODE_PRIVATE);
                String countryCode2 = countryCode2Preferences.getString(this.getResources().getString(R.string.preference_country_code2), "");
                SharedPreferences.Editor editor3 = countryCode3Preferences.edit();
                editor3.putString(this.getResources().getString(R.string.preference_country_code3), countryCode2);
                editor3.commit();

                // Blank out country code 2
                SharedPreferences.Editor editor4 = countryCode2Preferences.edit();
                editor4.putString(this.getResources().getString(R.string.preference_country_code2), "");
                editor4.commit();

                // Persist rate 2 to rate 3
                SharedPreferences rate2Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_rate2), Context.MODE_PRIVATE);
                SharedPreferences rate3Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_rate3), Context.MODE_PRIVATE);
                String rate2 = rate2Preferences.getString(this.getResources().getString(R.string.preference_rate2), "");
                SharedPreferences.Editor editor5 = rate3Preferences.edit();
                editor5.putString(this.getResources().getString(R.string.preference_rate3), rate2);
                editor5.commit();

                // Blank out rate 2
                SharedPreferences.Editor editor6 = rate2Preferences.edit();
                editor6.putString(this.getResources().getString(R.string.preference_rate2), "");
                editor6.commit();
            }
            else {
                if(position == 3) {

                    // Persist currency 3 to currency 4
                    SharedPreferences currency3Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_currency3), Context.MODE_PRIVATE);
                    SharedPreferences currency4Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_currency4), Context.MODE_PRIVATE);
                    String currency3 = currency3Preferences.getString(this.getResources().getString(R.string.preference_currency3), "");
                    SharedPreferences.Editor editor2 = currency4Preferences.edit();
                    editor2.putString(this.getResources().getString(R.string.preference_currency4), currency3);
                    editor2.commit();

                    // Persist country code 3 to country code 4
                    SharedPreferences countryCode3Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_country_code3), Context.MODE_PRIVATE);
                    SharedPreferences countryCode4Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_country_code4), Context.MODE_PRIVATE);
                    String countryCode3 = countryCode3Preferences.getString(this.getResources().getString(R.string.preference_country_code3), "");
                    SharedPreferences.Editor editor3 = countryCode4Preferences.edit();
                    editor3.putString(this.getResources().getString(R.string.preference_country_code4), countryCode3);
                    editor3.commit();

                    // Blank out country code 3
                    SharedPreferences.Editor editor4 = countryCode3Preferences.edit();
                    editor4.putString(this.getResources().getString(R.string.preference_country_code3), "");
                    editor4.commit();

                    // Persist rate 3 to rate 4
                    SharedPreferences rate3Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_rate3), Context.MODE_PRIVATE);
                    SharedPreferences rate4Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_rate4), Context.MODE_PRIVATE);
                    String rate3 = rate3Preferences.getString(this.getResources().getString(R.string.preference_rate3), "");
                    SharedPreferences.Editor editor5 = rate4Preferences.edit();
                    editor5.putString(this.getResources().getString(R.string.preference_rate4), rate3);
                    editor5.commit();

                    // Blank out rate 3
                    SharedPreferences.Editor editor6 = rate3Preferences.edit();
                    editor6.putString(this.getResources().getString(R.string.preference_rate3), "");
                    editor6.commit();
                }
                else {
                    if(position == 4) {

                        // Persist currency 4 to currency 5
                        SharedPreferences currency4Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_currency4), Context.MODE_PRIVATE);
                        SharedPreferences currency5Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_currency5), Context.MODE_PRIVATE);
                        String currency4 = currency4Preferences.getString(this.getResources().getString(R.string.preference_currency4), "");
                        SharedPreferences.Editor editor2 = currency5Preferences.edit();
                        editor2.putString(this.getResources().getString(R.string.preference_currency5), currency4);
                        editor2.commit();

                        // Persist country code 4 to country code 5
                        SharedPreferences countryCode4Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_country_code4), Context.MODE_PRIVATE);
                        SharedPreferences countryCode5Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_country_code5), Context.MODE_PRIVATE);
                        String countryCode4 = countryCode4Preferences.getString(this.getResources().getString(R.string.preference_country_code4), "");
                        SharedPreferences.Editor editor3 = countryCode5Preferences.edit();
                        editor3.putString(this.getResources().getString(R.string.preference_country_code5), countryCode4);
                        editor3.commit();

                        // Blank out country code 4
                        SharedPreferences.Editor editor4 = countryCode4Preferences.edit();
                        editor4.putString(this.getResources().getString(R.string.preference_country_code4), "");
                        editor4.commit();

                        // Persist rate 4 to rate 5
                        SharedPreferences rate4Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_rate4), Context.MODE_PRIVATE);
                        SharedPreferences rate5Preferences = this.getSharedPreferences(this.getResources().getString(R.string.preference_rate5), Context.MODE_PRIVATE);
                        String rate4 = rate4Preferences.getString(this.getResources().getString(R.string.preference_rate4), "");
                        SharedPreferences.Editor editor5 = rate5Preferences.edit();
                        editor5.putString(this.getResources().getString(R.string.preference_rate5), rate4);
                        editor5.commit();

                        // Blank out rate 4
                        SharedPreferences.Editor editor6 = rate4Preferences.edit();
                        editor6.putString(this.getResources().getString(R.string.preference_rate4), "");
                        editor6.commit();
                    }
                }
            }
        }
    }

    /**
     * Opens the learn_more_url resource through an ACTION_VIEW intent, letting whichever app
     * handles that URI display it.
     */
    public void viewLearnMore(View view) {
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getResources().getString(R.string.learn_more_url)));
        this.startActivity(webIntent);
    }
}
