/*
 * Checks the main screen end to end: first-start defaults, fetching missing or stale rates,
 * converting every row from the source row's amount, amount buttons, removing a row, the edition
 * answer, the one-time notice and each rate-failure message. Most tests store a later start,
 * launch, and then read row texts or stored preferences. Conversions follow amount × row rate ÷
 * source rate, shown to five decimals, while the source row keeps the text as typed.
 */
package com.dorvelia.currencyconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppHarness {

    /**
     * Gives the drawable resource that the image view's drawable was created from, so flags and
     * button images can be compared by ID.
     */
    private static int imageOf(MainActivity main, int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Focus goes to the row before its text changes, as when a user types into it.
     */
    private static void type(MainActivity main, int id, String amount) {
        EditText edit = main.findViewById(id);
        edit.requestFocus();
        edit.setText(amount);
    }

    @Test
    public void theFirstStartStoresItsDefaultsAndShowsRowOne() {
        MainActivity main = launch();

        // A first start creates both IDs and defaults to the free edition, Blue and USD in slot
        // one.
        assertFalse(stored(R.string.preference_uuid).isEmpty());
        assertFalse(stored(R.string.preference_notify_id).isEmpty());
        assertEquals("F", stored(R.string.preference_edition));
        assertEquals("Blue", stored(R.string.preference_background));
        assertEquals("USD", stored(R.string.preference_currency1));
        assertEquals("us", stored(R.string.preference_country_code1));

        assertEquals("USD", text(main, R.id.text_currency1));
        assertEquals(R.drawable.flag_us, imageOf(main, R.id.image_flag1));
        // The seven buttons of row one use the blue images for 1, 2, 5, 10, 20, 50 and 100.
        int[] buttons = {R.id.image_amt11, R.id.image_amt12, R.id.image_amt13, R.id.image_amt14,
                R.id.image_amt15, R.id.image_amt16, R.id.image_amt17};
        int[] images = {R.drawable.amt_blue_1, R.drawable.amt_blue_2, R.drawable.amt_blue_5, R.drawable.amt_blue_10,
                R.drawable.amt_blue_20, R.drawable.amt_blue_50, R.drawable.amt_blue_100};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(images[i], imageOf(main, buttons[i]));
        }
        // Only slot one is filled, so row two stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.text_currency2).getVisibility());
        assertColours(main, R.id.content_main, R.color.colorActionBarBlue, R.drawable.back_blue);
    }

    @Test
    public void missingRatesAreFetchedAndTheOtherRowsConverted() {
        // Both rates are empty, so they are fetched on start. USD is the source with amount 10, so
        // row one shows 10 × 0.86 ÷ 1 = "8.60000" and row two keeps "10".
        later("F", "EUR", "eu", "", "USD", "us", "");
        store(R.string.preference_last_amount, "10");
        MainActivity main = launch();

        assertEquals("0.86", stored(R.string.preference_rate1));
        assertEquals("1", stored(R.string.preference_rate2));
        assertEquals("10", text(main, R.id.edit_rate2));
        assertEquals("8.60000", text(main, R.id.edit_rate1));
    }

    @Test
    public void everyRowIsAmountTimesItsRateOverTheSourceRate() {
        // The four fetched rates give rows of 100 × rate ÷ 0.86 with EUR as the source: AUD 1.51
        // gives 175.58140, CAD 1.38 gives 160.46512 and USD 1 gives 116.27907.
        later("P", "AUD", "au", "", "CAD", "ca", "", "EUR", "eu", "", "USD", "us", "");
        store(R.string.preference_last_currency, "EUR");
        store(R.string.preference_last_rate, "0.86");
        store(R.string.preference_last_amount, "100");
        MainActivity main = launch();

        assertEquals("175.58140", text(main, R.id.edit_rate1));
        assertEquals("160.46512", text(main, R.id.edit_rate2));
        assertEquals("100", text(main, R.id.edit_rate3));
        assertEquals("116.27907", text(main, R.id.edit_rate4));
    }

    @Test
    public void typingAnAmountConvertsTheOtherRows() {
        later("F", "EUR", "eu", "0.86", "USD", "us", "1");
        MainActivity main = launch();

        // 20 × 0.86 gives "17.20000". "5." still reads as 5, giving 4.30000, and it is stored
        // exactly as typed.
        type(main, R.id.edit_rate2, "20");
        assertEquals("17.20000", text(main, R.id.edit_rate1));
        type(main, R.id.edit_rate2, "5.");
        assertEquals("4.30000", text(main, R.id.edit_rate1));
        assertEquals("5.", stored(R.string.preference_last_amount));
    }

    @Test
    public void aDotAloneIsAnInvalidAmountAndChangesNothing() {
        later("F", "EUR", "eu", "0.86", "USD", "us", "1");
        MainActivity main = launch();
        type(main, R.id.edit_rate2, "20");

        // idle lets the snackbar appear. The dot alone leaves row one and the stored amount at
        // their values for 20.
        type(main, R.id.edit_rate2, ".");
        idle();
        assertEquals(Arrays.asList(context.getString(R.string.main_amount_invalid)), snackbars(main));
        assertEquals("17.20000", text(main, R.id.edit_rate1));
        assertEquals("20", stored(R.string.preference_last_amount));
        // The next start converts from the last valid amount.
        assertEquals("17.20000", text(launch(), R.id.edit_rate1));
    }

    @Test
    public void anAmountButtonMakesItsRowTheSource() {
        later("F", "EUR", "eu", "0.86", "USD", "us", "1");
        MainActivity main = launch();

        // The fourth button of row one is the 10 button, so EUR becomes the source with 10. Row
        // two is 10 × 1 ÷ 0.86 = 11.62791, and EUR and 10 are stored as the last source.
        main.findViewById(R.id.image_amt14).performClick();
        assertEquals("10", text(main, R.id.edit_rate1));
        assertEquals("11.62791", text(main, R.id.edit_rate2));
        assertEquals("EUR", stored(R.string.preference_last_currency));
        assertEquals("10", stored(R.string.preference_last_amount));

        // A row whose rate never arrived becomes the source without converting the others.
        later("F", "XXX", "xx", "", "USD", "us", "1");
        main = launch();
        // Here row one's rate is empty, so row two keeps its earlier "1".
        main.findViewById(R.id.image_amt14).performClick();
        assertEquals("10", text(main, R.id.edit_rate1));
        assertEquals("1", text(main, R.id.edit_rate2));
    }

    @Test
    public void removingARowAsksFirstThenShiftsTheRowsBelowUp() {
        later("P", "AUD", "au", "1.51", "EUR", "eu", "0.86", "USD", "us", "1");
        MainActivity main = launch();

        // Tapping a row's currency code asks before removing it. Cancel keeps EUR in row two.
        main.findViewById(R.id.text_currency2).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.main_remove_message) + " EUR?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("EUR", text(main, R.id.text_currency2));

        main.findViewById(R.id.text_currency2).performClick();
        // Confirming moves USD up to row two with its rate, flag and stored slot, and empties slot
        // three, which hides row three.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("USD", text(main, R.id.text_currency2));
        assertEquals("1", text(main, R.id.edit_rate2));
        assertEquals(R.drawable.flag_us, imageOf(main, R.id.image_flag2));
        assertEquals("1", stored(R.string.preference_rate2));
        assertEquals("", stored(R.string.preference_currency3));
        assertEquals(View.GONE, main.findViewById(R.id.text_currency3).getVisibility());
    }

    @Test
    public void theEditionAnswerIsStoredAndTheFreeEditionEmptiesSlotsThreeToFive() {
        // The services answer P, so all three slots survive the first launch.
        later("P", "AUD", "au", "1.51", "EUR", "eu", "0.86", "USD", "us", "1");
        launch();
        assertEquals("P", stored(R.string.preference_edition));
        assertEquals("USD", stored(R.string.preference_currency3));

        // Once the answer is F, the stored edition becomes F and slots three to five are emptied
        // while slot two is kept.
        services.setVersion("F");
        launch();
        assertEquals("F", stored(R.string.preference_edition));
        assertEquals("EUR", stored(R.string.preference_currency2));
        assertEquals("", stored(R.string.preference_currency3));
        assertEquals("", stored(R.string.preference_country_code3));
        assertEquals("", stored(R.string.preference_rate3));
    }

    @Test
    public void theNoticeIsShownOncePerIdAndOkOpensItsLink() throws Exception {
        // The first start shows the notice. OK opens its link and stores notify ID 1.
        MainActivity main = launch();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("Rates for ten currencies are available. Tap OK to read what is new.",
                shadowOf(notice).getMessage().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://example.com/currencyconverter/news", openedLink(main));
        assertEquals("1", stored(R.string.preference_notify_id));

        launch();
        // The shown-dialog count is still one, so a start with that ID already stored shows no
        // notice.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        replyTo("/notify", "<html>Proxy login</html>");
        // An unreadable notify reply shows no dialog either.
        launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** Whether a start refetches a stored rate of 999 whose timestamp is the given one. */
    private boolean refetches(String edition, String lastUpdated) {
        later(edition, "USD", "us", "999");
        store(R.string.preference_last_updated, lastUpdated);
        launch();
        return !stored(R.string.preference_rate1).equals("999");
    }

    /**
     * The timestamp uses the same "yyyy/MM/dd HH:mm:ss" form that preference_last_updated is
     * compared against.
     */
    private static String hoursAgo(double hours) {
        long then = System.currentTimeMillis() - (long) (hours * 3600 * 1000);
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(then));
    }

    @Test
    public void storedRatesAreFetchedAgainOnlyWhenStale() {
        // The free edition refetches after somewhere between 11.5 and 12.5 hours, the premium
        // edition after between 0.5 and 1.5 hours. A timestamp that cannot be parsed always
        // refetches and is replaced.
        assertFalse(refetches("F", hoursAgo(11.5)));
        assertTrue(refetches("F", hoursAgo(12.5)));
        assertFalse(refetches("P", hoursAgo(0.5)));
        assertTrue(refetches("P", hoursAgo(1.5)));
        assertTrue(refetches("F", "not a timestamp"));
        assertNotEquals("not a timestamp", stored(R.string.preference_last_updated));
    }

    @Test
    public void eachRateFailureShowsItsSnackbar() throws Exception {
        // The services answer an unknown code with their own error text, which is shown as is.
        later("F", "XXX", "xx", "");
        store(R.string.preference_last_currency, "XXX");
        assertEquals(Arrays.asList("Unknown currency: XXX"), snackbars(launch()));

        // A reply whose rate is not a number gives the invalid-rate message.
        replyToAll("{\"error\":0,\"error_message\":\"\",\"rate\":\"abc\"}");
        assertEquals(Arrays.asList(context.getString(R.string.main_rate_invalid)), snackbars(launch()));

        replyToAll("{\"status\":\"ok\"}");
        // A reply without the error field fails when it is read, and the JSON library's message is
        // shown.
        assertEquals(Arrays.asList("No value for error"), snackbars(launch()));

        replyTo("/rate", "<html>Proxy login</html>");
        String page = snackbars(launch()).get(0);
        assertTrue(page, page.endsWith("cannot be converted to JSONObject"));

        // With no server listening, the connection is refused and the connect-error text is shown
        // followed by a space and the failure's detail.
        replyToAll(null);
        String refused = snackbars(launch()).get(0);
        assertTrue(refused, refused.startsWith(context.getString(R.string.connect_error) + " "));

        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        // Without an active network, no request is made and the no-network message is shown alone.
        assertEquals(Arrays.asList(context.getString(R.string.connect_no_network)), snackbars(launch()));
    }
}
