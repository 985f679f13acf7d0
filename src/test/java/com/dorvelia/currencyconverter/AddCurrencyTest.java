/*
 * Drives the add-currency screen, opened from the main screen's menu, and checks what its save
 * button writes to the numbered slots, which message it shows and when it refuses to save. openAdd
 * stores a later start, meaning the edition and slots given as code, country code and rate
 * triples, before launch reads them. choose types an entry and presses save, as a user would.
 */
package com.dorvelia.currencyconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AutoCompleteTextView;

import java.util.Arrays;

import org.junit.Test;

public class AddCurrencyTest extends AppHarness {

    /**
     * Slots must be stored before launch, because the main screen reads them on start. The edition
     * also goes to the services, so their answer on start keeps it.
     */
    private AddCurrencyActivity openAdd(String edition, String... slots) throws Exception {
        later(edition, slots);
        return open(launch(), R.id.action_add_currency);
    }

    /**
     * A valid entry has the "CODE, Name" form of the list items; a bare name is rejected.
     */
    private static void choose(AddCurrencyActivity add, String entry) {
        ((AutoCompleteTextView) add.findViewById(R.id.autocomplete_currency)).setText(entry);
        add.findViewById(R.id.button_save).performClick();
    }

    @Test
    public void aChosenCurrencyIsStoredInItsSlotAndTheScreenCloses() throws Exception {
        // With nothing stored, the first start puts USD in slot one, so saving EUR shows the
        // sorted insert: EUR takes slot one and USD moves to slot two.
        AddCurrencyActivity add = open(launch(), R.id.action_add_currency);
        AutoCompleteTextView input = add.findViewById(R.id.autocomplete_currency);
        // Once loaded, the list holds ten entries, and index 4 is the Euro.
        assertEquals(10, input.getAdapter().getCount());
        assertEquals("EUR, Euro", input.getAdapter().getItem(4));

        choose(add, "EUR, Euro");
        assertTrue(add.isFinishing());
        assertEquals("EUR", stored(R.string.preference_currency1));
        assertEquals("eu", stored(R.string.preference_country_code1));
        assertEquals("USD", stored(R.string.preference_currency2));
        assertEquals("us", stored(R.string.preference_country_code2));
    }

    @Test
    public void aNewCodeLandsInAlphabeticalOrderMovingTheOthersDown() throws Exception {
        AddCurrencyActivity add = openAdd("P", "AUD", "au", "1.51", "EUR", "eu", "0.86", "USD", "us", "1");

        choose(add, "CAD, Canadian Dollar");
        // CAD sorts between AUD and EUR, so it takes slot two with an empty rate. EUR and USD keep
        // their rates as they move down to slots three and four.
        String[] expected = {"AUD", "au", "1.51", "CAD", "ca", "", "EUR", "eu", "0.86", "USD", "us", "1"};
        int[] names = {R.string.preference_currency1, R.string.preference_country_code1, R.string.preference_rate1,
                R.string.preference_currency2, R.string.preference_country_code2, R.string.preference_rate2,
                R.string.preference_currency3, R.string.preference_country_code3, R.string.preference_rate3,
                R.string.preference_currency4, R.string.preference_country_code4, R.string.preference_rate4};
        for (int i = 0; i < names.length; i++) {
            assertEquals(expected[i], stored(names[i]));
        }
    }

    @Test
    public void aDuplicateOrAnUnknownEntryShowsItsMessageAndKeepsTheScreen() throws Exception {
        AddCurrencyActivity add = openAdd("F", "USD", "us", "1");

        // USD already fills slot one, so this gives the duplicate message. The bare name that
        // follows gives the invalid message.
        choose(add, "USD, US Dollar");
        assertEquals(context.getString(R.string.add_currency_duplicate), text(add, R.id.label_message));
        choose(add, "Euro");
        assertEquals(context.getString(R.string.add_currency_invalid), text(add, R.id.label_message));
        assertFalse(add.isFinishing());
        // Neither attempt wrote a slot or closed the screen.
        assertEquals("", stored(R.string.preference_currency2));
    }

    @Test
    public void theFreeEditionWithTwoCurrenciesIsBlockedWithThePremiumNotice() throws Exception {
        // In the free edition two stored currencies are already the limit, so the screen opens
        // with save disabled and the premium notice shown.
        AddCurrencyActivity add = openAdd("F", "EUR", "eu", "0.86", "USD", "us", "1");

        assertEquals(context.getString(R.string.add_currency_free), text(add, R.id.label_message));
        assertFalse(add.findViewById(R.id.button_save).isEnabled());
        assertEquals(View.VISIBLE, add.findViewById(R.id.about_premium).getVisibility());
        add.findViewById(R.id.about_learn_more).performClick();
        assertEquals(context.getString(R.string.learn_more_url), openedLink(add));
    }

    @Test
    public void fiveCurrenciesShowTheMaximumMessage() throws Exception {
        // Five stored currencies are the limit even in the premium edition.
        AddCurrencyActivity add = openAdd("P", "AUD", "au", "1.51", "CAD", "ca", "1.38", "EUR", "eu", "0.86",
                "JPY", "jp", "155.20", "USD", "us", "1");

        assertEquals(context.getString(R.string.add_currency_max), text(add, R.id.label_message));
        assertFalse(add.findViewById(R.id.button_save).isEnabled());
    }

    @Test
    public void withoutANetworkOrAReadableReplyTheListIsNotLoaded() throws Exception {
        // Only /currencies answers, and with HTML, so parsing fails and the JSON error text
        // reaches the snackbar while save stays off.
        replyTo("/currencies", "<html>Proxy login</html>");
        AddCurrencyActivity page = open(launch(), R.id.action_add_currency);
        String error = snackbars(page).get(0);
        assertTrue(error, error.endsWith("cannot be converted to JSONObject"));
        assertFalse(page.findViewById(R.id.button_save).isEnabled());

        MainActivity main = launch();
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the screen reports that instead of requesting the list.
        shadowOf(network).setActiveNetworkInfo(null);
        AddCurrencyActivity add = open(main, R.id.action_add_currency);

        assertEquals(Arrays.asList(context.getString(R.string.connect_no_network)), snackbars(add));
        assertFalse(add.findViewById(R.id.button_save).isEnabled());
    }
}
