/*
 * Builds the About screen from stored preferences. onCreate themes the toolbar and content area
 * from the background preference that SettingsActivity writes, fills the version and app_date text
 * from resources, and switches the edition wording using a second preference. Both preferences are
 * read once at creation, so a change made elsewhere shows only when this screen is created again.
 * Nothing is written back.
 */
package com.dorvelia.currencyconverter;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {

    /**
     * Preference file for the edition flag; the file name and the key inside it are the same
     * string resource.
     */
    private SharedPreferences editionPrefs;
    /**
     * Preference file for the background color name, opened with the same name-equals-key scheme
     * as editionPrefs.
     */
    private SharedPreferences backgroundPrefs;
    private String edition;
    private String backgroundColor;
    private RelativeLayout contentLayout;
    private TextView editionText;
    private TextView premiumText;
    private TextView learnMoreText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Shows the Up arrow; getSupportActionBar is non-null here only because
        // setSupportActionBar ran just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contentLayout = findViewById(R.id.content_about);

        backgroundPrefs = getSharedPreferences(getResources().getString(R.string.preference_background), MODE_PRIVATE);
        // The empty default means a first run, like any value that matches no color name below,
        // falls through to the gray branch.
        backgroundColor = backgroundPrefs.getString(getResources().getString(R.string.preference_background), "");

        // Each branch sets a pair that must agree: a solid action bar color and a drawable for the
        // content layout. Example: a stored value equal to the back_color_red string gives
        // colorActionBarRed plus back_red, and an unknown value gives the gray pair.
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

        // The version line is the label resource, a space, then app_version, so both parts come
        // from resources and not from the package info.
        String versionText = getResources().getString(R.string.about_version) + " " + getResources().getString(R.string.app_version);
        ((TextView) findViewById(R.id.about_version)).setText(versionText);

        String dateText = getResources().getString(R.string.app_date);
        ((TextView) findViewById(R.id.about_date)).setText(dateText);

        editionPrefs = getSharedPreferences(getResources().getString(R.string.preference_edition), MODE_PRIVATE);
        // Same empty default here: an unset edition is not "P" and so shows the free wording.
        edition = editionPrefs.getString(getResources().getString(R.string.preference_edition), "");

        editionText = findViewById(R.id.about_edition);
        premiumText = findViewById(R.id.about_premium);
        learnMoreText = findViewById(R.id.about_learn_more);

        // Only the exact, case-sensitive value "P" hides the premium note and the learn-more link;
        // every other value, including empty, leaves them as the layout shows them.
        if (edition.equals("P")) {
            editionText.setText(getResources().getString(R.string.about_premium_version));
            premiumText.setVisibility(View.GONE);
            learnMoreText.setVisibility(View.GONE);
        } else {
            editionText.setText(getResources().getString(R.string.about_free_version));
        }
    }
}
