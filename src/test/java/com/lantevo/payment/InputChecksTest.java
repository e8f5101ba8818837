/*
 * Robolectric tests of the client-side form checks. Each test fills fields, taps a form's button
 * and compares the latest alert dialog's message with a string resource. That pins down both which
 * check fails and the order the checks run in.
 */
package com.lantevo.payment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InputChecksTest {

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the most recent alert dialog, which need not come from this click. If the click shows
     * none, an earlier dialog's message is compared instead.
     */
    static String dialogAfterClick(Activity activity, int button) {
        activity.findViewById(button).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void loginChecksPhoneAndPassword() {
        Activity login = Robolectric.setupActivity(LoginActivity.class);
        // Checks are expected in this order: empty phone, then empty password, then phone format.
        // The 9-digit number is refused only once a password is present.
        assertEquals(text(R.string.dialog_enter_phone), dialogAfterClick(login, R.id.btn_login));
        type(login, R.id.input_phone_number, "0123456789");
        assertEquals(text(R.string.dialog_enter_password), dialogAfterClick(login, R.id.btn_login));
        type(login, R.id.input_phone_number, "012345678");
        type(login, R.id.input_password, "secret1");
        assertEquals(text(R.string.dialog_invalid_phone), dialogAfterClick(login, R.id.btn_login));
    }

    @Test
    public void registerChecksEmailPasswordLengthAndConfirmation() {
        Activity register = Robolectric.setupActivity(RegisterActivity.class);
        type(register, R.id.input_phone_number, "0123456789");
        type(register, R.id.input_password, "12345");
        type(register, R.id.input_email, "not-an-email");
        // With the confirmation left blank, a malformed email is reported first. Next, an empty
        // email passes that check and the 5-character password is refused.
        assertEquals(text(R.string.dialog_invalid_email), dialogAfterClick(register, R.id.btn_register));
        type(register, R.id.input_email, "");
        assertEquals(text(R.string.dialog_password_format_wrong), dialogAfterClick(register, R.id.btn_register));
        type(register, R.id.input_email, "member@mail.test");
        type(register, R.id.input_password, "12345678901");
        // Both 5 and 11 characters are refused, while the 7-character "secret1" gets past this
        // check below.
        assertEquals(text(R.string.dialog_password_format_wrong), dialogAfterClick(register, R.id.btn_register));
        type(register, R.id.input_password, "secret1");
        type(register, R.id.input_confirm_password, "secret2");
        assertEquals(text(R.string.dialog_password_no_match), dialogAfterClick(register, R.id.btn_register));
        type(register, R.id.input_phone_number, "01234567890123");
        // Only once the passwords match is the 14-digit phone refused, one digit more than the 13
        // ForgotPasswordActivity's pattern allows.
        assertEquals(text(R.string.dialog_invalid_phone), dialogAfterClick(register, R.id.btn_register));
    }

    @Test
    public void forgotPasswordChecksPhone() {
        Activity forgot = Robolectric.setupActivity(ForgotPasswordActivity.class);
        assertEquals(text(R.string.dialog_enter_phone), dialogAfterClick(forgot, R.id.btn_submit));
        // The space makes matches() fail, since the whole string must be 10 to 13 digits.
        type(forgot, R.id.input_phone_number, "01234 56789");
        assertEquals(text(R.string.dialog_invalid_phone), dialogAfterClick(forgot, R.id.btn_submit));
    }

    @Test
    public void everyFormNeedsAConnection() {
        // With no active network, Constant.connectionAvailable returns false. So each form shows
        // the no-internet dialog even though all its fields are empty.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String noConnection = text(R.string.dialog_no_internet_access);
        assertEquals(noConnection, dialogAfterClick(Robolectric.setupActivity(LoginActivity.class), R.id.btn_login));
        assertEquals(noConnection,
                dialogAfterClick(Robolectric.setupActivity(RegisterActivity.class), R.id.btn_register));
        assertEquals(noConnection,
                dialogAfterClick(Robolectric.setupActivity(ForgotPasswordActivity.class), R.id.btn_submit));
    }
}
