/*
 * Checks the register screen: a valid address is trimmed, stored and locks the form; an invalid
 * one is refused locally; a service error or an unreadable reply leaves nothing stored; and an
 * already stored address opens the form locked. register types the address, presses the button and
 * idles the main looper so the result's snackbar is shown.
 */
package com.dorvelia.currencyconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.net.URL;
import java.util.Arrays;

import org.junit.Test;

public class RegisterTest extends AppHarness {

    private RegisterActivity register(String address) throws Exception {
        RegisterActivity register = open(launch(), R.id.action_register);
        ((EditText) register.findViewById(R.id.register_editText)).setText(address);
        register.findViewById(R.id.register_button).performClick();
        // The request has already run on the direct executor, and idling delivers its result to
        // the screen.
        idle();
        return register;
    }

    @Test
    public void aValidAddressIsRegisteredSavedAndTheFormLocked() throws Exception {
        // The surrounding spaces are trimmed before the address is checked and stored.
        RegisterActivity register = register(" ann@example.com ");

        assertTrue(snackbars(register).contains(context.getString(R.string.register_success)));
        assertEquals("ann@example.com", stored(R.string.preference_email));
        assertFalse(register.findViewById(R.id.register_button).isEnabled());
        assertFalse(register.findViewById(R.id.register_editText).isFocusable());
        register.findViewById(R.id.register_privacy).performClick();
        assertEquals(context.getString(R.string.register_privacy_url), openedLink(register));
    }

    @Test
    public void anInvalidAddressIsRefusedBeforeAnyRequest() throws Exception {
        // With connections refused, any request would show a connect error, so getting only the
        // invalid-address message shows that no request was sent.
        replyToAll(null);
        RegisterActivity register = register("ann@example");

        assertEquals(Arrays.asList(context.getString(R.string.register_invalid_email)), snackbars(register));
        assertEquals("", stored(R.string.preference_email));
    }

    @Test
    public void aServiceErrorOrAnUnreadableReplyShowsItsMessage() throws Exception {
        // A request made straight to the service on port 8765 first ties the address to another
        // device, so the app's request gets the service's error text.
        new URL("http://localhost:8765/register?a3=ann%40example.com&a4=another-device").openStream().close();
        RegisterActivity register = register("ann@example.com");

        assertTrue(snackbars(register).contains("This address is registered to another device."));
        assertEquals("", stored(R.string.preference_email));
        // After a failure the button stays enabled for another try.
        assertTrue(register.findViewById(R.id.register_button).isEnabled());

        replyTo("/register", "<html>Proxy login</html>");
        String page = snackbars(register("ann@example.com")).get(0);
        assertTrue(page, page.endsWith("cannot be converted to JSONObject"));
        assertEquals("", stored(R.string.preference_email));
    }

    @Test
    public void aRegisteredDeviceOpensWithTheFormLocked() throws Exception {
        // A stored address means the device is registered, so the form shows it locked with the
        // registered message.
        store(R.string.preference_email, "ann@example.com");
        RegisterActivity register = open(launch(), R.id.action_register);

        assertEquals("ann@example.com", text(register, R.id.register_editText));
        assertFalse(register.findViewById(R.id.register_button).isEnabled());
        assertEquals(Arrays.asList(context.getString(R.string.register_registered)), snackbars(register));
    }
}
