/*
 * Shows the help screen in the stored background color and offers a handler that opens the
 * learn-more address in an outside app. The theme is read once in onCreate, using the same
 * preference name-and-key resource and the same color-to-drawable chain as the other screens. A
 * color saved in SettingsActivity therefore applies here the next time this screen is created.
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
import android.widget.RelativeLayout;

public class HelpActivity extends AppCompatActivity {

    private SharedPreferences backgroundPrefs;
    private String backgroundColor;
    private RelativeLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Up arrow; this relies on setSupportActionBar above, since getSupportActionBar would
        // otherwise return null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contentLayout = findViewById(R.id.content_help);

        backgroundPrefs = getSharedPreferences(getResources().getString(R.string.preference_background), MODE_PRIVATE);
        // Empty default when nothing has been saved yet; such a value matches no branch below and
        // ends in gray.
        backgroundColor = backgroundPrefs.getString(getResources().getString(R.string.preference_background), "");

        // Plain string equality against the color-name resources is the only lookup. The stored
        // value must be exactly one of these strings, checked in a fixed order that ends in the
        // gray fallback.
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
    }

    /**
     * Public, with a single View parameter: the form a layout's android:onClick attribute needs.
     * The view argument is unused. ACTION_VIEW lets the system choose an app for the
     * learn_more_url resource, and startActivity throws ActivityNotFoundException if no app can
     * handle it.
     */
    public void viewLearnMore(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.learn_more_url))));
    }
}
