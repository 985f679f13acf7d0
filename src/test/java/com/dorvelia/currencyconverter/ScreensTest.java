/*
 * Opens every screen through the main options menu and checks that each one has two of its own
 * views and that Up leads back to the main activity named as parent in the manifest.
 */
package com.dorvelia.currencyconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;

public class ScreensTest extends AppHarness {

    @Test
    public void theMenuOpensEveryScreenWithItsViewsAndUpGoesBack() throws Exception {
        MainActivity main = launch();
        // Row five's field and last amount button exist even when only slot one is filled.
        assertNotNull(main.findViewById(R.id.edit_rate5));
        assertNotNull(main.findViewById(R.id.image_amt57));

        // Each entry gives a menu item and two views that its screen must contain.
        int[][] screens = {
                {R.id.action_add_currency, R.id.autocomplete_currency, R.id.button_save},
                {R.id.action_settings, R.id.spinner_background, R.id.settings_free},
                {R.id.action_register, R.id.register_editText, R.id.register_button},
                {R.id.action_help, R.id.content_help, R.id.toolbar},
                {R.id.action_about, R.id.about_version, R.id.about_edition}};
        for (int[] screen : screens) {
            Activity opened = open(main, screen[0]);
            assertNotNull(opened.findViewById(screen[1]));
            assertNotNull(opened.findViewById(screen[2]));

            // Up is handled by navigating to the parent that the manifest names.
            assertTrue(shadowOf(opened).clickMenuItem(android.R.id.home));
            Intent up = ((AppCompatActivity) opened).getSupportParentActivityIntent();
            assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        }
    }
}
