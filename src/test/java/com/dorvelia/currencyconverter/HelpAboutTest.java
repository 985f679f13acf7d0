/*
 * Opens the help and about screens from the main menu and checks that they follow the stored
 * background colour and the edition, and that their learn-more link opens the expected URL.
 */
package com.dorvelia.currencyconverter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

public class HelpAboutTest extends AppHarness {

    @Test
    public void helpShowsTheStoredColourAndOpensLearnMore() throws Exception {
        // The colour must be stored before launch so that help reads Green, not the first-start
        // Blue.
        store(R.string.preference_background, "Green");
        HelpActivity help = open(launch(), R.id.action_help);

        assertColours(help, R.id.content_help, R.color.colorActionBarGreen, R.drawable.back_green);
        ((ViewGroup) help.findViewById(R.id.content_help)).getChildAt(1).performClick();
        assertEquals(context.getString(R.string.learn_more_url), openedLink(help));
    }

    @Test
    public void aboutShowsVersionDateAndTheFreeEdition() throws Exception {
        AboutActivity about = open(launch(), R.id.action_about);

        // With nothing stored, the edition is free, so the upgrade notice is visible.
        assertEquals("Version 1.0", text(about, R.id.about_version));
        assertEquals(context.getString(R.string.app_date), text(about, R.id.about_date));
        assertEquals(context.getString(R.string.about_free_version), text(about, R.id.about_edition));
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_premium).getVisibility());
    }

    @Test
    public void aboutShowsThePremiumEditionWithoutTheUpgradeNotice() throws Exception {
        // The services answer P on start, so the about screen shows the premium edition.
        services.setVersion("P");
        AboutActivity about = open(launch(), R.id.action_about);

        assertEquals(context.getString(R.string.about_premium_version), text(about, R.id.about_edition));
        assertEquals(View.GONE, about.findViewById(R.id.about_premium).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.about_learn_more).getVisibility());
    }
}
