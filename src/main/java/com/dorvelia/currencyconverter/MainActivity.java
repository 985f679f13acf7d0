/*
 * Runs a one-screen currency converter with up to five currency slots. Each slot holds a currency
 * code, a country code for its flag and a rate, all stored as strings in SharedPreferences, with
 * each value in its own preference file named by the same string resource used as its key. One
 * slot at a time is the anchor (lastCurrency, lastRate, lastAmount). Typing into a row, tapping
 * one of its seven amount images, or a new rate arriving for the anchor slot sets that anchor, and
 * the other rows are recomputed as targetRate / anchorRate * amount. onCreate opens the preference
 * files, seeds the install id, notice id and edition, starts the edition and notice checks, and
 * wires the row listeners. onStart reloads every slot, applies the colour theme, restores the
 * anchored conversion and starts a rate fetch for each slot whose rate is empty or older than the
 * edition's cache window; background tasks read a small JSON reply and write results back to
 * fields and preferences on the UI thread.
 */
package com.dorvelia.currencyconverter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * State is held in plain String fields that mirror the preferences. Those fields are refilled only
 * in onStart and loadCurrencies, so any code that writes only to preferences, as
 * removeCurrencySlot does, must be followed by one of those before rows are redrawn. Otherwise the
 * rows show the old values.
 */
public class MainActivity extends AppCompatActivity {

    // preferences
    private SharedPreferences editionPrefs;
    /**
     * Like editionPrefs, each handle opens a separate preference file whose name is the same
     * resource string used as the key inside it, so every stored value lives alone in its own
     * file. All of them are opened in onCreate, which must run before onStart, any listener or any
     * task reads through them.
     */
    private SharedPreferences uuidPrefs;
    private SharedPreferences emailPrefs;
    private SharedPreferences notifyIdPrefs;
    private SharedPreferences backgroundPrefs;
    private SharedPreferences lastUpdatedPrefs;
    private SharedPreferences lastCurrencyPrefs;
    private SharedPreferences lastRatePrefs;
    private SharedPreferences lastAmountPrefs;
    private SharedPreferences currency1Prefs;
    private SharedPreferences currency2Prefs;
    private SharedPreferences currency3Prefs;
    private SharedPreferences currency4Prefs;
    private SharedPreferences currency5Prefs;
    private SharedPreferences countryCode1Prefs;
    private SharedPreferences countryCode2Prefs;
    private SharedPreferences countryCode3Prefs;
    private SharedPreferences countryCode4Prefs;
    private SharedPreferences countryCode5Prefs;
    private SharedPreferences rate1Prefs;
    private SharedPreferences rate2Prefs;
    private SharedPreferences rate3Prefs;
    private SharedPreferences rate4Prefs;
    private SharedPreferences rate5Prefs;

    // preference values
    private String uuid, email, notifyId, edition, background, lastUpdated, lastCurrency, lastRate, lastAmount;

    // currency values
    private String currency1, currency2, currency3, currency4, currency5;
    /**
     * Country codes choose the flag drawable in updateRow1 to updateRow5. A code shorter than two
     * characters, including the empty default, hides the flag instead of looking one up.
     */
    private String countryCode1, countryCode2, countryCode3, countryCode4, countryCode5;
    /**
     * Rates stay as the text the server sent and are parsed only inside the convertToCurrency
     * methods. An empty rate means the slot still needs a fetch, which onStart tests before it
     * looks at the shared timestamp.
     */
    private String rate1, rate2, rate3, rate4, rate5;

    // controls
    private ProgressBar progressBar;
    /**
     * Root view of the screen. onStart swaps its background drawable to match the saved colour,
     * and the same id (content_main) anchors every Snackbar in this class.
     */
    private RelativeLayout contentLayout;
    /**
     * These references are used only to attach the focus and text listeners in onCreate;
     * updateRow1 to updateRow5 look up the same views again by id into locals of the same names.
     */
    private EditText rateEdit1, rateEdit2, rateEdit3, rateEdit4, rateEdit5;

    // notification
    private String notifyMessage;
    /**
     * Filled by NotifyTask from the reply before it checks the error field. showNotifyDialog reads
     * the message when it builds the dialog, and the OK handler reads the link only when it is
     * tapped.
     */
    private String notifyUrl;

    // converted amounts
    private String convertedAmount1, convertedAmount2, convertedAmount3, convertedAmount4, convertedAmount5;

    // edit has focus
    private boolean hasFocus1, hasFocus2, hasFocus3, hasFocus4, hasFocus5;

    // free edition rate cache time
    private int freeEditionCacheHours = 12;

    // paid edition rate cache time
    private int paidEditionCacheHours = 1;

    // build rate request url
    private String buildRateUrl(String currency) {
        // app info
        String product = getResources().getString(R.string.app_product);
        // Builds the query for one rate request as parameters a1 to a9: product and language from
        // resources, the saved email and install id, brand, model, serial and OS release, then the
        // requested currency code.
        String language = getResources().getString(R.string.app_language);

        // device info
        String brand = android.os.Build.BRAND;
        String model = android.os.Build.MODEL;
        String serial = android.os.Build.SERIAL;
        String release = android.os.Build.VERSION.RELEASE;

        // Empty device strings become "-" so that every parameter carries a non-empty value.
        // CheckVersionTask and NotifyTask repeat the same substitution for their own requests.
        if (brand.length() <= 0) {
            brand = "-";
        }
        if (model.length() <= 0) {
            model = "-";
        }
        if (serial.length() <= 0) {
            serial = "-";
        }
        if (release.length() <= 0) {
            release = "-";
        }

        // Parameters are appended straight after this resource text with no separator before a1,
        // so the resource itself has to end where the first query parameter may begin.
        String rateUrl = getResources().getString(R.string.main_rate_url);
        // Fallback returned if any encoding step throws. "-" has no protocol, so new URL in the
        // task throws MalformedURLException, and the task reports the connect_error text followed
        // by that exception's message.
        String url = "-";
        try {
            // parms
            rateUrl = rateUrl + "a1=" + URLEncoder.encode(product, "UTF-8");
            rateUrl = rateUrl + "&a2=" + URLEncoder.encode(language, "UTF-8");

            // email is never empty here because onCreate puts "-" in the field when none is
            // stored, and uuid is created in onCreate when missing. Both run before onStart starts
            // any fetch.
            rateUrl = rateUrl + "&a3=" + URLEncoder.encode(email, "UTF-8");
            rateUrl = rateUrl + "&a4=" + URLEncoder.encode(uuid, "UTF-8");

            rateUrl = rateUrl + "&a5=" + URLEncoder.encode(brand, "UTF-8");
            rateUrl = rateUrl + "&a6=" + URLEncoder.encode(model, "UTF-8");
            rateUrl = rateUrl + "&a7=" + URLEncoder.encode(serial, "UTF-8");
            rateUrl = rateUrl + "&a8=" + URLEncoder.encode(release, "UTF-8");
            // a9 is the only parameter that differs between slots; the task passes its own
            // currency field as it stands when doInBackground runs.
            rateUrl = rateUrl + "&a9=" + URLEncoder.encode(currency, "UTF-8");

            // url is assigned only after all nine parameters have encoded, so a partly built query
            // string is never returned.
            url = rateUrl;
        } catch (Exception ex) {
            //do nothing
        }

        return url;
    }

    //----------
    // convert to currency 1 from another currency
    //----------
    private void convertToCurrency1(String currentRate, String currentAmount) {
        // Sets slot 1 from an amount held in another slot: rate1 / currentRate * currentAmount.
        // This gives the right result when every rate is quoted against the same reference.
        // Example: currentRate "2.0", currentAmount "10" and rate1 "0.5" give 0.5 / 2.0 * 10 =
        // 2.5, shown as "2.50000". An empty currency1, rate1 or currentRate leaves row 1
        // unchanged.
        if (currency1.length() > 0) {
            // Only currentRate is checked for emptiness. currentAmount comes either from a
            // button's fixed text, from a stored anchor, or from watcher text that passed the
            // amount pattern, so "5." can arrive here and Double.valueOf reads it as 5.0.
            if (rate1.length() > 0 && currentRate.length() > 0) {
                // Precondition: currentRate, currentAmount and rate1 must all be numeric text.
                // Double.valueOf throws NumberFormatException otherwise, for example on "5a".
                double _currentRate = Double.valueOf(currentRate);
                // Double.valueOf throws NullPointerException on a null string, so callers must
                // pass an amount that has been set, not a convertedAmount field that is still
                // null.
                double _currentAmount = Double.valueOf(currentAmount);
                double _rate1 = Double.valueOf(rate1);

                // Both rates are quoted against one common reference, so rate1 / currentRate is
                // the value of one source unit in slot 1's currency. This is double arithmetic, so
                // a currentRate of "0" yields Infinity or NaN rather than an exception.
                double _convertedAmount1 = _rate1 / _currentRate * _currentAmount;

                // String.format without a Locale uses the device default, so the decimal separator
                // follows the device setting. 2.5 is shown as 2.50000 where the separator is a
                // dot.
                convertedAmount1 = String.format("%.5f", _convertedAmount1);

                // Only row 1 is redrawn. Its edit text is replaced in code, which fires the row 1
                // watcher, but that watcher does nothing unless hasFocus1 is set.
                updateRow1();
            }
        }
    }

    //----------
    // convert to currency 2 from another currency
    //----------
    private void convertToCurrency2(String currentRate, String currentAmount) {
        // Same rule as convertToCurrency1, applied to slot 2: rate2 / currentRate * currentAmount,
        // five decimals, then row 2 is redrawn. It is skipped when slot 2 has no currency or no
        // rate, or when currentRate is empty.
        if (currency2.length() > 0) {
            // Example for slot 2: rate2 "150", currentRate "1.25" and currentAmount "2" give 150 /
            // 1.25 * 2 = 240, stored as "240.00000".
            if (rate2.length() > 0 && currentRate.length() > 0) {
                double _currentRate = Double.valueOf(currentRate);
                double _currentAmount = Double.valueOf(currentAmount);
                double _rate2 = Double.valueOf(rate2);

                // The rate ratio is computed before the multiplication, the same order as in slot
                // 1, so every slot gets identical rounding behaviour for the same inputs.
                double _convertedAmount2 = _rate2 / _currentRate * _currentAmount;

                convertedAmount2 = String.format("%.5f", _convertedAmount2);

                // Redraws row 2 with the new text. The row 2 watcher sees the change but ignores
                // it unless row 2 holds focus.
                updateRow2();
            }
        }
    }

    //----------
    // convert to currency 3 from another currency
    //----------
    private void convertToCurrency3(String currentRate, String currentAmount) {
        // Same rule as convertToCurrency1, applied to slot 3: rate3 / currentRate * currentAmount.
        // It is skipped when slot 3 has no currency or no rate, or when currentRate is empty.
        if (currency3.length() > 0) {
            // Example for slot 3: rate3 "0.8", currentRate "1.6" and currentAmount "100" give 0.8
            // / 1.6 * 100 = 50, stored as "50.00000".
            if (rate3.length() > 0 && currentRate.length() > 0) {
                double _currentRate = Double.valueOf(currentRate);
                double _currentAmount = Double.valueOf(currentAmount);
                double _rate3 = Double.valueOf(rate3);

                // A non-numeric rate3, such as one left corrupt in preferences, makes
                // Double.valueOf throw NumberFormatException before this line runs.
                double _convertedAmount3 = _rate3 / _currentRate * _currentAmount;

                convertedAmount3 = String.format("%.5f", _convertedAmount3);

                // Row 3 is redrawn only when a conversion succeeds; a skipped conversion leaves
                // the old convertedAmount3 on screen.
                updateRow3();
            }
        }
    }

    //----------
    // convert to currency 4 from another currency
    //----------
    private void convertToCurrency4(String currentRate, String currentAmount) {
        // Same rule as convertToCurrency1, applied to slot 4: rate4 / currentRate * currentAmount.
        // It is skipped when slot 4 has no currency or no rate, or when currentRate is empty.
        if (currency4.length() > 0) {
            // Example for slot 4: rate4 "3", currentRate "1" and currentAmount "5" give 3 / 1 * 5
            // = 15, stored as "15.00000".
            if (rate4.length() > 0 && currentRate.length() > 0) {
                double _currentRate = Double.valueOf(currentRate);
                double _currentAmount = Double.valueOf(currentAmount);
                double _rate4 = Double.valueOf(rate4);

                // Uses the same rate / currentRate * amount rule as the other slots, so any slot
                // can act as the source for any other.
                double _convertedAmount4 = _rate4 / _currentRate * _currentAmount;

                convertedAmount4 = String.format("%.5f", _convertedAmount4);

                // Row 4 is redrawn from convertedAmount4, which now holds the formatted result.
                updateRow4();
            }
        }
    }

    //----------
    // convert to currency 5 from another currency
    //----------
    private void convertToCurrency5(String currentRate, String currentAmount) {
        // Same rule as convertToCurrency1, applied to slot 5: rate5 / currentRate * currentAmount.
        // It is skipped when slot 5 has no currency or no rate, or when currentRate is empty.
        if (currency5.length() > 0) {
            // Example for slot 5: rate5 "2", currentRate "4" and currentAmount "1" give 2 / 4 * 1
            // = 0.5, stored as "0.50000".
            if (rate5.length() > 0 && currentRate.length() > 0) {
                double _currentRate = Double.valueOf(currentRate);
                double _currentAmount = Double.valueOf(currentAmount);
                double _rate5 = Double.valueOf(rate5);

                // The source slot's own rate is passed in as currentRate. When slot 5 is itself
                // the source, the callers skip this method, so a row is never converted from
                // itself.
                double _convertedAmount5 = _rate5 / _currentRate * _currentAmount;

                convertedAmount5 = String.format("%.5f", _convertedAmount5);

                // Row 5 is redrawn last among the conversion helpers, with the same watcher
                // behaviour as the other rows.
                updateRow5();
            }
        }
    }

    //----------
    // update row 1
    //----------
    private void updateRow1() {
        // Views are looked up by id on every call instead of being cached, so this method depends
        // only on setContentView having run in onCreate. The local rateEdit1 hides the field of
        // the same name.
        TextView currencyText1 = findViewById(R.id.text_currency1);
        EditText rateEdit1 = findViewById(R.id.edit_rate1);
        ImageView flagImage1 = findViewById(R.id.image_flag1);
        ImageView amtImage11 = findViewById(R.id.image_amt11);
        ImageView amtImage12 = findViewById(R.id.image_amt12);
        ImageView amtImage13 = findViewById(R.id.image_amt13);
        ImageView amtImage14 = findViewById(R.id.image_amt14);
        ImageView amtImage15 = findViewById(R.id.image_amt15);
        ImageView amtImage16 = findViewById(R.id.image_amt16);
        ImageView amtImage17 = findViewById(R.id.image_amt17);

        // An empty currency sets all ten views of the row to GONE, so an unused slot takes no
        // layout space.
        if (currency1.length() <= 0) {
            currencyText1.setVisibility(View.GONE);
            rateEdit1.setVisibility(View.GONE);
            flagImage1.setVisibility(View.GONE);
            amtImage11.setVisibility(View.GONE);
            amtImage12.setVisibility(View.GONE);
            amtImage13.setVisibility(View.GONE);
            amtImage14.setVisibility(View.GONE);
            amtImage15.setVisibility(View.GONE);
            amtImage16.setVisibility(View.GONE);
            amtImage17.setVisibility(View.GONE);
        }
        else {
            // Every view is made visible first. The flag may be hidden again further down when the
            // country code is too short.
            currencyText1.setVisibility(View.VISIBLE);
            rateEdit1.setVisibility(View.VISIBLE);
            flagImage1.setVisibility(View.VISIBLE);
            amtImage11.setVisibility(View.VISIBLE);
            amtImage12.setVisibility(View.VISIBLE);
            amtImage13.setVisibility(View.VISIBLE);
            amtImage14.setVisibility(View.VISIBLE);
            amtImage15.setVisibility(View.VISIBLE);
            amtImage16.setVisibility(View.VISIBLE);
            amtImage17.setVisibility(View.VISIBLE);

            // The label shows the stored currency text as it is, with no lookup or formatting.
            currencyText1.setText(currency1);
            // Shows the last value given to convertedAmount1, not a fresh computation. A null
            // value, before any conversion, shows as empty text.
            rateEdit1.setText(convertedAmount1, TextView.BufferType.NORMAL);

            // resType is the resource type name passed to getIdentifier for every image in this
            // row.
            String resType = getResources().getString(R.string.icon_drawable);

            // A code of two or more characters is appended to the flag prefix to form a drawable
            // name. getIdentifier returns 0 when no drawable has that name, so an unknown code
            // finds no resource.
            if (countryCode1.length() >= 2) {
                String imgName = getResources().getString(R.string.icon_flag) + countryCode1;
                flagImage1.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));
            }
            else {
                // Hides the flag that was just made visible above, so a row with a short code
                // shows no flag at all.
                flagImage1.setVisibility(View.GONE);
            }

