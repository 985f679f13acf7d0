/*
 * Lets the user pick a background color from a spinner and previews it on this screen at once. In
 * the premium edition ("P") the choice is also saved to the background preference that the other
 * screens read. onCreate loads both preferences, applies the stored color through applyBackground,
 * fills the spinner from the same color-name resources that applyBackground compares against,
 * preselects the stored color and then attaches the listener. The backgroundColor field holds the
 * last saved value rather than the preview, and the listener compares each selection with it.
 */
package com.dorvelia.currencyconverter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    private SharedPreferences editionPrefs;
    private SharedPreferences backgroundPrefs;
    private String edition;
    private String backgroundColor;
    private RelativeLayout contentLayout;
    private Spinner backgroundSpinner;
    /**
     * Order fixes spinner positions, so red is 0 and gray is 7. A name that applyBackground does
     * not recognise would render gray.
     */
    private List<String> colorNames = new ArrayList<>();
    private ArrayAdapter<String> colorAdapter;
    private TextView backgroundLabel;
    private TextView freeText;
    private TextView premiumText;
    private TextView learnMoreText;
    private boolean initializing;

    /**
     * Maps a color name to an action bar color and a content drawable. It is called at start with
     * the stored value and again on every spinner selection. Any name outside the seven checked
     * here, including the empty default and the back_color_gray string itself, gets the gray pair.
     */
    private void applyBackground(String applyColor) {
        if (applyColor.equals(getResources().getString(R.string.back_color_red))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarRed)));
            contentLayout.setBackgroundResource(R.drawable.back_red);
        } else if (applyColor.equals(getResources().getString(R.string.back_color_pink))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarPink)));
            contentLayout.setBackgroundResource(R.drawable.back_pink);
        } else if (applyColor.equals(getResources().getString(R.string.back_color_purple))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarPurple)));
            contentLayout.setBackgroundResource(R.drawable.back_purple);
        } else if (applyColor.equals(getResources().getString(R.string.back_color_blue))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarBlue)));
            contentLayout.setBackgroundResource(R.drawable.back_blue);
        } else if (applyColor.equals(getResources().getString(R.string.back_color_green))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarGreen)));
            contentLayout.setBackgroundResource(R.drawable.back_green);
        } else if (applyColor.equals(getResources().getString(R.string.back_color_orange))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarOrange)));
            contentLayout.setBackgroundResource(R.drawable.back_orange);
        } else if (applyColor.equals(getResources().getString(R.string.back_color_brown))) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarBrown)));
            contentLayout.setBackgroundResource(R.drawable.back_brown);
        } else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorActionBarGray)));
            contentLayout.setBackgroundResource(R.drawable.back_gray);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initializing = true;

        contentLayout = findViewById(R.id.content_settings);

        backgroundSpinner = findViewById(R.id.spinner_background);

        backgroundLabel = findViewById(R.id.label_background);
        freeText = findViewById(R.id.settings_free);
        premiumText = findViewById(R.id.about_premium);
        learnMoreText = findViewById(R.id.about_learn_more);

        editionPrefs = getSharedPreferences(getResources().getString(R.string.preference_edition), MODE_PRIVATE);
        backgroundPrefs = getSharedPreferences(getResources().getString(R.string.preference_background), MODE_PRIVATE);

        edition = editionPrefs.getString(getResources().getString(R.string.preference_edition), "");
        // Empty default when unset: applyBackground then shows gray, and the index lookup below
        // finds nothing.
        backgroundColor = backgroundPrefs.getString(getResources().getString(R.string.preference_background), "");

        applyBackground(backgroundColor);

        // Premium replaces the label text and hides the free-edition notes; other editions keep
        // the layout's text.
        if (edition.equals("P")) {
            backgroundLabel.setText(getResources().getString(R.string.settings_background));
            freeText.setVisibility(View.GONE);
            premiumText.setVisibility(View.GONE);
            learnMoreText.setVisibility(View.GONE);
        }

        colorNames.add(getResources().getString(R.string.back_color_red));
        colorNames.add(getResources().getString(R.string.back_color_pink));
        colorNames.add(getResources().getString(R.string.back_color_purple));
        colorNames.add(getResources().getString(R.string.back_color_blue));
        colorNames.add(getResources().getString(R.string.back_color_green));
        colorNames.add(getResources().getString(R.string.back_color_orange));
        colorNames.add(getResources().getString(R.string.back_color_brown));
        colorNames.add(getResources().getString(R.string.back_color_gray));
        colorAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, colorNames);
        colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        backgroundSpinner.setAdapter(colorAdapter);
        // indexOf compares with equals, so the stored value must match a list entry exactly. A
        // result of -1, for example when nothing is saved yet, leaves the spinner on its default
        // position.
        int backgroundIndex = colorNames.indexOf(backgroundColor);
        if (backgroundIndex >= 0) backgroundSpinner.setSelection(backgroundIndex);

        backgroundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String selectedColor = parent.getItemAtPosition(pos).toString();
                // Every selection is previewed, including a return to the stored color. The
                // spinner reports its selection once it is laid out. Comparing with the current
                // color skips saving that call when it matches the stored value, and also skips
                // saving the same color again.
                applyBackground(selectedColor);
                if (!backgroundColor.equals(selectedColor)) {
                    // Only the premium edition keeps the chosen background
                    if (edition.equals("P")) {
                        // Updating the field before committing keeps later comparisons against
                        // what is now stored. In other editions nothing is saved and
                        // backgroundColor keeps the stored value, so the preview lasts only while
                        // this screen is open.
                        backgroundColor = selectedColor;
                        SharedPreferences.Editor edit = backgroundPrefs.edit();
                        edit.putString(getResources().getString(R.string.preference_background), backgroundColor);
                        // commit writes synchronously, so a screen created right after this
                        // already reads the new color.
                        edit.commit();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        initializing = false;
    }

    /**
     * Same onClick form as in HelpActivity; opens the learn_more_url resource with ACTION_VIEW.
     */
    public void viewLearnMore(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.learn_more_url))));
    }
}
