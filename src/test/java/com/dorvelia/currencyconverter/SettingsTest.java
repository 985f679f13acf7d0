/*
 * Picks the Green background in settings and checks that the free edition only previews it while
 * the premium edition stores it.
 */
package com.dorvelia.currencyconverter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

public class SettingsTest extends AppHarness {

    private SettingsActivity pickGreen() throws Exception {
        SettingsActivity settings = open(launch(), R.id.action_settings);
        ((Spinner) settings.findViewById(R.id.spinner_background)).setSelection(4);
        idle();
        assertColours(settings, R.id.content_settings, R.color.colorActionBarGreen, R.drawable.back_green);
        return settings;
    }

    @Test
    public void theFreeEditionPreviewsAColourButKeepsTheStoredOne() throws Exception {
        SettingsActivity settings = pickGreen();

        // The stored colour stays at the first-start Blue.
        assertEquals("Blue", stored(R.string.preference_background));
        settings.findViewById(R.id.about_learn_more).performClick();
        assertEquals(context.getString(R.string.learn_more_url), openedLink(settings));
    }

    @Test
    public void thePremiumEditionKeepsTheChosenColour() throws Exception {
        // Both the stored edition and the services' answer must be P, or the start would change
        // the edition.
        store(R.string.preference_edition, "P");
        services.setVersion("P");
        SettingsActivity settings = pickGreen();

        assertEquals("Green", stored(R.string.preference_background));
        assertEquals(context.getString(R.string.settings_background), text(settings, R.id.label_background));
        assertEquals(View.GONE, settings.findViewById(R.id.settings_free).getVisibility());
    }
}