            // The amount images come in one set per background colour: the amount prefix plus the
            // stored background value, then a face-value suffix. The whole name is lowercased
            // because Android resource names are lowercase.
            String prefImgName = getResources().getString(R.string.icon_amount) + background;
            prefImgName = prefImgName.toLowerCase();

            // imgName is reused for each of the seven lookups below; the suffix alone changes
            // between them.
            String imgName = "";

            // Suffixes 1, 2, 5, 10, 20, 50 and 100 follow the same order as the amounts that
            // viewAmount11 to viewAmount17 put into lastAmount.
            imgName = prefImgName + "_1";
            amtImage11.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_2";
            amtImage12.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_5";
            amtImage13.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_10";
            amtImage14.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_20";
            amtImage15.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_50";
            amtImage16.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_100";
            // The 100 image closes the set; a colour without a drawable for any suffix gets
            // identifier 0 for that image only.
            amtImage17.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));
        }
    }

    //----------
    // update row 2
    //----------
    private void updateRow2() {
        // Follows the same rules as updateRow1, applied to the row 2 views and to currency2,
        // countryCode2 and convertedAmount2.
        TextView currencyText2 = findViewById(R.id.text_currency2);
        EditText rateEdit2 = findViewById(R.id.edit_rate2);
        ImageView flagImage2 = findViewById(R.id.image_flag2);
        ImageView amtImage21 = findViewById(R.id.image_amt21);
        ImageView amtImage22 = findViewById(R.id.image_amt22);
        ImageView amtImage23 = findViewById(R.id.image_amt23);
        ImageView amtImage24 = findViewById(R.id.image_amt24);
        ImageView amtImage25 = findViewById(R.id.image_amt25);
        ImageView amtImage26 = findViewById(R.id.image_amt26);
        ImageView amtImage27 = findViewById(R.id.image_amt27);

        // An empty currency2 collapses the whole row, which is how clearFreeCurrencies and slot
        // removal make a row disappear once the row is redrawn.
        if (currency2.length() <= 0) {
            currencyText2.setVisibility(View.GONE);
            rateEdit2.setVisibility(View.GONE);
            flagImage2.setVisibility(View.GONE);
            amtImage21.setVisibility(View.GONE);
            amtImage22.setVisibility(View.GONE);
            amtImage23.setVisibility(View.GONE);
            amtImage24.setVisibility(View.GONE);
            amtImage25.setVisibility(View.GONE);
            amtImage26.setVisibility(View.GONE);
            amtImage27.setVisibility(View.GONE);
        }
        else {
            currencyText2.setVisibility(View.VISIBLE);
            rateEdit2.setVisibility(View.VISIBLE);
            flagImage2.setVisibility(View.VISIBLE);
            amtImage21.setVisibility(View.VISIBLE);
            amtImage22.setVisibility(View.VISIBLE);
            amtImage23.setVisibility(View.VISIBLE);
            amtImage24.setVisibility(View.VISIBLE);
            amtImage25.setVisibility(View.VISIBLE);
            amtImage26.setVisibility(View.VISIBLE);
            amtImage27.setVisibility(View.VISIBLE);

            currencyText2.setText(currency2);
            // A null convertedAmount2 shows as empty text, which is what row 2 shows before any
            // conversion reaches it.
            rateEdit2.setText(convertedAmount2, TextView.BufferType.NORMAL);

            String resType = getResources().getString(R.string.icon_drawable);

            // Flag lookup for row 2 uses the same prefix and two-character minimum as row 1.
            if (countryCode2.length() >= 2) {
                String imgName = getResources().getString(R.string.icon_flag) + countryCode2;
                flagImage2.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));
            }
            else {
                flagImage2.setVisibility(View.GONE);
            }

            // The amount images for row 2 use the same background-based names, so every visible
            // row shares one colour set.
            String prefImgName = getResources().getString(R.string.icon_amount) + background;
            prefImgName = prefImgName.toLowerCase();

            String imgName = "";

            imgName = prefImgName + "_1";
            amtImage21.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_2";
            amtImage22.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_5";
            amtImage23.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_10";
            amtImage24.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_20";
            amtImage25.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_50";
            amtImage26.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_100";
            amtImage27.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));
        }
    }

    //----------
    // update row 3
    //----------
    private void updateRow3() {
        // Row 3 follows the same rules as updateRow1, applied to the row 3 views and fields.
        TextView currencyText3 = findViewById(R.id.text_currency3);
        EditText rateEdit3 = findViewById(R.id.edit_rate3);
        ImageView flagImage3 = findViewById(R.id.image_flag3);
        ImageView amtImage31 = findViewById(R.id.image_amt31);
        ImageView amtImage32 = findViewById(R.id.image_amt32);
        ImageView amtImage33 = findViewById(R.id.image_amt33);
        ImageView amtImage34 = findViewById(R.id.image_amt34);
        ImageView amtImage35 = findViewById(R.id.image_amt35);
        ImageView amtImage36 = findViewById(R.id.image_amt36);
        ImageView amtImage37 = findViewById(R.id.image_amt37);

        // An empty currency3, for example after clearFreeCurrencies on the free edition, hides
        // every view in row 3.
        if (currency3.length() <= 0) {
            currencyText3.setVisibility(View.GONE);
            rateEdit3.setVisibility(View.GONE);
            flagImage3.setVisibility(View.GONE);
            amtImage31.setVisibility(View.GONE);
            amtImage32.setVisibility(View.GONE);
            amtImage33.setVisibility(View.GONE);
            amtImage34.setVisibility(View.GONE);
            amtImage35.setVisibility(View.GONE);
            amtImage36.setVisibility(View.GONE);
            amtImage37.setVisibility(View.GONE);
        }
        else {
            currencyText3.setVisibility(View.VISIBLE);
            rateEdit3.setVisibility(View.VISIBLE);
            flagImage3.setVisibility(View.VISIBLE);
            amtImage31.setVisibility(View.VISIBLE);
            amtImage32.setVisibility(View.VISIBLE);
            amtImage33.setVisibility(View.VISIBLE);
            amtImage34.setVisibility(View.VISIBLE);
            amtImage35.setVisibility(View.VISIBLE);
            amtImage36.setVisibility(View.VISIBLE);
            amtImage37.setVisibility(View.VISIBLE);

            currencyText3.setText(currency3);
            rateEdit3.setText(convertedAmount3, TextView.BufferType.NORMAL);

            String resType = getResources().getString(R.string.icon_drawable);

            // Flag lookup for row 3 follows the same rule as the other rows.
            if (countryCode3.length() >= 2) {
                String imgName = getResources().getString(R.string.icon_flag) + countryCode3;
                flagImage3.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));
            }
            else {
                flagImage3.setVisibility(View.GONE);
            }

            // Amount image names for row 3 come from the same background value as row 1.
            String prefImgName = getResources().getString(R.string.icon_amount) + background;
            prefImgName = prefImgName.toLowerCase();

            String imgName = "";

            imgName = prefImgName + "_1";
            amtImage31.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_2";
            amtImage32.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_5";
            amtImage33.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_10";
            amtImage34.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_20";
            amtImage35.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_50";
            amtImage36.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_100";
            amtImage37.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));
        }
    }

    //----------
    // update row 4
    //----------
    private void updateRow4() {
        // Row 4 follows the same rules as updateRow1, applied to the row 4 views and fields.
        TextView currencyText4 = findViewById(R.id.text_currency4);
        EditText rateEdit4 = findViewById(R.id.edit_rate4);
        ImageView flagImage4 = findViewById(R.id.image_flag4);
        ImageView amtImage41 = findViewById(R.id.image_amt41);
        ImageView amtImage42 = findViewById(R.id.image_amt42);
        ImageView amtImage43 = findViewById(R.id.image_amt43);
        ImageView amtImage44 = findViewById(R.id.image_amt44);
        ImageView amtImage45 = findViewById(R.id.image_amt45);
        ImageView amtImage46 = findViewById(R.id.image_amt46);
        ImageView amtImage47 = findViewById(R.id.image_amt47);

        // An empty currency4 hides every view in row 4.
        if (currency4.length() <= 0) {
            currencyText4.setVisibility(View.GONE);
            rateEdit4.setVisibility(View.GONE);
            flagImage4.setVisibility(View.GONE);
            amtImage41.setVisibility(View.GONE);
            amtImage42.setVisibility(View.GONE);
            amtImage43.setVisibility(View.GONE);
            amtImage44.setVisibility(View.GONE);
            amtImage45.setVisibility(View.GONE);
            amtImage46.setVisibility(View.GONE);
            amtImage47.setVisibility(View.GONE);
        }
        else {
            currencyText4.setVisibility(View.VISIBLE);
            rateEdit4.setVisibility(View.VISIBLE);
            flagImage4.setVisibility(View.VISIBLE);
            amtImage41.setVisibility(View.VISIBLE);
            amtImage42.setVisibility(View.VISIBLE);
            amtImage43.setVisibility(View.VISIBLE);
            amtImage44.setVisibility(View.VISIBLE);
            amtImage45.setVisibility(View.VISIBLE);
            amtImage46.setVisibility(View.VISIBLE);
            amtImage47.setVisibility(View.VISIBLE);

            currencyText4.setText(currency4);
            rateEdit4.setText(convertedAmount4, TextView.BufferType.NORMAL);

            String resType = getResources().getString(R.string.icon_drawable);

            // Flag lookup for row 4 follows the same rule as the other rows.
            if (countryCode4.length() >= 2) {
                String imgName = getResources().getString(R.string.icon_flag) + countryCode4;
                flagImage4.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));
            }
            else {
                flagImage4.setVisibility(View.GONE);
            }

            // Amount image names for row 4 use the shared background colour.
            String prefImgName = getResources().getString(R.string.icon_amount) + background;
            prefImgName = prefImgName.toLowerCase();

            String imgName = "";

            imgName = prefImgName + "_1";
            amtImage41.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_2";
            amtImage42.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_5";
            amtImage43.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_10";
            amtImage44.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_20";
            amtImage45.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_50";
            amtImage46.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_100";
            amtImage47.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));
        }
    }

    //----------
    // update row 5
    //----------
    private void updateRow5() {
        // Row 5 follows the same rules as updateRow1, applied to the row 5 views and fields.
        TextView currencyText5 = findViewById(R.id.text_currency5);
        EditText rateEdit5 = findViewById(R.id.edit_rate5);
        ImageView flagImage5 = findViewById(R.id.image_flag5);
        ImageView amtImage51 = findViewById(R.id.image_amt51);
        ImageView amtImage52 = findViewById(R.id.image_amt52);
        ImageView amtImage53 = findViewById(R.id.image_amt53);
        ImageView amtImage54 = findViewById(R.id.image_amt54);
        ImageView amtImage55 = findViewById(R.id.image_amt55);
        ImageView amtImage56 = findViewById(R.id.image_amt56);
        ImageView amtImage57 = findViewById(R.id.image_amt57);

        // An empty currency5 hides row 5. This is the usual state after a removal, because the
        // last removeCurrencySlot call clears slot 5.
        if (currency5.length() <= 0) {
            currencyText5.setVisibility(View.GONE);
            rateEdit5.setVisibility(View.GONE);
            flagImage5.setVisibility(View.GONE);
            amtImage51.setVisibility(View.GONE);
            amtImage52.setVisibility(View.GONE);
            amtImage53.setVisibility(View.GONE);
            amtImage54.setVisibility(View.GONE);
            amtImage55.setVisibility(View.GONE);
            amtImage56.setVisibility(View.GONE);
            amtImage57.setVisibility(View.GONE);
        }
        else {
            currencyText5.setVisibility(View.VISIBLE);
            rateEdit5.setVisibility(View.VISIBLE);
            flagImage5.setVisibility(View.VISIBLE);
            amtImage51.setVisibility(View.VISIBLE);
            amtImage52.setVisibility(View.VISIBLE);
            amtImage53.setVisibility(View.VISIBLE);
            amtImage54.setVisibility(View.VISIBLE);
            amtImage55.setVisibility(View.VISIBLE);
            amtImage56.setVisibility(View.VISIBLE);
            amtImage57.setVisibility(View.VISIBLE);

            currencyText5.setText(currency5);
            rateEdit5.setText(convertedAmount5, TextView.BufferType.NORMAL);

            String resType = getResources().getString(R.string.icon_drawable);

            // Flag lookup for row 5 follows the same rule as the other rows.
            if (countryCode5.length() >= 2) {
                String imgName = getResources().getString(R.string.icon_flag) + countryCode5;
                flagImage5.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));
            }
            else {
                flagImage5.setVisibility(View.GONE);
            }

            // Amount image names for row 5 use the shared background colour.
            String prefImgName = getResources().getString(R.string.icon_amount) + background;
            prefImgName = prefImgName.toLowerCase();

            String imgName = "";

            imgName = prefImgName + "_1";
            amtImage51.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_2";
            amtImage52.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_5";
            amtImage53.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_10";
            amtImage54.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_20";
            amtImage55.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_50";
            amtImage56.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));

            imgName = prefImgName + "_100";
            amtImage57.setImageResource(getResources().getIdentifier(imgName, resType, getPackageName()));
        }
    }

    //----------
    // load currency settings
    //----------
    private void loadCurrencies() {
        // Rereads the fifteen slot values from preferences and then redraws all five rows. The
        // remove handlers call it right after removeCurrencySlot, which wrote only to preferences.
        // The convertedAmount fields are left alone, so each row shows whatever text moved into
        // it.
        currency1 = currency1Prefs.getString(getResources().getString(R.string.preference_currency1), "");
        currency2 = currency2Prefs.getString(getResources().getString(R.string.preference_currency2), "");
        currency3 = currency3Prefs.getString(getResources().getString(R.string.preference_currency3), "");
        currency4 = currency4Prefs.getString(getResources().getString(R.string.preference_currency4), "");
        currency5 = currency5Prefs.getString(getResources().getString(R.string.preference_currency5), "");

        countryCode1 = countryCode1Prefs.getString(getResources().getString(R.string.preference_country_code1), "");
        countryCode2 = countryCode2Prefs.getString(getResources().getString(R.string.preference_country_code2), "");
        countryCode3 = countryCode3Prefs.getString(getResources().getString(R.string.preference_country_code3), "");
        countryCode4 = countryCode4Prefs.getString(getResources().getString(R.string.preference_country_code4), "");
        countryCode5 = countryCode5Prefs.getString(getResources().getString(R.string.preference_country_code5), "");

        // Rates are read after currencies and country codes, and nothing is drawn until all three
        // groups are read.
        rate1 = rate1Prefs.getString(getResources().getString(R.string.preference_rate1), "");
        rate2 = rate2Prefs.getString(getResources().getString(R.string.preference_rate2), "");
        rate3 = rate3Prefs.getString(getResources().getString(R.string.preference_rate3), "");
        rate4 = rate4Prefs.getString(getResources().getString(R.string.preference_rate4), "");
        rate5 = rate5Prefs.getString(getResources().getString(R.string.preference_rate5), "");

        // Rows are redrawn only after all fields are loaded, so no row is drawn from a mix of old
        // and new slot values.
        updateRow1();
        updateRow2();
        updateRow3();
        updateRow4();
        updateRow5();
    }

    //----------
    // check rate freshness
    //----------
    private boolean isRateFresh() {
        // Starts as fresh. Three cases clear it: a stored time too short to hold date and time,
        // text that fails to parse, or an age at or over the edition's cache hours.
        boolean fresh = true;

        // last updated is stored as yyyy/MM/dd HH:mm:ss
        if (lastUpdated.length() > 10) {
            // The pattern must match the one onStart uses to write lastUpdated, or every check
            // fails to parse and reads as stale.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            DateFormat outputFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            // Both the current time and the parsed time use the default time zone, so their
            // difference is in real elapsed milliseconds.
            Date now = Calendar.getInstance().getTime();
            String nowStr = outputFormat.format(now);

            try {
                Date lastDate = inputFormat.parse(lastUpdated);

                // Milliseconds since the stored time. A stored time in the future gives a negative
                // difference, which is below any threshold and so counts as fresh.
                long diff = now.getTime() - lastDate.getTime();

                // diffMinutes plays no part in the result; only diffHours decides.
                long diffMinutes = diff / (60 * 1000);
                // Integer division truncates. 90 minutes is 5,400,000 ms, which gives diffHours 1,
                // and 11 hours 59 minutes gives 11.
                long diffHours = diff / (60 * 60 * 1000);

                // Edition "P" uses paidEditionCacheHours (1); any other edition uses
                // freeEditionCacheHours (12). With diffHours 1, paid is stale because 1 >= 1,
                // while free stays fresh because 1 < 12.
                if (edition.equals("P")) {
                    if (diffHours >= paidEditionCacheHours) {
                        fresh = false;
                    }
                } else {
                    if (diffHours >= freeEditionCacheHours) {
                        fresh = false;
                    }
                }
            }
            catch (Exception ex) {
                // parse throws ParseException on text that does not fit the pattern. Counting that
                // as stale sends the slots into the refetch path of onStart, which writes a new
                // timestamp.
                fresh = false;
            }
        }
        else {
            // Short or empty timestamps land here, so every slot with a rate is refetched.
            fresh = false;
        }

        return fresh;
    }

    //----------
    // retrieve rate 1
    //----------
    private void fetchRate1() {
        // Checks for a connected active network before starting a new FetchRate1Task. A new task
        // object is built on every call because an AsyncTask instance can be executed only once.
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no network is active, so the null test comes
        // before isConnected.
        if (networkInfo != null && networkInfo.isConnected()) {
            new FetchRate1Task().execute();
        }
        else {
            // Without a network the stored rate1 stays in place and the user sees a Snackbar; no
            // retry is scheduled.
            Snackbar.make(findViewById(R.id.content_main), getResources().getString(R.string.connect_no_network), Snackbar.LENGTH_LONG).show();
        }
    }

    //----------
    // retrieve rate 2
    //----------
    private void fetchRate2() {
        // Same network check as fetchRate1, starting a FetchRate2Task for slot 2.
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            // Each fetch runs as its own task, so several slots can be requested in one onStart.
            new FetchRate2Task().execute();
        }
        else {
            Snackbar.make(findViewById(R.id.content_main), getResources().getString(R.string.connect_no_network), Snackbar.LENGTH_LONG).show();
        }
    }

    //----------
    // retrieve rate 3
    //----------
    private void fetchRate3() {
        // Same network check, starting a FetchRate3Task for slot 3.
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            new FetchRate3Task().execute();
        }
        else {
            Snackbar.make(findViewById(R.id.content_main), getResources().getString(R.string.connect_no_network), Snackbar.LENGTH_LONG).show();
        }
    }

    //----------
    // retrieve rate 4
    //----------
    private void fetchRate4() {
        // Same network check, starting a FetchRate4Task for slot 4.
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            new FetchRate4Task().execute();
        }
        else {
            Snackbar.make(findViewById(R.id.content_main), getResources().getString(R.string.connect_no_network), Snackbar.LENGTH_LONG).show();
        }
    }

    //----------
    // retrieve rate 5
    //----------
    private void fetchRate5() {
        // Same network check, starting a FetchRate5Task for slot 5.
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            new FetchRate5Task().execute();
        }
        else {
            Snackbar.make(findViewById(R.id.content_main), getResources().getString(R.string.connect_no_network), Snackbar.LENGTH_LONG).show();
        }
    }

    //----------
    // check version - free vs paid
    //----------
    private void checkVersion() {
        // Unlike the rate fetches, this check shows nothing when offline. It is simply skipped,
        // and edition keeps the value read in onCreate.
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // Runs from onCreate only, so the edition is checked once per activity creation, not on
        // every return to the screen.
        if (networkInfo != null && networkInfo.isConnected()) {
            new CheckVersionTask().execute();
        }
    }

    //----------
    // check notifications
    //----------
    private void checkNotify() {
        // Offline, this is skipped silently as well. NotifyTask sends the notice id saved from the
        // last reply it accepted.
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            new NotifyTask().execute();
        }
    }

    //----------
    // show notify dialog
    //----------
    private void showNotifyDialog() {
        // Builds the notice dialog from notifyMessage as it stands when this method runs, with a
        // title from resources.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.main_notify_title));
        builder.setMessage(notifyMessage);
        // OK opens notifyUrl with ACTION_VIEW, which the system routes to whatever app handles
        // that link.
        builder.setPositiveButton(getResources().getString(R.string.main_notify_ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Uri.parse does not validate its input. startActivity throws
                // ActivityNotFoundException if no app can handle the intent.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notifyUrl));
                startActivity(browserIntent);
            }
        });
        // Cancel has an empty handler; the dialog closes itself and the saved notice id stays as
        // written by NotifyTask.
        builder.setNegativeButton(getResources().getString(R.string.main_notify_cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        // The dialog is tied to this activity through the builder's context.
        AlertDialog alert = builder.create();
        alert.show();
    }

    //----------
    // clear paid currencies
    //----------
    private void clearFreeCurrencies() {
        // Blanks slots 3, 4 and 5 in both the fields and preferences, leaving slots 1 and 2. A
        // slot is touched only if it holds a currency, and its currency, country code and rate are
        // cleared together.
        if (currency3.length() > 0) {
            currency3 = "";

            SharedPreferences.Editor prefEditor;

            // Each value has its own preference file, so each needs its own editor and commit.
            prefEditor = currency3Prefs.edit();
            prefEditor.putString(getResources().getString(R.string.preference_currency3), currency3);
            // commit writes synchronously and returns once the value is stored, so the next
            // onStart reads the cleared slot.
            prefEditor.commit();

            countryCode3 = "";

            prefEditor = countryCode3Prefs.edit();
            prefEditor.putString(getResources().getString(R.string.preference_country_code3), countryCode3);
            prefEditor.commit();

            rate3 = "";

            prefEditor = rate3Prefs.edit();
            prefEditor.putString(getResources().getString(R.string.preference_rate3), rate3);
            prefEditor.commit();
        }

        // Slot 4 gets the same three-part clear as slot 3.
        if (currency4.length() > 0) {
            currency4 = "";

            SharedPreferences.Editor prefEditor;

            prefEditor = currency4Prefs.edit();
            prefEditor.putString(getResources().getString(R.string.preference_currency4), currency4);
            prefEditor.commit();

            countryCode4 = "";

            prefEditor = countryCode4Prefs.edit();
            prefEditor.putString(getResources().getString(R.string.preference_country_code4), countryCode4);
            prefEditor.commit();

            rate4 = "";

            prefEditor = rate4Prefs.edit();
            prefEditor.putString(getResources().getString(R.string.preference_rate4), rate4);
            prefEditor.commit();
        }

        // Slot 5 gets the same treatment. The rows are not redrawn here; they collapse on the next
        // updateRow call.
        if (currency5.length() > 0) {
            currency5 = "";

            SharedPreferences.Editor prefEditor;

            prefEditor = currency5Prefs.edit();
            prefEditor.putString(getResources().getString(R.string.preference_currency5), currency5);
            prefEditor.commit();

            countryCode5 = "";

            prefEditor = countryCode5Prefs.edit();
            prefEditor.putString(getResources().getString(R.string.preference_country_code5), countryCode5);
            prefEditor.commit();

            rate5 = "";

            prefEditor = rate5Prefs.edit();
            prefEditor.putString(getResources().getString(R.string.preference_rate5), rate5);
            prefEditor.commit();
        }
    }

    //----------
    // remove currency slot - remove settings, shift remaining settings to lower slots
    //----------
    private void removeCurrencySlot(int index) {
        // Copies slot index+1 into slot index for the currency, the country code and the rate,
        // each of which has its own preference file. Callers run this for every slot from the
        // removed one up to 5, in ascending order, so each slot is read before it is overwritten
        // and slot 5 is cleared last. Example: with slots A, B, C, D, E, removing slot 2 runs 2,
        // 3, 4, 5 and leaves A, C, D, E and an empty slot 5. Running the same calls in descending
        // order would leave A and four empty slots. Besides the converted amount, only preferences
        // change here; the fields currency1 to currency5 keep their old values until
        // loadCurrencies reads them again.
        SharedPreferences currencyPrefs;
        // Handles for this slot and the next are opened by name on each call instead of through
        // the fields, which point at the same files.
        SharedPreferences countryCodePrefs;
        SharedPreferences ratePrefs;

        SharedPreferences nextCurrencyPrefs;
        SharedPreferences nextCountryCodePrefs;
        SharedPreferences nextRatePrefs;

        String nextCurrency;
        String nextCountryCode;
        String nextRate;

        SharedPreferences.Editor currencyPrefsEditor;
        SharedPreferences.Editor countryCodePrefsEditor;
        SharedPreferences.Editor ratePrefsEditor;

        // set currency 1
        if (index == 1) {
            // getSharedPreferences returns the same instance for the same name within a process,
            // so writes here are visible through cached handles such as currency1Prefs.
            currencyPrefs = getSharedPreferences(getResources().getString(R.string.preference_currency1), MODE_PRIVATE);
            nextCurrencyPrefs = getSharedPreferences(getResources().getString(R.string.preference_currency2), MODE_PRIVATE);

            // The next slot is read before this slot is written. An empty next slot copies ""
            // down, which is how gaps move toward slot 5.
            nextCurrency = nextCurrencyPrefs.getString(getResources().getString(R.string.preference_currency2), "");

            currencyPrefsEditor = currencyPrefs.edit();
            currencyPrefsEditor.putString(getResources().getString(R.string.preference_currency1), nextCurrency);
            currencyPrefsEditor.commit();

            // Country code moves with the currency so the flag stays with its currency after the
            // shift.
            countryCodePrefs = getSharedPreferences(getResources().getString(R.string.preference_country_code1), MODE_PRIVATE);
            nextCountryCodePrefs = getSharedPreferences(getResources().getString(R.string.preference_country_code2), MODE_PRIVATE);

            nextCountryCode = nextCountryCodePrefs.getString(getResources().getString(R.string.preference_country_code2), "");

            countryCodePrefsEditor = countryCodePrefs.edit();
            countryCodePrefsEditor.putString(getResources().getString(R.string.preference_country_code1), nextCountryCode);
            countryCodePrefsEditor.commit();

            // The rate moves too, so the shifted slot needs no new fetch to keep converting.
            ratePrefs = getSharedPreferences(getResources().getString(R.string.preference_rate1), MODE_PRIVATE);
            nextRatePrefs = getSharedPreferences(getResources().getString(R.string.preference_rate2), MODE_PRIVATE);

            nextRate = nextRatePrefs.getString(getResources().getString(R.string.preference_rate2), "");

            ratePrefsEditor = ratePrefs.edit();
            ratePrefsEditor.putString(getResources().getString(R.string.preference_rate1), nextRate);
            ratePrefsEditor.commit();

            // The converted amount moves with its slot, so the shifted row keeps showing its
            // figure after loadCurrencies redraws it.
            convertedAmount1 = convertedAmount2;
        }

        // set currency 2
        else if (index == 2) {
            currencyPrefs = getSharedPreferences(getResources().getString(R.string.preference_currency2), MODE_PRIVATE);
            nextCurrencyPrefs = getSharedPreferences(getResources().getString(R.string.preference_currency3), MODE_PRIVATE);

            nextCurrency = nextCurrencyPrefs.getString(getResources().getString(R.string.preference_currency3), "");

            currencyPrefsEditor = currencyPrefs.edit();
            currencyPrefsEditor.putString(getResources().getString(R.string.preference_currency2), nextCurrency);
            currencyPrefsEditor.commit();

            countryCodePrefs = getSharedPreferences(getResources().getString(R.string.preference_country_code2), MODE_PRIVATE);
            nextCountryCodePrefs = getSharedPreferences(getResources().getString(R.string.preference_country_code3), MODE_PRIVATE);

            nextCountryCode = nextCountryCodePrefs.getString(getResources().getString(R.string.preference_country_code3), "");

            countryCodePrefsEditor = countryCodePrefs.edit();
            countryCodePrefsEditor.putString(getResources().getString(R.string.preference_country_code2), nextCountryCode);
            countryCodePrefsEditor.commit();

            ratePrefs = getSharedPreferences(getResources().getString(R.string.preference_rate2), MODE_PRIVATE);
            nextRatePrefs = getSharedPreferences(getResources().getString(R.string.preference_rate3), MODE_PRIVATE);

            nextRate = nextRatePrefs.getString(getResources().getString(R.string.preference_rate3), "");

            ratePrefsEditor = ratePrefs.edit();
            ratePrefsEditor.putString(getResources().getString(R.string.preference_rate2), nextRate);
            ratePrefsEditor.commit();

            // Slot 3's amount moves into slot 2, matching the preference shift above.
            convertedAmount2 = convertedAmount3;
        }

        // set currency 3
        else if (index == 3) {
            currencyPrefs = getSharedPreferences(getResources().getString(R.string.preference_currency3), MODE_PRIVATE);
            nextCurrencyPrefs = getSharedPreferences(getResources().getString(R.string.preference_currency4), MODE_PRIVATE);

            nextCurrency = nextCurrencyPrefs.getString(getResources().getString(R.string.preference_currency4), "");

            currencyPrefsEditor = currencyPrefs.edit();
            currencyPrefsEditor.putString(getResources().getString(R.string.preference_currency3), nextCurrency);
            currencyPrefsEditor.commit();

            countryCodePrefs = getSharedPreferences(getResources().getString(R.string.preference_country_code3), MODE_PRIVATE);
            nextCountryCodePrefs = getSharedPreferences(getResources().getString(R.string.preference_country_code4), MODE_PRIVATE);

            nextCountryCode = nextCountryCodePrefs.getString(getResources().getString(R.string.preference_country_code4), "");

            countryCodePrefsEditor = countryCodePrefs.edit();
            countryCodePrefsEditor.putString(getResources().getString(R.string.preference_country_code3), nextCountryCode);
            countryCodePrefsEditor.commit();

            ratePrefs = getSharedPreferences(getResources().getString(R.string.preference_rate3), MODE_PRIVATE);
            nextRatePrefs = getSharedPreferences(getResources().getString(R.string.preference_rate4), MODE_PRIVATE);

            nextRate = nextRatePrefs.getString(getResources().getString(R.string.preference_rate4), "");

            ratePrefsEditor = ratePrefs.edit();
            ratePrefsEditor.putString(getResources().getString(R.string.preference_rate3), nextRate);
            ratePrefsEditor.commit();

            // Slot 4's amount moves into slot 3.
            convertedAmount3 = convertedAmount4;
        }

        // set currency 4
        else if (index == 4) {
            currencyPrefs = getSharedPreferences(getResources().getString(R.string.preference_currency4), MODE_PRIVATE);
            nextCurrencyPrefs = getSharedPreferences(getResources().getString(R.string.preference_currency5), MODE_PRIVATE);

            nextCurrency = nextCurrencyPrefs.getString(getResources().getString(R.string.preference_currency5), "");

            currencyPrefsEditor = currencyPrefs.edit();
            currencyPrefsEditor.putString(getResources().getString(R.string.preference_currency4), nextCurrency);
            currencyPrefsEditor.commit();

            countryCodePrefs = getSharedPreferences(getResources().getString(R.string.preference_country_code4), MODE_PRIVATE);
            nextCountryCodePrefs = getSharedPreferences(getResources().getString(R.string.preference_country_code5), MODE_PRIVATE);

            nextCountryCode = nextCountryCodePrefs.getString(getResources().getString(R.string.preference_country_code5), "");

            countryCodePrefsEditor = countryCodePrefs.edit();
            countryCodePrefsEditor.putString(getResources().getString(R.string.preference_country_code4), nextCountryCode);
            countryCodePrefsEditor.commit();

            ratePrefs = getSharedPreferences(getResources().getString(R.string.preference_rate4), MODE_PRIVATE);
            nextRatePrefs = getSharedPreferences(getResources().getString(R.string.preference_rate5), MODE_PRIVATE);

            nextRate = nextRatePrefs.getString(getResources().getString(R.string.preference_rate5), "");

            ratePrefsEditor = ratePrefs.edit();
            ratePrefsEditor.putString(getResources().getString(R.string.preference_rate4), nextRate);
            ratePrefsEditor.commit();

            // Slot 5's amount moves into slot 4; slot 5 is cleared by the following call with
            // index 5.
            convertedAmount4 = convertedAmount5;
        }

        // set currency last
        else {
            // Any index other than 1 to 4 lands here and clears slot 5. The handlers always end
            // with index 5, so after any removal slot 5 is empty.
            currencyPrefs = getSharedPreferences(getResources().getString(R.string.preference_currency5), MODE_PRIVATE);
            currencyPrefsEditor = currencyPrefs.edit();
            currencyPrefsEditor.putString(getResources().getString(R.string.preference_currency5), "");
            currencyPrefsEditor.commit();

            countryCodePrefs = getSharedPreferences(getResources().getString(R.string.preference_country_code5), MODE_PRIVATE);
            countryCodePrefsEditor = countryCodePrefs.edit();
            countryCodePrefsEditor.putString(getResources().getString(R.string.preference_country_code5), "");
            countryCodePrefsEditor.commit();

            ratePrefs = getSharedPreferences(getResources().getString(R.string.preference_rate5), MODE_PRIVATE);
            ratePrefsEditor = ratePrefs.edit();
            ratePrefsEditor.putString(getResources().getString(R.string.preference_rate5), "");
            ratePrefsEditor.commit();

            // The null amount shows as empty text if row 5 is ever redrawn with a currency, and
            // loadCurrencies hides row 5 because its currency is now empty.
            convertedAmount5 = null;
        }
    }

    //----------
    // save current conversion slot
    //----------
    private void saveLastState() {
        // Saves the current anchor so onStart can rebuild the same conversion. Callers set
        // lastCurrency, lastRate and lastAmount before calling it.
        SharedPreferences.Editor prefEditor;

        // Three separate commits, one per file, matching the one-value-per-file layout used
        // throughout.
        prefEditor = lastCurrencyPrefs.edit();
        prefEditor.putString(getResources().getString(R.string.preference_last_currency), lastCurrency);
        prefEditor.commit();

        prefEditor = lastRatePrefs.edit();
        prefEditor.putString(getResources().getString(R.string.preference_last_rate), lastRate);
        prefEditor.commit();

        prefEditor = lastAmountPrefs.edit();
        prefEditor.putString(getResources().getString(R.string.preference_last_amount), lastAmount);
        prefEditor.commit();
    }

    //----------
    // create activity
    //----------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first, as with any activity, before views or resources are used.
        super.onCreate(savedInstanceState);
        // Every findViewById in this class, including those in the updateRow methods, depends on
        // this layout being set first.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Installing the toolbar as the action bar is what lets onStart recolour it through
        // getSupportActionBar.
        setSupportActionBar(toolbar);

        // set reference to main layout
        contentLayout = findViewById(R.id.content_main);

        // set reference to progress bar
        progressBar = findViewById(R.id.progressBar_currency);

        // set rate edit references
        rateEdit1 = findViewById(R.id.edit_rate1);
        rateEdit2 = findViewById(R.id.edit_rate2);
        rateEdit3 = findViewById(R.id.edit_rate3);
        rateEdit4 = findViewById(R.id.edit_rate4);
        rateEdit5 = findViewById(R.id.edit_rate5);

        // open preferences
        editionPrefs = getSharedPreferences(getResources().getString(R.string.preference_edition), 0);
        // editionPrefs above is opened with mode 0, which is the value of MODE_PRIVATE, so every
        // file here uses the same mode.
        uuidPrefs = getSharedPreferences(getResources().getString(R.string.preference_uuid), MODE_PRIVATE);
        emailPrefs = getSharedPreferences(getResources().getString(R.string.preference_email), MODE_PRIVATE);
        notifyIdPrefs = getSharedPreferences(getResources().getString(R.string.preference_notify_id), MODE_PRIVATE);
        backgroundPrefs = getSharedPreferences(getResources().getString(R.string.preference_background), MODE_PRIVATE);
        lastUpdatedPrefs = getSharedPreferences(getResources().getString(R.string.preference_last_updated), MODE_PRIVATE);

        lastCurrencyPrefs = getSharedPreferences(getResources().getString(R.string.preference_last_currency), MODE_PRIVATE);
        lastRatePrefs = getSharedPreferences(getResources().getString(R.string.preference_last_rate), MODE_PRIVATE);
        lastAmountPrefs = getSharedPreferences(getResources().getString(R.string.preference_last_amount), MODE_PRIVATE);

        // Slot files are opened once here and reused by onStart, loadCurrencies, the watchers and
        // the fetch tasks.
        currency1Prefs = getSharedPreferences(getResources().getString(R.string.preference_currency1), MODE_PRIVATE);
        currency2Prefs = getSharedPreferences(getResources().getString(R.string.preference_currency2), MODE_PRIVATE);
        currency3Prefs = getSharedPreferences(getResources().getString(R.string.preference_currency3), MODE_PRIVATE);
        currency4Prefs = getSharedPreferences(getResources().getString(R.string.preference_currency4), MODE_PRIVATE);
        currency5Prefs = getSharedPreferences(getResources().getString(R.string.preference_currency5), MODE_PRIVATE);
        countryCode1Prefs = getSharedPreferences(getResources().getString(R.string.preference_country_code1), MODE_PRIVATE);
        countryCode2Prefs = getSharedPreferences(getResources().getString(R.string.preference_country_code2), MODE_PRIVATE);
        countryCode3Prefs = getSharedPreferences(getResources().getString(R.string.preference_country_code3), MODE_PRIVATE);
        countryCode4Prefs = getSharedPreferences(getResources().getString(R.string.preference_country_code4), MODE_PRIVATE);
        countryCode5Prefs = getSharedPreferences(getResources().getString(R.string.preference_country_code5), MODE_PRIVATE);
        rate1Prefs = getSharedPreferences(getResources().getString(R.string.preference_rate1), MODE_PRIVATE);
        rate2Prefs = getSharedPreferences(getResources().getString(R.string.preference_rate2), MODE_PRIVATE);
        rate3Prefs = getSharedPreferences(getResources().getString(R.string.preference_rate3), MODE_PRIVATE);
        rate4Prefs = getSharedPreferences(getResources().getString(R.string.preference_rate4), MODE_PRIVATE);
        rate5Prefs = getSharedPreferences(getResources().getString(R.string.preference_rate5), MODE_PRIVATE);

        // These four values are read only here. onStart rereads the slot, theme and anchor values
        // on each start but never these.
        edition = editionPrefs.getString(getResources().getString(R.string.preference_edition), "");
        uuid = uuidPrefs.getString(getResources().getString(R.string.preference_uuid), "");
        email = emailPrefs.getString(getResources().getString(R.string.preference_email), "");
        notifyId = notifyIdPrefs.getString(getResources().getString(R.string.preference_notify_id), "");

        // A random UUID is made once and saved, so every later request from this install sends the
        // same a4 value.
        if (uuid.length() <= 0) {
            uuid = UUID.randomUUID().toString();

            SharedPreferences.Editor prefEditor = uuidPrefs.edit();
            prefEditor.putString(getResources().getString(R.string.preference_uuid), uuid);
            prefEditor.commit();
        }

        // The "-" goes only into the field and is never saved, so the email preference stays empty
        // while requests still send a non-empty a3.
        if (email.length() <= 0) {
            email = "-";
        }

        // A missing notice id takes the resource default and is saved, so the first NotifyTask
        // request sends that default as a9.
        if (notifyId.length() <= 0) {
            notifyId = getResources().getString(R.string.default_notify_id);

            SharedPreferences.Editor prefEditor = notifyIdPrefs.edit();
            prefEditor.putString(getResources().getString(R.string.preference_notify_id), notifyId);
            prefEditor.commit();
        }

        // Edition defaults to "F" until CheckVersionTask reports "P". isRateFresh reads it to pick
        // the 12-hour or 1-hour cache window.
        if (edition.length() <= 0) {
            edition = "F";

            SharedPreferences.Editor prefEditor = editionPrefs.edit();
            prefEditor.putString(getResources().getString(R.string.preference_edition), edition);
            prefEditor.commit();
        }

        // check version
        checkVersion();

        // check notifications
        checkNotify();

        // listen for focus
        hasFocus1 = false;
        // All five focus flags start false; only the listeners below change them.
        hasFocus2 = false;
        hasFocus3 = false;
        hasFocus4 = false;
        hasFocus5 = false;
        // Each focus listener mirrors its edit's focus into a flag. The text watchers act only
        // while their own row has focus, which separates the user's typing from the setText calls
        // made by updateRow.
        rateEdit1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hasFocus1 = true;
                }
                else {
                    hasFocus1 = false;
                }
            }
        });
        rateEdit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hasFocus2 = true;
                }
                else {
                    hasFocus2 = false;
                }
            }
        });
        rateEdit3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hasFocus3 = true;
                }
                else {
                    hasFocus3 = false;
                }
            }
        });
        rateEdit4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hasFocus4 = true;
                }
                else {
                    hasFocus4 = false;
                }
            }
        });
        rateEdit5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hasFocus5 = true;
                }
                else {
                    hasFocus5 = false;
                }
            }
        });

        // listen for change
        rateEdit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Code calls setText on this edit during conversions, and that fires this watcher
                // too. Without the flag, such updates would re-anchor on slot 1 and recompute the
                // other rows in a loop.
                if (hasFocus1) {
                    // value changed and focused
                    String amountText = s.toString();

                    // The pattern accepts an optional sign, optional digits, an optional dot and
                    // at least one digit, for example "12", "-3.5" or ".5". A dot after at least
                    // one digit is accepted as well, so "5." also passes, but "." and "-." do not.
                    // Empty text, such as after deleting every digit, fails both tests and shows
                    // the invalid-amount message instead of converting.
                    if (amountText.matches("[-+]?[0-9]*\\.?[0-9]+") || amountText.matches("[-+]?[0-9]+\\.")) {
                        // rate1 may still be empty before its first fetch. The anchor is saved
                        // anyway, but every convertToCurrency call below then skips its row.
                        lastCurrency = currency1;
                        lastRate = rate1;
                        lastAmount = amountText;

                        SharedPreferences.Editor prefEditor;

                        // These are the same three writes as saveLastState, made inline.
                        prefEditor = lastCurrencyPrefs.edit();
                        prefEditor.putString(getResources().getString(R.string.preference_last_currency), lastCurrency);
                        prefEditor.commit();

                        prefEditor = lastRatePrefs.edit();
                        prefEditor.putString(getResources().getString(R.string.preference_last_rate), lastRate);
                        prefEditor.commit();

                        prefEditor = lastAmountPrefs.edit();
                        prefEditor.putString(getResources().getString(R.string.preference_last_amount), lastAmount);
                        prefEditor.commit();

                        // Row 1 is not redrawn here, so the user's text and cursor stay as typed
                        // and convertedAmount1 keeps its older value.
                        convertToCurrency2(lastRate, lastAmount);
                        convertToCurrency3(lastRate, lastAmount);
                        convertToCurrency4(lastRate, lastAmount);
                        convertToCurrency5(lastRate, lastAmount);
                    }
                    else {
                        // Text that fails both patterns leaves the anchor and other rows as they
                        // were. The message appears on each change until the text matches again.
                        Snackbar.make(findViewById(R.id.content_main), getResources().getString(R.string.main_amount_invalid), Snackbar.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        rateEdit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The row 2 watcher follows the row 1 pattern, active only while hasFocus2 is set.
                if (hasFocus2) {
                    // value changed and focused
                    String amountText = s.toString();

                    // Same two amount patterns as row 1: "12", "-3.5", ".5" and "5." pass, while
                    // "", "." and "1e3" do not.
                    if (amountText.matches("[-+]?[0-9]*\\.?[0-9]+") || amountText.matches("[-+]?[0-9]+\\.")) {
                        // Slot 2 becomes the anchor with the typed text as its amount.
                        lastCurrency = currency2;
                        lastRate = rate2;
                        lastAmount = amountText;

                        SharedPreferences.Editor prefEditor;

                        prefEditor = lastCurrencyPrefs.edit();
                        prefEditor.putString(getResources().getString(R.string.preference_last_currency), lastCurrency);
                        prefEditor.commit();

                        prefEditor = lastRatePrefs.edit();
                        prefEditor.putString(getResources().getString(R.string.preference_last_rate), lastRate);
                        prefEditor.commit();

                        prefEditor = lastAmountPrefs.edit();
                        prefEditor.putString(getResources().getString(R.string.preference_last_amount), lastAmount);
                        prefEditor.commit();

                        // Rows 1, 3, 4 and 5 are recomputed from rate2; row 2 keeps the typed
                        // text.
                        convertToCurrency1(lastRate, lastAmount);
                        convertToCurrency3(lastRate, lastAmount);
                        convertToCurrency4(lastRate, lastAmount);
                        convertToCurrency5(lastRate, lastAmount);
                    }
                    else {
                        Snackbar.make(findViewById(R.id.content_main), getResources().getString(R.string.main_amount_invalid), Snackbar.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        rateEdit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The row 3 watcher is active only while hasFocus3 is set.
                if (hasFocus3) {
                    // value changed and focused
                    String amountText = s.toString();

                    if (amountText.matches("[-+]?[0-9]*\\.?[0-9]+") || amountText.matches("[-+]?[0-9]+\\.")) {
                        // Slot 3 becomes the anchor. On the free edition this slot is normally
                        // empty and hidden, so the watcher cannot fire.
                        lastCurrency = currency3;
                        lastRate = rate3;
                        lastAmount = amountText;

                        SharedPreferences.Editor prefEditor;

                        prefEditor = lastCurrencyPrefs.edit();
                        prefEditor.putString(getResources().getString(R.string.preference_last_currency), lastCurrency);
                        prefEditor.commit();

                        prefEditor = lastRatePrefs.edit();
                        prefEditor.putString(getResources().getString(R.string.preference_last_rate), lastRate);
                        prefEditor.commit();

                        prefEditor = lastAmountPrefs.edit();
                        prefEditor.putString(getResources().getString(R.string.preference_last_amount), lastAmount);
                        prefEditor.commit();

                        // Rows 1, 2, 4 and 5 are recomputed from rate3.
                        convertToCurrency1(lastRate, lastAmount);
                        convertToCurrency2(lastRate, lastAmount);
                        convertToCurrency4(lastRate, lastAmount);
                        convertToCurrency5(lastRate, lastAmount);
                    }
                    else {
                        Snackbar.make(findViewById(R.id.content_main), getResources().getString(R.string.main_amount_invalid), Snackbar.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        rateEdit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The row 4 watcher is active only while hasFocus4 is set.
                if (hasFocus4) {
                    // value changed and focused
                    String amountText = s.toString();

                    if (amountText.matches("[-+]?[0-9]*\\.?[0-9]+") || amountText.matches("[-+]?[0-9]+\\.")) {
                        // Slot 4 becomes the anchor with the typed text.
                        lastCurrency = currency4;
                        lastRate = rate4;
                        lastAmount = amountText;

                        SharedPreferences.Editor prefEditor;

                        prefEditor = lastCurrencyPrefs.edit();
                        prefEditor.putString(getResources().getString(R.string.preference_last_currency), lastCurrency);
                        prefEditor.commit();

                        prefEditor = lastRatePrefs.edit();
                        prefEditor.putString(getResources().getString(R.string.preference_last_rate), lastRate);
                        prefEditor.commit();

                        prefEditor = lastAmountPrefs.edit();
                        prefEditor.putString(getResources().getString(R.string.preference_last_amount), lastAmount);
                        prefEditor.commit();

                        // Rows 1, 2, 3 and 5 are recomputed from rate4.
                        convertToCurrency1(lastRate, lastAmount);
                        convertToCurrency2(lastRate, lastAmount);
                        convertToCurrency3(lastRate, lastAmount);
                        convertToCurrency5(lastRate, lastAmount);
                    }
                    else {
                        Snackbar.make(findViewById(R.id.content_main), getResources().getString(R.string.main_amount_invalid), Snackbar.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        rateEdit5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The row 5 watcher is active only while hasFocus5 is set.
                if (hasFocus5) {
                    // value changed and focused
                    String amountText = s.toString();

                    if (amountText.matches("[-+]?[0-9]*\\.?[0-9]+") || amountText.matches("[-+]?[0-9]+\\.")) {
                        // Slot 5 becomes the anchor with the typed text.
                        lastCurrency = currency5;
                        lastRate = rate5;
                        lastAmount = amountText;

                        SharedPreferences.Editor prefEditor;

                        prefEditor = lastCurrencyPrefs.edit();
                        prefEditor.putString(getResources().getString(R.string.preference_last_currency), lastCurrency);
                        prefEditor.commit();

                        prefEditor = lastRatePrefs.edit();
                        prefEditor.putString(getResources().getString(R.string.preference_last_rate), lastRate);
                        prefEditor.commit();

                        prefEditor = lastAmountPrefs.edit();
                        prefEditor.putString(getResources().getString(R.string.preference_last_amount), lastAmount);
                        prefEditor.commit();

                        // Rows 1 to 4 are recomputed from rate5.
                        convertToCurrency1(lastRate, lastAmount);
                        convertToCurrency2(lastRate, lastAmount);
                        convertToCurrency3(lastRate, lastAmount);
                        convertToCurrency4(lastRate, lastAmount);
                    }
                    else {
                        Snackbar.make(findViewById(R.id.content_main), getResources().getString(R.string.main_amount_invalid), Snackbar.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    //----------
    // create options menu
    //----------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    //----------
    // process option menu clicks
    //----------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays true for the five items handled here and takes the superclass answer for
        // any other id.
        boolean result = true;

        int id = item.getItemId();

        // Each handled item opens another screen. Coming back runs onStart again, which rereads
        // slot, colour and anchor preferences, so values saved by those screens appear on return.
        if (id == R.id.action_add_currency) {
            startActivity(new Intent(this, AddCurrencyActivity.class));
        }
        else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        else if (id == R.id.action_register) {
            startActivity(new Intent(this, RegisterActivity.class));
        }
        else if (id == R.id.action_help) {
            startActivity(new Intent(this, HelpActivity.class));
        }
        else if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
        }
        else {
            // Ids not listed above go to the default handling of AppCompatActivity.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    //----------
    // activity start - refresh settings
    //----------
    @Override
    protected void onStart() {
        // Runs on first show and on every return to the screen. It rereads preferences, fills
        // defaults on first run, redraws and themes the rows, restores the anchored conversion,
        // then starts any needed rate fetches.
        super.onStart();

        // read settings
        background = backgroundPrefs.getString(getResources().getString(R.string.preference_background), "");
        // lastUpdated is read here and compared in isRateFresh further down.
        lastUpdated = lastUpdatedPrefs.getString(getResources().getString(R.string.preference_last_updated), "");

        // The anchor is reread so a conversion made before leaving the screen is rebuilt on
        // return.
        lastCurrency = lastCurrencyPrefs.getString(getResources().getString(R.string.preference_last_currency), "");
        lastRate = lastRatePrefs.getString(getResources().getString(R.string.preference_last_rate), "");
        lastAmount = lastAmountPrefs.getString(getResources().getString(R.string.preference_last_amount), "");

        // Slot values are reread on each start, so slots changed by other screens or by
        // clearFreeCurrencies show up here.
        currency1 = currency1Prefs.getString(getResources().getString(R.string.preference_currency1), "");
        currency2 = currency2Prefs.getString(getResources().getString(R.string.preference_currency2), "");
        currency3 = currency3Prefs.getString(getResources().getString(R.string.preference_currency3), "");
        currency4 = currency4Prefs.getString(getResources().getString(R.string.preference_currency4), "");
        currency5 = currency5Prefs.getString(getResources().getString(R.string.preference_currency5), "");

        // Country codes are reread along with their currencies.
        countryCode1 = countryCode1Prefs.getString(getResources().getString(R.string.preference_country_code1), "");
        countryCode2 = countryCode2Prefs.getString(getResources().getString(R.string.preference_country_code2), "");
        countryCode3 = countryCode3Prefs.getString(getResources().getString(R.string.preference_country_code3), "");
        countryCode4 = countryCode4Prefs.getString(getResources().getString(R.string.preference_country_code4), "");
        countryCode5 = countryCode5Prefs.getString(getResources().getString(R.string.preference_country_code5), "");

        // Rates are reread; an empty one sends its slot down the fetch path below.
        rate1 = rate1Prefs.getString(getResources().getString(R.string.preference_rate1), "");
        rate2 = rate2Prefs.getString(getResources().getString(R.string.preference_rate2), "");
        rate3 = rate3Prefs.getString(getResources().getString(R.string.preference_rate3), "");
        rate4 = rate4Prefs.getString(getResources().getString(R.string.preference_rate4), "");
        rate5 = rate5Prefs.getString(getResources().getString(R.string.preference_rate5), "");

        // set defaults
        if (background.length() <= 0){
            // An empty background marks the first run. The default colour is saved here, so this
            // block runs once even if slot 1 is later emptied.
            background = getResources().getString(R.string.default_color);

            SharedPreferences.Editor prefEditor = backgroundPrefs.edit();
            prefEditor.putString(getResources().getString(R.string.preference_background), background);
            prefEditor.commit();

            // Slot 1 is seeded only if it is still empty, with the default base currency, the
            // default country code, and an anchor on that currency.
            if (currency1.length() <= 0) {
                currency1 = getResources().getString(R.string.default_base);

                SharedPreferences.Editor editor = currency1Prefs.edit();
                editor.putString(getResources().getString(R.string.preference_currency1), currency1);
                editor.commit();
                
                // The default country code is saved with the currency so row 1 has a flag from the
                // start.
                countryCode1 = getResources().getString(R.string.default_country_code);

                SharedPreferences.Editor countryCode1Editor = countryCode1Prefs.edit();
                countryCode1Editor.putString(getResources().getString(R.string.preference_country_code1), countryCode1);
                countryCode1Editor.commit();

                // The anchor points at the seeded currency, so the restore step below matches slot
                // 1.
                lastCurrency = getResources().getString(R.string.default_base);

                SharedPreferences.Editor lastCurrencyEditor = lastCurrencyPrefs.edit();
                lastCurrencyEditor.putString(getResources().getString(R.string.preference_last_currency), lastCurrency);
                lastCurrencyEditor.commit();
                
                // lastRate and lastAmount both take default_rate. rate1 itself stays empty, so the
                // restore step skips slot 1 and the fetch loop requests its rate.
                lastRate = getResources().getString(R.string.default_rate);

                SharedPreferences.Editor rateEditor = lastRatePrefs.edit();
                rateEditor.putString(getResources().getString(R.string.preference_last_rate), lastRate);
                rateEditor.commit();

                // On first run, the amount that appears once rate1 arrives is this default text,
                // since FetchRate1Task copies lastAmount into row 1.
                lastAmount = getResources().getString(R.string.default_rate);

                SharedPreferences.Editor amountEditor = lastAmountPrefs.edit();
                amountEditor.putString(getResources().getString(R.string.preference_last_amount), lastAmount);
                amountEditor.commit();
            }
        }

        // first update all rows
        updateRow1();
        updateRow2();
        updateRow3();
        updateRow4();
        updateRow5();

        // theme the panels
        if (background.equals(getResources().getString(R.string.back_color_red))) {
            // getSupportActionBar is non-null here because onCreate installed the toolbar.
            // background is compared with each colour resource in turn, and the first match sets
            // both the bar colour and the panel drawable.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarRed)));
            contentLayout.setBackgroundResource(R.drawable.back_red);
        } else if (background.equals(getResources().getString(R.string.back_color_pink))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarPink)));
            contentLayout.setBackgroundResource(R.drawable.back_pink);
        } else if (background.equals(getResources().getString(R.string.back_color_purple))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarPurple)));
            contentLayout.setBackgroundResource(R.drawable.back_purple);
        } else if (background.equals(getResources().getString(R.string.back_color_blue))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarBlue)));
            contentLayout.setBackgroundResource(R.drawable.back_blue);
        } else if (background.equals(getResources().getString(R.string.back_color_green))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarGreen)));
            contentLayout.setBackgroundResource(R.drawable.back_green);
        } else if (background.equals(getResources().getString(R.string.back_color_orange))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarOrange)));
            contentLayout.setBackgroundResource(R.drawable.back_orange);
        } else if (background.equals(getResources().getString(R.string.back_color_brown))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarBrown)));
            contentLayout.setBackgroundResource(R.drawable.back_brown);
        } else {
            // Any background that matches none of the seven colours, including a custom or stale
            // value, gets gray.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarGray)));
            contentLayout.setBackgroundResource(R.drawable.back_gray);
        }

        // if converting, set last amount update and then convert other slots
        if (lastCurrency.equals(currency1)) {
            // lastCurrency is matched against slots 1 to 5 in order, so when two slots hold the
            // same currency the lower one is the anchor. An empty rate skips the restore, and the
            // fetch for that slot re-anchors when its rate arrives.
            if (rate1.length() > 0) {
                // Row 1 shows the stored amount text exactly as saved, such as "12.5", not in the
                // five-decimal form.
                convertedAmount1 = lastAmount;
                updateRow1();

                // Rows 2 to 5 are recomputed from the restored anchor. Example: rate1 "1", amount
                // "20" and rate2 "0.9" give row 2 = 18.00000.
                convertToCurrency2(rate1, convertedAmount1);
                convertToCurrency3(rate1, convertedAmount1);
                convertToCurrency4(rate1, convertedAmount1);
                convertToCurrency5(rate1, convertedAmount1);
            }
        }
        else if (lastCurrency.equals(currency2)) {
            // Restoring on slot 2 follows the slot 1 pattern.
            if (rate2.length() > 0) {
                convertedAmount2 = lastAmount;
                updateRow2();

                // Every row except 2 is recomputed from rate2.
                convertToCurrency1(rate2, convertedAmount2);
                convertToCurrency3(rate2, convertedAmount2);
                convertToCurrency4(rate2, convertedAmount2);
                convertToCurrency5(rate2, convertedAmount2);
            }
        }
        else if (lastCurrency.equals(currency3)) {
            // Restoring on slot 3.
            if (rate3.length() > 0) {
                convertedAmount3 = lastAmount;
                updateRow3();

                convertToCurrency1(rate3, convertedAmount3);
                convertToCurrency2(rate3, convertedAmount3);
                convertToCurrency4(rate3, convertedAmount3);
                convertToCurrency5(rate3, convertedAmount3);
            }
        }
        else if (lastCurrency.equals(currency4)) {
            // Restoring on slot 4.
            if (rate4.length() > 0) {
                convertedAmount4 = lastAmount;
                updateRow4();

                convertToCurrency1(rate4, convertedAmount4);
                convertToCurrency2(rate4, convertedAmount4);
                convertToCurrency3(rate4, convertedAmount4);
                convertToCurrency5(rate4, convertedAmount4);
            }
        }
        else if (lastCurrency.equals(currency5)) {
            // Restoring on slot 5.
            if (rate5.length() > 0) {
                convertedAmount5 = lastAmount;
                updateRow5();

                convertToCurrency1(rate5, convertedAmount5);
                convertToCurrency2(rate5, convertedAmount5);
                convertToCurrency3(rate5, convertedAmount5);
                convertToCurrency4(rate5, convertedAmount5);
            }
        }
        else {
            // if no current selected conversion slot, set base currency with base rate 1
            if (currency1.length() > 0) {
                // Reached when the saved anchor names no slot, for example after its slot was
                // removed. Slot 1 becomes the anchor with amount "1", and that state is saved.
                lastCurrency = currency1;
                lastRate = rate1;
                // A fixed "1" shows, for one unit of slot 1, what every other slot is worth.
                lastAmount = "1";

                // Saved even when rate1 is empty, so the next start restores slot 1 as the anchor.
                saveLastState();

                // With an empty rate1 nothing is drawn yet; FetchRate1Task finishes the conversion
                // when the rate arrives.
                if (rate1.length() > 0) {
                    convertedAmount1 = lastAmount;
                    updateRow1();

                    convertToCurrency2(rate1, convertedAmount1);
                    convertToCurrency3(rate1, convertedAmount1);
                    convertToCurrency4(rate1, convertedAmount1);
                    convertToCurrency5(rate1, convertedAmount1);
                }
            }
        }

        // if exists and no rate and not fresh - fetch rate
        boolean ratesUpdated = false;

        // A slot needs a fetch when its rate is empty or the shared timestamp is stale.
        // isRateFresh reads the single lastUpdated, so either every filled slot with a rate
        // refetches or none does.
        if (currency1.length() > 0) {
            if (rate1.length() <= 0) {
                // An empty-rate fetch does not set ratesUpdated. On first run the timestamp
                // therefore stays empty, and the next onStart finds filled rates with a stale
                // time, refetches them all and then records the time.
                fetchRate1();
            }
            else {
                // Same answer for every slot in one pass, since nothing between the calls changes
                // lastUpdated.
                if (isRateFresh() == false) {
                    fetchRate1();
                    ratesUpdated = true;
                }
            }
        }

        // Slot 2 follows the same empty-or-stale rule.
        if (currency2.length() > 0) {
            if (rate2.length() <= 0) {
                fetchRate2();
            }
            else {
                if (isRateFresh() == false) {
                    fetchRate2();
                    ratesUpdated = true;
                }
            }
        }

        // Slot 3 follows the same rule; on the free edition it is usually empty and skipped.
        if (currency3.length() > 0) {
            if (rate3.length() <= 0) {
                fetchRate3();
            }
            else {
                if (isRateFresh() == false) {
                    fetchRate3();
                    ratesUpdated = true;
                }
            }
        }

        if (currency4.length() > 0) {
            if (rate4.length() <= 0) {
                fetchRate4();
            }
            else {
                if (isRateFresh() == false) {
                    fetchRate4();
                    ratesUpdated = true;
                }
            }
        }

        // Slot 5 follows the same rule.
        if (currency5.length() > 0) {
            if (rate5.length() <= 0) {
                fetchRate5();
            }
            else {
                if (isRateFresh() == false) {
                    fetchRate5();
                    ratesUpdated = true;
                }
            }
        }

        // The timestamp is written when the refetches are started, before any reply arrives, so
        // the next cache window is measured from this moment whatever the replies turn out to be.
        if (ratesUpdated) {
            Date curDate = Calendar.getInstance().getTime();
            // This pattern must stay identical to the one in isRateFresh, or the stored time fails
            // to parse and every check reads stale.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String curTime = formatter.format(curDate);
            // The field is updated along with the preference, though isRateFresh is not called
            // again in this pass.
            lastUpdated = curTime;

            SharedPreferences.Editor editor = lastUpdatedPrefs.edit();
            editor.putString(getResources().getString(R.string.preference_last_updated), lastUpdated);
            editor.commit();
        }
    }

    //----------
    // remove currency 1 click
    //----------
    public void removeCurrency1(View view) {
        // Asks for confirmation; nothing changes unless OK is tapped.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.main_remove_title));
        // The message is the resource text, a space, the slot's currency as currently held in the
        // field, and a question mark.
        builder.setMessage(getResources().getString(R.string.main_remove_message) + " " + currency1 + "?");
        builder.setPositiveButton(getResources().getString(R.string.main_remove_ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // lastCurrency is not changed here. If it named the removed currency, the next
                // onStart finds no matching slot and re-anchors on slot 1 with amount "1".
                removeCurrencySlot(1);
                removeCurrencySlot(2);
                removeCurrencySlot(3);
                removeCurrencySlot(4);
                removeCurrencySlot(5);
                // Reloads the fields from the rewritten preferences and redraws every row.
                // Converted amounts are not recomputed here; each moved up with its slot.
                loadCurrencies();
            }
        });
        // Cancel leaves every slot and preference as it was.
        builder.setNegativeButton(getResources().getString(R.string.main_remove_cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    //----------
    // remove currency 2 click
    //----------
    public void removeCurrency2(View view) {
        // Removing slot 2 leaves slot 1 alone and shifts slots 3 to 5 up.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.main_remove_title));
        builder.setMessage(getResources().getString(R.string.main_remove_message) + " " + currency2 + "?");
        builder.setPositiveButton(getResources().getString(R.string.main_remove_ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The calls run from the removed slot up to 5, the ascending order
                // removeCurrencySlot relies on.
                removeCurrencySlot(2);
                removeCurrencySlot(3);
                removeCurrencySlot(4);
                removeCurrencySlot(5);
                loadCurrencies();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.main_remove_cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    //----------
    // remove currency 3 click
    //----------
    public void removeCurrency3(View view) {
        // Removing slot 3 shifts slots 4 and 5 up.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.main_remove_title));
        builder.setMessage(getResources().getString(R.string.main_remove_message) + " " + currency3 + "?");
        builder.setPositiveButton(getResources().getString(R.string.main_remove_ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Only three calls are needed from slot 3.
                removeCurrencySlot(3);
                removeCurrencySlot(4);
                removeCurrencySlot(5);
                loadCurrencies();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.main_remove_cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    //----------
    // remove currency 4 click
    //----------
    public void removeCurrency4(View view) {
        // Removing slot 4 shifts slot 5 up.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.main_remove_title));
        builder.setMessage(getResources().getString(R.string.main_remove_message) + " " + currency4 + "?");
        builder.setPositiveButton(getResources().getString(R.string.main_remove_ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Slot 4 takes slot 5's values, then slot 5 is cleared.
                removeCurrencySlot(4);
                removeCurrencySlot(5);
                loadCurrencies();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.main_remove_cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    //----------
    // remove currency 5 click
    //----------
    public void removeCurrency5(View view) {
        // Removing the last slot needs no shift.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.main_remove_title));
        builder.setMessage(getResources().getString(R.string.main_remove_message) + " " + currency5 + "?");
        builder.setPositiveButton(getResources().getString(R.string.main_remove_ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // This call goes to the clearing branch alone, and loadCurrencies then hides row
                // 5.
                removeCurrencySlot(5);
                loadCurrencies();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.main_remove_cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    //----------
    // currency 1 from amount 1 click
    //----------
    public void viewAmount11(View view) {
        // Tapping an amount image makes slot 1 the anchor at a fixed amount: the anchor is saved,
        // row 1 shows the amount text, and rows 2 to 5 are recomputed from rate1.
        lastCurrency = currency1;
        lastRate = rate1;
        // The amounts for the seven images of each row are 1, 2, 5, 10, 20, 50 and 100, matching
        // the image name suffixes in updateRow1.
        lastAmount = "1";

        // Saved before drawing, so leaving the screen right after the tap still restores this
        // amount.
        saveLastState();

        // Row 1 shows the plain text "1", not the five-decimal form used for computed rows.
        convertedAmount1 = lastAmount;
        updateRow1();

        // Each target becomes its own rate / rate1 * 1. An empty rate1 converts none of them.
        convertToCurrency2(rate1, convertedAmount1);
        convertToCurrency3(rate1, convertedAmount1);
        convertToCurrency4(rate1, convertedAmount1);
        convertToCurrency5(rate1, convertedAmount1);
    }

    //----------
    // currency 1 from amount 2 click
    //----------
    public void viewAmount12(View view) {
        // Slot 1 is anchored at amount 2.
        lastCurrency = currency1;
        lastRate = rate1;
        // Example: rate1 "1" and rate2 "1.5" give row 2 = 1.5 / 1 * 2 = 3.00000.
        lastAmount = "2";

        saveLastState();

        convertedAmount1 = lastAmount;
        updateRow1();

        convertToCurrency2(rate1, convertedAmount1);
        convertToCurrency3(rate1, convertedAmount1);
        convertToCurrency4(rate1, convertedAmount1);
        convertToCurrency5(rate1, convertedAmount1);
    }

    //----------
    // currency 1 from amount 5 click
    //----------
    public void viewAmount13(View view) {
        // Slot 1 is anchored at amount 5.
        lastCurrency = currency1;
        lastRate = rate1;
        // Example: rate1 "2" and rate3 "4" give row 3 = 4 / 2 * 5 = 10.00000.
        lastAmount = "5";

        saveLastState();

        convertedAmount1 = lastAmount;
        updateRow1();

        convertToCurrency2(rate1, convertedAmount1);
        convertToCurrency3(rate1, convertedAmount1);
        convertToCurrency4(rate1, convertedAmount1);
        convertToCurrency5(rate1, convertedAmount1);
    }

    //----------
    // currency 1 from amount 10 click
    //----------
    public void viewAmount14(View view) {
        // Slot 1 is anchored at amount 10.
        lastCurrency = currency1;
        lastRate = rate1;
        // The amount is a literal string, so it parses the same way as typed text in
        // convertToCurrency2 to convertToCurrency5.
        lastAmount = "10";

        saveLastState();

        convertedAmount1 = lastAmount;
        updateRow1();

        // Example: rate1 "1" and rate2 "0.9" give row 2 = 0.9 / 1 * 10 = 9.00000.
        convertToCurrency2(rate1, convertedAmount1);
        convertToCurrency3(rate1, convertedAmount1);
        convertToCurrency4(rate1, convertedAmount1);
        convertToCurrency5(rate1, convertedAmount1);
    }

    //----------
    // currency 1 from amount 20 click
    //----------
    public void viewAmount15(View view) {
        // Slot 1 is anchored at amount 20.
        lastCurrency = currency1;
        lastRate = rate1;
        // Example: rate1 "0.5" and rate4 "1" give row 4 = 1 / 0.5 * 20 = 40.00000.
        lastAmount = "20";

        saveLastState();

        convertedAmount1 = lastAmount;
        updateRow1();

        convertToCurrency2(rate1, convertedAmount1);
        convertToCurrency3(rate1, convertedAmount1);
        convertToCurrency4(rate1, convertedAmount1);
        convertToCurrency5(rate1, convertedAmount1);
    }

    //----------
    // currency 1 from amount 50 click
    //----------
    public void viewAmount16(View view) {
        // Slot 1 is anchored at amount 50.
        lastCurrency = currency1;
        lastRate = rate1;
        // Example: rate1 "1" and rate5 "0.01" give row 5 = 0.01 / 1 * 50 = 0.50000.
        lastAmount = "50";

        saveLastState();

        convertedAmount1 = lastAmount;
        updateRow1();

        convertToCurrency2(rate1, convertedAmount1);
        convertToCurrency3(rate1, convertedAmount1);
        convertToCurrency4(rate1, convertedAmount1);
        convertToCurrency5(rate1, convertedAmount1);
    }

    //----------
    // currency 1 from amount 100 click
    //----------
    public void viewAmount17(View view) {
        // Slot 1 is anchored at amount 100.
        lastCurrency = currency1;
        lastRate = rate1;
        // The largest fixed amount. Typing in the edit is the only way to set other values.
        lastAmount = "100";

        saveLastState();

        convertedAmount1 = lastAmount;
        updateRow1();

        // An empty rate1 skips all four conversions, leaving rows 2 to 5 as they were.
        convertToCurrency2(rate1, convertedAmount1);
        convertToCurrency3(rate1, convertedAmount1);
        convertToCurrency4(rate1, convertedAmount1);
        convertToCurrency5(rate1, convertedAmount1);
    }


    //----------
    // currency 2 from amount 1 click
    //----------
    public void viewAmount21(View view) {
        // Slot 2 is anchored at amount 1, and rows 1, 3, 4 and 5 are recomputed from rate2.
        lastCurrency = currency2;
        lastRate = rate2;
        // Example: rate2 "4" and rate1 "1" give row 1 = 1 / 4 * 1 = 0.25000.
        lastAmount = "1";

        saveLastState();

        convertedAmount2 = lastAmount;
        updateRow2();

        // Row 1 is a target here, the reverse of the slot 1 handlers.
        convertToCurrency1(rate2, convertedAmount2);
        convertToCurrency3(rate2, convertedAmount2);
        convertToCurrency4(rate2, convertedAmount2);
        convertToCurrency5(rate2, convertedAmount2);
    }

    //----------
    // currency 2 from amount 2 click
    //----------
    public void viewAmount22(View view) {
        // Slot 2 is anchored at amount 2.
        lastCurrency = currency2;
        lastRate = rate2;
        // Example: rate2 "2" and rate3 "3" give row 3 = 3 / 2 * 2 = 3.00000.
        lastAmount = "2";

        saveLastState();

        convertedAmount2 = lastAmount;
        updateRow2();

        convertToCurrency1(rate2, convertedAmount2);
        convertToCurrency3(rate2, convertedAmount2);
        convertToCurrency4(rate2, convertedAmount2);
        convertToCurrency5(rate2, convertedAmount2);
    }

    //----------
    // currency 2 from amount 5 click
    //----------
    public void viewAmount23(View view) {
        // Slot 2 is anchored at amount 5.
        lastCurrency = currency2;
        lastRate = rate2;
        // Row 2 shows "5" as plain text, while the targets use five decimals.
        lastAmount = "5";

        saveLastState();

        convertedAmount2 = lastAmount;
        updateRow2();

        convertToCurrency1(rate2, convertedAmount2);
        convertToCurrency3(rate2, convertedAmount2);
        convertToCurrency4(rate2, convertedAmount2);
        convertToCurrency5(rate2, convertedAmount2);
    }

    //----------
    // currency 2 from amount 10 click
    //----------
    public void viewAmount24(View view) {
        // Slot 2 is anchored at amount 10.
        lastCurrency = currency2;
        lastRate = rate2;
        // Example: rate2 "5" and rate1 "1" give row 1 = 1 / 5 * 10 = 2.00000.
        lastAmount = "10";

        saveLastState();

        convertedAmount2 = lastAmount;
        updateRow2();

        // Conversions run in slot order, skipping slot 2, the source.
        convertToCurrency1(rate2, convertedAmount2);
        convertToCurrency3(rate2, convertedAmount2);
        convertToCurrency4(rate2, convertedAmount2);
        convertToCurrency5(rate2, convertedAmount2);
    }

    //----------
    // currency 2 from amount 20 click
    //----------
    public void viewAmount25(View view) {
        // Slot 2 is anchored at amount 20.
        lastCurrency = currency2;
        lastRate = rate2;
        lastAmount = "20";

        saveLastState();

        convertedAmount2 = lastAmount;
        updateRow2();

        convertToCurrency1(rate2, convertedAmount2);
        convertToCurrency3(rate2, convertedAmount2);
        convertToCurrency4(rate2, convertedAmount2);
        convertToCurrency5(rate2, convertedAmount2);
    }

    //----------
    // currency 2 from amount 50 click
    //----------
    public void viewAmount26(View view) {
        // Slot 2 is anchored at amount 50.
        lastCurrency = currency2;
        lastRate = rate2;
        lastAmount = "50";

        saveLastState();

        convertedAmount2 = lastAmount;
        updateRow2();

        convertToCurrency1(rate2, convertedAmount2);
        convertToCurrency3(rate2, convertedAmount2);
        convertToCurrency4(rate2, convertedAmount2);
        convertToCurrency5(rate2, convertedAmount2);
    }

    //----------
    // currency 2 from amount 100 click
    //----------
    public void viewAmount27(View view) {
        // Slot 2 is anchored at amount 100.
        lastCurrency = currency2;
        lastRate = rate2;
        // Example: rate2 "100" and rate4 "1" give row 4 = 1 / 100 * 100 = 1.00000.
        lastAmount = "100";

        saveLastState();

        convertedAmount2 = lastAmount;
        updateRow2();

        convertToCurrency1(rate2, convertedAmount2);
        convertToCurrency3(rate2, convertedAmount2);
        convertToCurrency4(rate2, convertedAmount2);
        convertToCurrency5(rate2, convertedAmount2);
    }


    //----------
    // currency 3 from amount 1 click
    //----------
    public void viewAmount31(View view) {
        // Slot 3 is anchored at amount 1, and rows 1, 2, 4 and 5 are recomputed from rate3.
        lastCurrency = currency3;
        lastRate = rate3;
        // Example: rate3 "8" and rate1 "2" give row 1 = 2 / 8 * 1 = 0.25000.
        lastAmount = "1";

        saveLastState();

        convertedAmount3 = lastAmount;
        updateRow3();

        // Rows 1 and 2 are targets here, and row 3 keeps the fixed amount.
        convertToCurrency1(rate3, convertedAmount3);
        convertToCurrency2(rate3, convertedAmount3);
        convertToCurrency4(rate3, convertedAmount3);
        convertToCurrency5(rate3, convertedAmount3);
    }

    //----------
    // currency 3 from amount 2 click
    //----------
    public void viewAmount32(View view) {
        // Slot 3 is anchored at amount 2.
        lastCurrency = currency3;
        lastRate = rate3;
        lastAmount = "2";

        saveLastState();

        convertedAmount3 = lastAmount;
        updateRow3();

        convertToCurrency1(rate3, convertedAmount3);
        convertToCurrency2(rate3, convertedAmount3);
        convertToCurrency4(rate3, convertedAmount3);
        convertToCurrency5(rate3, convertedAmount3);
    }

    //----------
    // currency 3 from amount 5 click
    //----------
    public void viewAmount33(View view) {
        // Slot 3 is anchored at amount 5.
        lastCurrency = currency3;
        lastRate = rate3;
        lastAmount = "5";

        saveLastState();

        convertedAmount3 = lastAmount;
        updateRow3();

        convertToCurrency1(rate3, convertedAmount3);
        convertToCurrency2(rate3, convertedAmount3);
        convertToCurrency4(rate3, convertedAmount3);
        convertToCurrency5(rate3, convertedAmount3);
    }

    //----------
    // currency 3 from amount 10 click
    //----------
    public void viewAmount34(View view) {
        // Slot 3 is anchored at amount 10.
        lastCurrency = currency3;
        lastRate = rate3;
        lastAmount = "10";

        saveLastState();

        convertedAmount3 = lastAmount;
        updateRow3();

        // Example: rate3 "10" and rate1 "1" give row 1 = 1 / 10 * 10 = 1.00000.
        convertToCurrency1(rate3, convertedAmount3);
        convertToCurrency2(rate3, convertedAmount3);
        convertToCurrency4(rate3, convertedAmount3);
        convertToCurrency5(rate3, convertedAmount3);
    }

    //----------
    // currency 3 from amount 20 click
    //----------
    public void viewAmount35(View view) {
        // Slot 3 is anchored at amount 20.
        lastCurrency = currency3;
        lastRate = rate3;
        lastAmount = "20";

        saveLastState();

        convertedAmount3 = lastAmount;
        updateRow3();

        convertToCurrency1(rate3, convertedAmount3);
        convertToCurrency2(rate3, convertedAmount3);
        convertToCurrency4(rate3, convertedAmount3);
        convertToCurrency5(rate3, convertedAmount3);
    }

    //----------
    // currency 3 from amount 50 click
    //----------
    public void viewAmount36(View view) {
        // Slot 3 is anchored at amount 50.
        lastCurrency = currency3;
        lastRate = rate3;
        lastAmount = "50";

        saveLastState();

        convertedAmount3 = lastAmount;
        updateRow3();

        convertToCurrency1(rate3, convertedAmount3);
        convertToCurrency2(rate3, convertedAmount3);
        convertToCurrency4(rate3, convertedAmount3);
        convertToCurrency5(rate3, convertedAmount3);
    }

    //----------
    // currency 3 from amount 100 click
    //----------
    public void viewAmount37(View view) {
        // Slot 3 is anchored at amount 100.
        lastCurrency = currency3;
        lastRate = rate3;
        lastAmount = "100";

        saveLastState();

        convertedAmount3 = lastAmount;
        updateRow3();

        convertToCurrency1(rate3, convertedAmount3);
        convertToCurrency2(rate3, convertedAmount3);
        convertToCurrency4(rate3, convertedAmount3);
        convertToCurrency5(rate3, convertedAmount3);
    }


    //----------
    // currency 4 from amount 1 click
    //----------
    public void viewAmount41(View view) {
        // Slot 4 is anchored at amount 1, and rows 1, 2, 3 and 5 are recomputed from rate4.
        lastCurrency = currency4;
        lastRate = rate4;
        // Example: rate4 "0.5" and rate2 "1" give row 2 = 1 / 0.5 * 1 = 2.00000.
        lastAmount = "1";

        saveLastState();

        convertedAmount4 = lastAmount;
        updateRow4();

        // Row 5 is still a target, reached after rows 1 to 3.
        convertToCurrency1(rate4, convertedAmount4);
        convertToCurrency2(rate4, convertedAmount4);
        convertToCurrency3(rate4, convertedAmount4);
        convertToCurrency5(rate4, convertedAmount4);
    }

    //----------
    // currency 4 from amount 2 click
    //----------
    public void viewAmount42(View view) {
        // Slot 4 is anchored at amount 2.
        lastCurrency = currency4;
        lastRate = rate4;
        lastAmount = "2";

        saveLastState();

        convertedAmount4 = lastAmount;
        updateRow4();

        convertToCurrency1(rate4, convertedAmount4);
        convertToCurrency2(rate4, convertedAmount4);
        convertToCurrency3(rate4, convertedAmount4);
        convertToCurrency5(rate4, convertedAmount4);
    }

    //----------
    // currency 4 from amount 5 click
    //----------
    public void viewAmount43(View view) {
        // Slot 4 is anchored at amount 5.
        lastCurrency = currency4;
        lastRate = rate4;
        lastAmount = "5";

        saveLastState();

        convertedAmount4 = lastAmount;
        updateRow4();

        convertToCurrency1(rate4, convertedAmount4);
        convertToCurrency2(rate4, convertedAmount4);
        convertToCurrency3(rate4, convertedAmount4);
        convertToCurrency5(rate4, convertedAmount4);
    }

    //----------
    // currency 4 from amount 10 click
    //----------
    public void viewAmount44(View view) {
        // Slot 4 is anchored at amount 10.
        lastCurrency = currency4;
        lastRate = rate4;
        lastAmount = "10";

        saveLastState();

        convertedAmount4 = lastAmount;
        updateRow4();

        // Example: rate4 "2" and rate1 "1" give row 1 = 1 / 2 * 10 = 5.00000.
        convertToCurrency1(rate4, convertedAmount4);
        convertToCurrency2(rate4, convertedAmount4);
        convertToCurrency3(rate4, convertedAmount4);
        convertToCurrency5(rate4, convertedAmount4);
    }

    //----------
    // currency 4 from amount 20 click
    //----------
    public void viewAmount45(View view) {
        // Slot 4 is anchored at amount 20.
        lastCurrency = currency4;
        lastRate = rate4;
        lastAmount = "20";

        saveLastState();

        convertedAmount4 = lastAmount;
        updateRow4();

        convertToCurrency1(rate4, convertedAmount4);
        convertToCurrency2(rate4, convertedAmount4);
        convertToCurrency3(rate4, convertedAmount4);
        convertToCurrency5(rate4, convertedAmount4);
    }

    //----------
    // currency 4 from amount 50 click
    //----------
    public void viewAmount46(View view) {
        // Slot 4 is anchored at amount 50.
        lastCurrency = currency4;
        lastRate = rate4;
        lastAmount = "50";

        saveLastState();

        convertedAmount4 = lastAmount;
        updateRow4();

        convertToCurrency1(rate4, convertedAmount4);
        convertToCurrency2(rate4, convertedAmount4);
        convertToCurrency3(rate4, convertedAmount4);
        convertToCurrency5(rate4, convertedAmount4);
    }

    //----------
    // currency 4 from amount 100 click
    //----------
    public void viewAmount47(View view) {
        // Slot 4 is anchored at amount 100.
        lastCurrency = currency4;
        lastRate = rate4;
        lastAmount = "100";

        saveLastState();

        convertedAmount4 = lastAmount;
        updateRow4();

        convertToCurrency1(rate4, convertedAmount4);
        convertToCurrency2(rate4, convertedAmount4);
        convertToCurrency3(rate4, convertedAmount4);
        convertToCurrency5(rate4, convertedAmount4);
    }


    //----------
    // currency 5 from amount 1 click
    //----------
    public void viewAmount51(View view) {
        // Slot 5 is anchored at amount 1, and rows 1 to 4 are recomputed from rate5.
        lastCurrency = currency5;
        lastRate = rate5;
        // Example: rate5 "3" and rate1 "6" give row 1 = 6 / 3 * 1 = 2.00000.
        lastAmount = "1";

        saveLastState();

        convertedAmount5 = lastAmount;
        updateRow5();

        // All four other rows are targets because slot 5 is the last slot.
        convertToCurrency1(rate5, convertedAmount5);
        convertToCurrency2(rate5, convertedAmount5);
        convertToCurrency3(rate5, convertedAmount5);
        convertToCurrency4(rate5, convertedAmount5);
    }

    //----------
    // currency 5 from amount 2 click
    //----------
    public void viewAmount52(View view) {
        // Slot 5 is anchored at amount 2.
        lastCurrency = currency5;
        lastRate = rate5;
        lastAmount = "2";

        saveLastState();

        convertedAmount5 = lastAmount;
        updateRow5();

        convertToCurrency1(rate5, convertedAmount5);
        convertToCurrency2(rate5, convertedAmount5);
        convertToCurrency3(rate5, convertedAmount5);
        convertToCurrency4(rate5, convertedAmount5);
    }

    //----------
    // currency 5 from amount 5 click
    //----------
    public void viewAmount53(View view) {
        // Slot 5 is anchored at amount 5.
        lastCurrency = currency5;
        lastRate = rate5;
        lastAmount = "5";

        saveLastState();

        convertedAmount5 = lastAmount;
        updateRow5();

        convertToCurrency1(rate5, convertedAmount5);
        convertToCurrency2(rate5, convertedAmount5);
        convertToCurrency3(rate5, convertedAmount5);
        convertToCurrency4(rate5, convertedAmount5);
    }

    //----------
    // currency 5 from amount 10 click
    //----------
    public void viewAmount54(View view) {
        // Slot 5 is anchored at amount 10.
        lastCurrency = currency5;
        lastRate = rate5;
        lastAmount = "10";

        saveLastState();

        convertedAmount5 = lastAmount;
        updateRow5();

        // Example: rate5 "4" and rate1 "1" give row 1 = 1 / 4 * 10 = 2.50000.
        convertToCurrency1(rate5, convertedAmount5);
        convertToCurrency2(rate5, convertedAmount5);
        convertToCurrency3(rate5, convertedAmount5);
        convertToCurrency4(rate5, convertedAmount5);
    }

    //----------
    // currency 5 from amount 20 click
    //----------
    public void viewAmount55(View view) {
        // Slot 5 is anchored at amount 20.
        lastCurrency = currency5;
        lastRate = rate5;
        lastAmount = "20";

        saveLastState();

        convertedAmount5 = lastAmount;
        updateRow5();

        convertToCurrency1(rate5, convertedAmount5);
        convertToCurrency2(rate5, convertedAmount5);
        convertToCurrency3(rate5, convertedAmount5);
        convertToCurrency4(rate5, convertedAmount5);
    }

    //----------
    // currency 5 from amount 50 click
    //----------
    public void viewAmount56(View view) {
        // Slot 5 is anchored at amount 50.
        lastCurrency = currency5;
        lastRate = rate5;
        lastAmount = "50";

        saveLastState();

        convertedAmount5 = lastAmount;
        updateRow5();

        convertToCurrency1(rate5, convertedAmount5);
        convertToCurrency2(rate5, convertedAmount5);
        convertToCurrency3(rate5, convertedAmount5);
        convertToCurrency4(rate5, convertedAmount5);
    }

    //----------
    // currency 5 from amount 100 click
    //----------
    public void viewAmount57(View view) {
        // Slot 5 is anchored at amount 100.
        lastCurrency = currency5;
        lastRate = rate5;
        lastAmount = "100";

        saveLastState();

        convertedAmount5 = lastAmount;
        updateRow5();

        // An empty rate5 skips every target, as in the other handlers.
        convertToCurrency1(rate5, convertedAmount5);
        convertToCurrency2(rate5, convertedAmount5);
        convertToCurrency3(rate5, convertedAmount5);
        convertToCurrency4(rate5, convertedAmount5);
    }

    // fetch rate task - currency 1
    class FetchRate1Task extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request. The progress bar is shared by all five
            // rate tasks.
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Runs off the UI thread. It builds the URL from currency1 as it stands now, reads the
         * whole reply line by line, and returns either the body or the connect_error text, a space
         * and the exception message.
         */
        @Override
        protected String doInBackground(Void... urls) {
            // build request url
            String url = buildRateUrl(currency1);

            // default error message
            String respJsonStr = getResources().getString(R.string.connect_error) + " ";

            // Any failure while parsing the URL, connecting or reading ends in the outer catch. An
            // HTTP error status surfaces as an IOException from getInputStream.
            try {
                // A "-" URL from buildRateUrl throws here, before any connection is opened.
                URL urlObj = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();

                try {
                    // fetch response
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    // The body is collected in full before returning, since parsing happens later
                    // on the UI thread.
                    StringBuilder builder = new StringBuilder();

                    String line;
                    // readLine strips line ends, so "\n" is added back; the JSON parser ignores
                    // that whitespace.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }

                    // The reader is closed before disconnect runs in the finally block.
                    reader.close();
                    respJsonStr = builder.toString();
                } finally {
                    // disconnect runs even when reading throws, so the connection is released
                    // before the catch adds the message.
                    urlConnection.disconnect();
                }
            } catch (Exception ex) {
                // set error message
                respJsonStr = respJsonStr + ex.getMessage();
            }

            // The return value is passed to onPostExecute on the UI thread.
            return respJsonStr;
        }

        @Override
        protected void onPostExecute(String responseJson) {
            // The bar is hidden on every outcome, before any message is shown.
            progressBar.setVisibility(View.GONE);

            // Failures are recognised by the connect_error prefix that doInBackground put in front
            // of them, and the full text with the exception message is shown.
            if (responseJson.startsWith(getResources().getString(R.string.connect_error))) {
                Snackbar.make(findViewById(R.id.content_main), responseJson, Snackbar.LENGTH_LONG).show();
            } else {
                try {
                    // The reply must be a JSON object holding error, error_message and rate. A
                    // missing key makes getInt or getString throw JSONException, which is reported
                    // below.
                    JSONObject json = new JSONObject(new JSONTokener(responseJson));

                    // getInt also accepts a number sent as a string, such as "0", as the JSON
                    // library converts it.
                    int error = json.getInt("error");
                    String errorMessage = json.getString("error_message");
                    String newRate = json.getString("rate");

                    // An error of 0 means success. Any other value shows the server's
                    // error_message and keeps the stored rate.
                    if (error == 0) {
                        // Only the first of the watcher patterns is used, so "0.85", "12" and ".5"
                        // pass while "5.", "1e-3" and "" show the invalid-rate message.
                        if (newRate.matches("[-+]?[0-9]*\\.?[0-9]+")) {
                            // The new rate goes into the field and its preference before any
                            // conversion, so the conversions below use it and the next onStart
                            // reads it.
                            rate1 = newRate;

                            // Committed at once, so a later removeCurrencySlot copying slot 1 sees
                            // the new rate.
                            SharedPreferences.Editor editor = rate1Prefs.edit();
                            editor.putString(getResources().getString(R.string.preference_rate1), rate1);
                            editor.commit();

                            // If slot 1 is the anchor, the anchor is rebased on the new rate and
                            // every other row is recomputed. Otherwise only row 1 is recomputed
                            // from the existing anchor.
                            if (lastCurrency.equals(currency1)) {
                                lastRate = rate1;
                                saveLastState();

                                // Row 1 shows the anchor amount as text. On first run this is the
                                // default amount set in onStart.
                                convertedAmount1 = lastAmount;
                                updateRow1();

                                // Rows 2 to 5 use the new rate1 as the source rate.
                                convertToCurrency2(rate1, convertedAmount1);
                                convertToCurrency3(rate1, convertedAmount1);
                                convertToCurrency4(rate1, convertedAmount1);
                                convertToCurrency5(rate1, convertedAmount1);
                            } else {
                                // Example: anchor rate "2.0", amount "10" and new rate1 "0.5" give
                                // row 1 = 0.5 / 2.0 * 10 = 2.50000.
                                convertToCurrency1(lastRate, lastAmount);
                            }
                        } else {
                            // A rejected rate is not saved, so the slot keeps its previous rate or
                            // stays empty.
                            Snackbar.make(findViewById(R.id.content_main), getResources().getString(R.string.main_rate_invalid), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        // The server's message is shown as sent.
                        Snackbar.make(findViewById(R.id.content_main), errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                } catch (JSONException ex) {
                    // Malformed JSON or a missing key is reported with the parser's message, and
                    // nothing is saved.
                    Snackbar.make(findViewById(R.id.content_main), ex.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    // fetch rate task - currency 2
    class FetchRate2Task extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // Same flow as FetchRate1Task, for slot 2.
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Builds the URL from currency2 and returns the body or the connect_error text with the
         * message.
         */
        @Override
        protected String doInBackground(Void... urls) {
            // build request url
            String url = buildRateUrl(currency2);

            // default error message
            String respJsonStr = getResources().getString(R.string.connect_error) + " ";

            try {
                URL urlObj = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();

                try {
                    // fetch response
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder builder = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }

                    reader.close();
                    respJsonStr = builder.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception ex) {
                // set error message
                respJsonStr = respJsonStr + ex.getMessage();
            }

            return respJsonStr;
        }

        @Override
        protected void onPostExecute(String responseJson) {
            progressBar.setVisibility(View.GONE);

            // Errors are detected by the same connect_error prefix.
            if (responseJson.startsWith(getResources().getString(R.string.connect_error))) {
                Snackbar.make(findViewById(R.id.content_main), responseJson, Snackbar.LENGTH_LONG).show();
            } else {
                try {
                    JSONObject json = new JSONObject(new JSONTokener(responseJson));

                    int error = json.getInt("error");
                    String errorMessage = json.getString("error_message");
                    String newRate = json.getString("rate");

                    // The same success and rate-pattern checks as slot 1 apply.
                    if (error == 0) {
                        if (newRate.matches("[-+]?[0-9]*\\.?[0-9]+")) {
                            rate2 = newRate;

                            SharedPreferences.Editor editor = rate2Prefs.edit();
                            editor.putString(getResources().getString(R.string.preference_rate2), rate2);
                            editor.commit();

                            // When slot 2 is the anchor, rows 1, 3, 4 and 5 are recomputed from
                            // the new rate2.
                            if (lastCurrency.equals(currency2)) {
                                lastRate = rate2;
                                saveLastState();

                                convertedAmount2 = lastAmount;
                                updateRow2();

                                convertToCurrency1(rate2, convertedAmount2);
                                convertToCurrency3(rate2, convertedAmount2);
                                convertToCurrency4(rate2, convertedAmount2);
                                convertToCurrency5(rate2, convertedAmount2);
                            } else {
                                // Otherwise only row 2 is recomputed from the current anchor.
                                convertToCurrency2(lastRate, lastAmount);
                            }
                        } else {
                            Snackbar.make(findViewById(R.id.content_main), getResources().getString(R.string.main_rate_invalid), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(findViewById(R.id.content_main), errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                } catch (JSONException ex) {
                    Snackbar.make(findViewById(R.id.content_main), ex.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    // fetch rate task - currency 3
    class FetchRate3Task extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // Same flow as FetchRate1Task, for slot 3.
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Builds the URL from currency3.
         */
        @Override
        protected String doInBackground(Void... urls) {
            // build request url
            String url = buildRateUrl(currency3);

            // default error message
            String respJsonStr = getResources().getString(R.string.connect_error) + " ";

            try {
                URL urlObj = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();

                try {
                    // fetch response
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder builder = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }

                    reader.close();
                    respJsonStr = builder.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception ex) {
                // set error message
                respJsonStr = respJsonStr + ex.getMessage();
            }

            return respJsonStr;
        }

        @Override
        protected void onPostExecute(String responseJson) {
            progressBar.setVisibility(View.GONE);

            // Errors are detected by the connect_error prefix.
            if (responseJson.startsWith(getResources().getString(R.string.connect_error))) {
                Snackbar.make(findViewById(R.id.content_main), responseJson, Snackbar.LENGTH_LONG).show();
            } else {
                try {
                    JSONObject json = new JSONObject(new JSONTokener(responseJson));

                    int error = json.getInt("error");
                    String errorMessage = json.getString("error_message");
                    String newRate = json.getString("rate");

                    if (error == 0) {
                        if (newRate.matches("[-+]?[0-9]*\\.?[0-9]+")) {
                            rate3 = newRate;

                            SharedPreferences.Editor editor = rate3Prefs.edit();
                            editor.putString(getResources().getString(R.string.preference_rate3), rate3);
                            editor.commit();

                            // When slot 3 is the anchor, rows 1, 2, 4 and 5 are recomputed from
                            // the new rate3.
                            if (lastCurrency.equals(currency3)) {
                                lastRate = rate3;
                                saveLastState();

                                convertedAmount3 = lastAmount;
                                updateRow3();

                                convertToCurrency1(rate3, convertedAmount3);
                                convertToCurrency2(rate3, convertedAmount3);
                                convertToCurrency4(rate3, convertedAmount3);
                                convertToCurrency5(rate3, convertedAmount3);
                            } else {
                                // Otherwise only row 3 is recomputed from the current anchor.
                                convertToCurrency3(lastRate, lastAmount);
                            }
                        } else {
                            Snackbar.make(findViewById(R.id.content_main), getResources().getString(R.string.main_rate_invalid), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(findViewById(R.id.content_main), errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                } catch (JSONException ex) {
                    Snackbar.make(findViewById(R.id.content_main), ex.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    // fetch rate task - currency 4
    class FetchRate4Task extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // Same flow as FetchRate1Task, for slot 4.
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Builds the URL from currency4.
         */
        @Override
        protected String doInBackground(Void... urls) {
            // build request url
            String url = buildRateUrl(currency4);

            // default error message
            String respJsonStr = getResources().getString(R.string.connect_error) + " ";

            try {
                URL urlObj = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();

                try {
                    // fetch response
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder builder = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }

                    reader.close();
                    respJsonStr = builder.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception ex) {
                // set error message
                respJsonStr = respJsonStr + ex.getMessage();
            }

            return respJsonStr;
        }

        @Override
        protected void onPostExecute(String responseJson) {
            progressBar.setVisibility(View.GONE);

            if (responseJson.startsWith(getResources().getString(R.string.connect_error))) {
                Snackbar.make(findViewById(R.id.content_main), responseJson, Snackbar.LENGTH_LONG).show();
            } else {
                try {
                    JSONObject json = new JSONObject(new JSONTokener(responseJson));

                    int error = json.getInt("error");
                    String errorMessage = json.getString("error_message");
                    String newRate = json.getString("rate");

                    if (error == 0) {
                        if (newRate.matches("[-+]?[0-9]*\\.?[0-9]+")) {
                            rate4 = newRate;

                            SharedPreferences.Editor editor = rate4Prefs.edit();
                            editor.putString(getResources().getString(R.string.preference_rate4), rate4);
                            editor.commit();

                            // When slot 4 is the anchor, rows 1, 2, 3 and 5 are recomputed from
                            // the new rate4.
                            if (lastCurrency.equals(currency4)) {
                                lastRate = rate4;
                                saveLastState();

                                convertedAmount4 = lastAmount;
                                updateRow4();

                                convertToCurrency1(rate4, convertedAmount4);
                                convertToCurrency2(rate4, convertedAmount4);
                                convertToCurrency3(rate4, convertedAmount4);
                                convertToCurrency5(rate4, convertedAmount4);
                            } else {
                                // Otherwise only row 4 is recomputed from the current anchor.
                                convertToCurrency4(lastRate, lastAmount);
                            }
                        } else {
                            Snackbar.make(findViewById(R.id.content_main), getResources().getString(R.string.main_rate_invalid), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(findViewById(R.id.content_main), errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                } catch (JSONException ex) {
                    Snackbar.make(findViewById(R.id.content_main), ex.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    // fetch rate task - currency 5
    class FetchRate5Task extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // Same flow as FetchRate1Task, for slot 5.
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Builds the URL from currency5.
         */
        @Override
        protected String doInBackground(Void... urls) {
            // build request url
            String url = buildRateUrl(currency5);

            // default error message
            String respJsonStr = getResources().getString(R.string.connect_error) + " ";

            try {
                URL urlObj = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();

                try {
                    // fetch response
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder builder = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }

                    reader.close();
                    respJsonStr = builder.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception ex) {
                // set error message
                respJsonStr = respJsonStr + ex.getMessage();
            }

            return respJsonStr;
        }

        @Override
        protected void onPostExecute(String responseJson) {
            progressBar.setVisibility(View.GONE);

            if (responseJson.startsWith(getResources().getString(R.string.connect_error))) {
                Snackbar.make(findViewById(R.id.content_main), responseJson, Snackbar.LENGTH_LONG).show();
            } else {
                try {
                    JSONObject json = new JSONObject(new JSONTokener(responseJson));

                    int error = json.getInt("error");
                    String errorMessage = json.getString("error_message");
                    String newRate = json.getString("rate");

                    if (error == 0) {
                        if (newRate.matches("[-+]?[0-9]*\\.?[0-9]+")) {
                            rate5 = newRate;

                            SharedPreferences.Editor editor = rate5Prefs.edit();
                            editor.putString(getResources().getString(R.string.preference_rate5), rate5);
                            editor.commit();

                            // When slot 5 is the anchor, rows 1 to 4 are recomputed from the new
                            // rate5.
                            if (lastCurrency.equals(currency5)) {
                                lastRate = rate5;
                                saveLastState();

                                convertedAmount5 = lastAmount;
                                updateRow5();

                                convertToCurrency1(rate5, convertedAmount5);
                                convertToCurrency2(rate5, convertedAmount5);
                                convertToCurrency3(rate5, convertedAmount5);
                                convertToCurrency4(rate5, convertedAmount5);
                            } else {
                                // Otherwise only row 5 is recomputed from the current anchor.
                                convertToCurrency5(lastRate, lastAmount);
                            }
                        } else {
                            Snackbar.make(findViewById(R.id.content_main), getResources().getString(R.string.main_rate_invalid), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Snackbar.make(findViewById(R.id.content_main), errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                } catch (JSONException ex) {
                    Snackbar.make(findViewById(R.id.content_main), ex.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    // check version
    class CheckVersionTask extends AsyncTask<Void, Void, String> {

        /**
         * No UI work before the request; the edition check runs with no progress shown.
         */
        @Override
        protected void onPreExecute() {
        }

        /**
         * Sends the same a1 to a8 parameters as buildRateUrl, with no currency, to
         * check_version_url, and returns the body or the connect_error text with the message.
         */
        @Override
        protected String doInBackground(Void... urls) {

            // app info
            String product = getResources().getString(R.string.app_product);
            String language = getResources().getString(R.string.app_language);

            // device info
            String brand = android.os.Build.BRAND;
            String model = android.os.Build.MODEL;
            String serial = android.os.Build.SERIAL;
            String release = android.os.Build.VERSION.RELEASE;

            // Empty device values become "-" here as they do in buildRateUrl.
            if (brand.length() <= 0) {
                brand = "-";
            }
            if (model.length() <= 0) {
                model = "-";
            }
            if (serial.length() <= 0) {
                serial = "-";
            }
            if (release.length() <= 0) {
                release = "-";
            }

            // default error message
            String respJsonStr = getResources().getString(R.string.connect_error) + " ";

            // As with the rate URL, parameters are appended right after this resource text.
            String url = getResources().getString(R.string.check_version_url);

            // Encoding and the request share one try, so a failure in either ends up as text in
            // respJsonStr.
            try {
                // parms
                url = url + "a1=" + URLEncoder.encode(product, "UTF-8");
                url = url + "&a2=" + URLEncoder.encode(language, "UTF-8");

                url = url + "&a3=" + URLEncoder.encode(email, "UTF-8");
                url = url + "&a4=" + URLEncoder.encode(uuid, "UTF-8");

                url = url + "&a5=" + URLEncoder.encode(brand, "UTF-8");
                url = url + "&a6=" + URLEncoder.encode(model, "UTF-8");
                url = url + "&a7=" + URLEncoder.encode(serial, "UTF-8");
                url = url + "&a8=" + URLEncoder.encode(release, "UTF-8");

                // The URL is built in full before a connection is opened.
                URL urlObj = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();

                try {
                    // fetch response
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder builder = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }

                    reader.close();
                    respJsonStr = builder.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception ex) {
                // set error message
                respJsonStr = respJsonStr + ex.getMessage();
            }

            // The result goes to onPostExecute on the UI thread, which may change edition and
            // clear slots.
            return respJsonStr;
        }

        @Override
        protected void onPostExecute(String responseJson) {

            // Connection failures change nothing; edition keeps its stored value.
            if (responseJson.startsWith(getResources().getString(R.string.connect_error))) {
                // don't show anything to user
            } else {
                try {
                    // nextValue returns whichever JSON value starts the text, and the cast expects
                    // that value to be an object.
                    JSONObject json = (JSONObject) new JSONTokener(responseJson).nextValue();

                    int error = json.getInt("error");
                    String errorMessage = json.getString("error_message");
                    // error, error_message and version must all be present, or JSONException ends
                    // the handler quietly.
                    String version = json.getString("version");

                    if (error == 0) {
                        // Only the exact text "P" selects the paid edition; every other version
                        // string selects free.
                        if (version.equals("P")) {
                            edition = "P";

                            SharedPreferences.Editor prefEditor = editionPrefs.edit();
                            prefEditor.putString(getResources().getString(R.string.preference_edition), edition);
                            prefEditor.commit();
                        } else {
                            // Choosing free also runs clearFreeCurrencies, so the free edition
                            // keeps at most slots 1 and 2. Rows already on screen stay drawn until
                            // the next updateRow call.
                            edition = "F";

                            SharedPreferences.Editor prefEditor = editionPrefs.edit();
                            prefEditor.putString(getResources().getString(R.string.preference_edition), edition);
                            // The edition is saved before the slots are cleared; isRateFresh reads
                            // the field when onStart next runs.
                            prefEditor.commit();

                            // remove pro currencies
                            clearFreeCurrencies();
                        }
                    } else {
                        // don't show any error
                    }
                }
                catch (JSONException ex) {
                    // do nothing
                }
            }
        }
    }

    // check notifications
    class NotifyTask extends AsyncTask<Void, Void, String> {

        /**
         * No UI work before the notice request.
         */
        @Override
        protected void onPreExecute() {
        }

        /**
         * Sends a1 to a8 plus the saved notice id as a9 to main_notify_url, and returns the body
         * or the connect_error text with the message.
         */
        @Override
        protected String doInBackground(Void... urls) {

            // app info
            String product = getResources().getString(R.string.app_product);
            String language = getResources().getString(R.string.app_language);

            // device info
            String brand = android.os.Build.BRAND;
            String model = android.os.Build.MODEL;
            String serial = android.os.Build.SERIAL;
            String release = android.os.Build.VERSION.RELEASE;

            if (brand.length() <= 0) {
                brand = "-";
            }
            if (model.length() <= 0) {
                model = "-";
            }
            if (serial.length() <= 0) {
                serial = "-";
            }
            if (release.length() <= 0) {
                release = "-";
            }

            // default error message
            String respJsonStr = getResources().getString(R.string.connect_error) + " ";

            // Parameters are appended right after this resource text, as in the other requests.
            String url = getResources().getString(R.string.main_notify_url);

            try {
                // parms
                url = url + "a1=" + URLEncoder.encode(product, "UTF-8");
                url = url + "&a2=" + URLEncoder.encode(language, "UTF-8");

                url = url + "&a3=" + URLEncoder.encode(email, "UTF-8");
                url = url + "&a4=" + URLEncoder.encode(uuid, "UTF-8");

                url = url + "&a5=" + URLEncoder.encode(brand, "UTF-8");
                url = url + "&a6=" + URLEncoder.encode(model, "UTF-8");
                url = url + "&a7=" + URLEncoder.encode(serial, "UTF-8");
                url = url + "&a8=" + URLEncoder.encode(release, "UTF-8");

                // a9 carries the notice id from the last accepted reply, or the resource default
                // on first run.
                url = url + "&a9=" + URLEncoder.encode(notifyId, "UTF-8");

                URL urlObj = new URL(url);
                // The connection is opened only after every parameter has been encoded.
                HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();

                try {
                    // fetch response
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder builder = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }

                    reader.close();
                    respJsonStr = builder.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception ex) {
                // set error message
                respJsonStr = respJsonStr + ex.getMessage();
            }

            return respJsonStr;
        }

        @Override
        protected void onPostExecute(String responseJson) {

            // Connection failures show nothing and keep the saved notice id.
            if (responseJson.startsWith(getResources().getString(R.string.connect_error))) {
                // don't show anything to user
            } else {
                try {
                    // The reply must be a JSON object; a parse failure is ignored quietly.
                    JSONObject json = new JSONObject(new JSONTokener(responseJson));

                    int error = json.getInt("error");
                    String errorMessage = json.getString("error_message");
                    // All five keys must be present even when error is non-zero, or JSONException
                    // ends the handler before anything is saved.
                    String newNotifyId = json.getString("notify_id");
                    // notifyMessage and notifyUrl are replaced before the error check, so a
                    // non-zero reply still overwrites them, though no dialog opens.
                    notifyMessage = json.getString("notify_message");
                    notifyUrl = json.getString("notify_url");

                    // On error 0 the reply's notice id is saved and the dialog opens; whether a
                    // dialog appears depends on that field alone.
                    if (error == 0) {
                        // The next request sends this id as a9.
                        notifyId = newNotifyId;

                        SharedPreferences.Editor prefEditor = notifyIdPrefs.edit();
                        prefEditor.putString(getResources().getString(R.string.preference_notify_id), notifyId);
                        prefEditor.commit();

                        // The dialog is built from the fields set just above, so the message and
                        // link shown come from this reply.
                        showNotifyDialog();
                    }
                }
                catch (JSONException ex) {
                    // do nothing
                }
            }
        }
    }

}
