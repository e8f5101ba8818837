package com.lantevo.payment;

import static android.os.Looper.getMainLooper;
import static com.lantevo.payment.InputChecksTest.text;
import static com.lantevo.payment.InputChecksTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Reassigned whenever a test restarts the server, so stopServer always stops the instance that
     * is running.
     */
    private static PaymentServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new PaymentServer("1.0");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The app's AsyncTasks answer on real threads: idle the main looper until the screen changes. */
    private static void waitUntil(BooleanSupplier changed) throws InterruptedException {
        // Runs at most 400 rounds of 25 ms, about 10 seconds. Idling the main looper each round
        // runs what the background threads posted, such as onPostExecute.
        for (int i = 0; i < 400 && !changed.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        // Fails the test on timeout instead of returning quietly.
        assertTrue(changed.getAsBoolean());
    }

    private static AlertDialog waitForDialog() throws InterruptedException {
        waitUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is itself an AlertDialog and can be the latest, so it is skipped.
            // Requiring isShowing ignores dialogs that were already dismissed.
            return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean progressShowing() {
        // Scans every shown dialog, since an error dialog can be the latest while a progress
        // dialog is still up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void pressNegative(AlertDialog dialog) {
        // Idling afterwards runs whatever the button's click posted to the main thread.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen)
            throws InterruptedException {
        // peek leaves the intent queued, and getNextStartedActivity then removes it. A later next
        // on the same screen therefore sees only newer starts.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume with that intent, as a launch would.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static MainActivity mainScreen() throws InterruptedException {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The login button appearing is taken as the sign that start-up on the main screen has
        // finished.
        waitUntil(() -> main.findViewById(R.id.btn_login) != null);
        return main;
    }

    private static SharedPreferences preferences() {
        // Mode 0 is MODE_PRIVATE. The file name must match the one the screens write.
        return RuntimeEnvironment.getApplication().getSharedPreferences("scr888", 0);
    }

    private static void logIn(PaymentServer.Member member) {
        // Writes the keys that a successful login leaves, so the app starts as this member. commit
        // writes them before the next activity reads.
        preferences().edit().putInt("is_login", 1).putInt("user_idn", member.idn)
                .putString("phone_num", member.phone).putString("password", member.password).commit();
    }

    @Test
    public void startShowsTheMainScreenOrAsksForAnUpdate() throws InterruptedException {
        MainActivity main = mainScreen();
        assertNotNull(main.findViewById(R.id.btn_register));
        assertNotNull(main.findViewById(R.id.btn_contact_us));

        // With the server reporting 2.0, the start-up check is expected to show an update prompt
        // naming 2.0. Its Ok opens the Play Store page and finishes the screen.
        server.version = "2.0";
        try {
            MainActivity old = Robolectric.setupActivity(MainActivity.class);
            AlertDialog update = waitForDialog();
            assertTrue(message(update).contains("2.0"));
            pressNegative(update);
            Intent store = shadowOf(old).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.lantevo.payment", store.getDataString());
            assertTrue(old.isFinishing());
        } finally {
            // Restored in finally, so later tests see an up-to-date app even when an assert fails.
            server.version = "1.0";
        }
    }

    @Test
    public void startTellsWhenTheServerGivesNoAnswer() throws Exception {
        // A stopped server refuses connections. The start-up check must then end in the
        // server-error dialog, with no progress dialog left.
        server.stop();
        try {
            Robolectric.setupActivity(MainActivity.class);
            AlertDialog unreachable = waitForDialog();
            assertEquals(text(R.string.dialog_server_error), message(unreachable));
            assertFalse(progressShowing());
            unreachable.dismiss();

            // A bare HttpServer on the same port has no contexts and answers 404 to every path,
            // which must also give the server-error dialog.
            HttpServer notFound = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            notFound.start();
            try {
                Robolectric.setupActivity(MainActivity.class);
                assertEquals(text(R.string.dialog_server_error), message(waitForDialog()));
            } finally {
                notFound.stop(0);
            }
        } finally {
            // The new server starts with no members, so later tests register what they need.
            server = new PaymentServer("1.0");
        }
    }

    @Test
    public void loginAndRegisterCloseTheirProgressOnANetworkErrorAndCanBeSentAgain() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.input_phone_number, "0177777777");
        type(login, R.id.input_password, "secret7");
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        type(register, R.id.input_phone_number, "0188888888");
        type(register, R.id.input_password, "secret8");
        type(register, R.id.input_confirm_password, "secret8");
        // The forms are filled while the server runs and sent once it is down, so each post fails
        // on the network.
        server.stop();
        try {
            login.findViewById(R.id.btn_login).performClick();
            waitUntil(() -> !progressShowing());
            register.findViewById(R.id.btn_register).performClick();
            waitUntil(() -> !progressShowing());
        } finally {
            server = new PaymentServer("1.0");
        }
        // The fresh server knows neither number: login needs this member, while register creates
        // 0188888888 itself. Resending from the same screens must now reach DrawerActivity.
        server.register("0177777777", "secret7", "");
        login.findViewById(R.id.btn_login).performClick();
        next(login, DrawerActivity.class);
        register.findViewById(R.id.btn_register).performClick();
        next(register, DrawerActivity.class);
    }

    @Test
    public void registerSavesTheNewMemberAndRefusesItsPhoneAgain() throws InterruptedException {
        MainActivity main = mainScreen();
        main.findViewById(R.id.btn_register).performClick();
        RegisterActivity register = next(main, RegisterActivity.class).get();
        type(register, R.id.input_phone_number, "0111111111");
        type(register, R.id.input_password, "secret1");
        type(register, R.id.input_confirm_password, "secret1");
        type(register, R.id.input_email, "member@mail.test");
        register.findViewById(R.id.btn_register).performClick();
        next(register, DrawerActivity.class);
        SharedPreferences saved = preferences();
        assertEquals(1, saved.getInt("is_login", 0));
        // PaymentServer numbers members from 1 in order of registration, so any saved id is above
        // 0.
        assertTrue(saved.getInt("user_idn", 0) > 0);
        assertEquals("0111111111", saved.getString("phone_num", null));
        assertEquals("secret1", saved.getString("password", null));
        assertEquals("member@mail.test", saved.getString("user_email", null));
        // The server sends member_point as the number 0, yet the saved value is expected as the
        // text "0.00".
        assertEquals("0.00", saved.getString("member_point", null));

        // Sending the same form again now meets the duplicate-phone answer, and its message must
        // be shown.
        register.findViewById(R.id.btn_register).performClick();
        assertEquals("The phone number 0111111111 is already registered.", message(waitForDialog()));
    }

    @Test
    public void loginRefusesAWrongPasswordThenSavesTheMember() throws InterruptedException {
        PaymentServer.Member member = server.register("0122222222", "secret2", "");
        MainActivity main = mainScreen();
        main.findViewById(R.id.btn_login).performClick();
        LoginActivity login = next(main, LoginActivity.class).get();
        type(login, R.id.input_phone_number, member.phone);
        type(login, R.id.input_password, "secret9");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Wrong phone number or password.", message(waitForDialog()));

        type(login, R.id.input_password, "secret2");
        login.findViewById(R.id.btn_login).performClick();
        next(login, DrawerActivity.class);
        assertEquals(member.idn, preferences().getInt("user_idn", 0));
        assertEquals("secret2", preferences().getString("password", null));
        // username keeps the server's full "LP<phone>,M<idn>" form.
        assertEquals(member.username, preferences().getString("username", null));
    }

    @Test
    public void autoLoginGoesOnToTheMemberOrBackToTheForm() throws InterruptedException {
        PaymentServer.Member member = server.register("0133333333", "secret3", "");
        logIn(member);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // With saved login data, MainActivity is expected to open LoginActivity, which goes
        // straight on to DrawerActivity.
        next(next(main, LoginActivity.class).get(), DrawerActivity.class);

        preferences().edit().putString("password", "changed").commit();
        main = Robolectric.setupActivity(MainActivity.class);
        ActivityController<LoginActivity> login = next(main, LoginActivity.class);
        AlertDialog refused = waitForDialog();
        assertEquals("Wrong phone number or password.", message(refused));
        pressNegative(refused);
        // The default of 1 makes a missing key fail this assert. After Ok, the saved login flag
        // must be 0 and the form must still be shown.
        assertEquals(0, preferences().getInt("is_login", 1));
        assertNotNull(login.get().findViewById(R.id.btn_login));
    }

    @Test
    public void profileShowsTheMemberAndLogoutAsksFirst() throws InterruptedException {
        PaymentServer.Member member = server.register("0144444444", "secret4", "four@mail.test");
        logIn(member);
        DrawerActivity drawer = Robolectric.setupActivity(DrawerActivity.class);
        TextView username = drawer.findViewById(R.id.input_12win_username);
        // The member details arrive from the server after the screen opens, so the test waits
        // until the username is filled.
        waitUntil(() -> username.getText().length() > 0);
        // Only the part before the comma is expected, for example "LP0144444444" out of
        // "LP0144444444,M<idn>".
        assertEquals(member.username.split(",")[0], username.getText().toString());
        assertEquals("four@mail.test", ((TextView) drawer.findViewById(R.id.input_email)).getText().toString());
        assertEquals(member.phone, ((TextView) drawer.findViewById(R.id.input_phone_number)).getText().toString());

        drawer.findViewById(R.id.btn_logout).performClick();
        // Read at once with no wait, so the question must appear during the click itself.
        AlertDialog logout = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.dialog_logout), message(logout));
        pressNegative(logout);
        // Only the closing of the dialog is checked. Saved data is not inspected.
        assertFalse(logout.isShowing());
    }

    @Test
    public void forgotPasswordSendsTheSmsToRegisteredPhonesOnly() throws InterruptedException {
        server.register("0155555555", "secret5", "");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        TextView forgotText = login.findViewById(R.id.text_forgot_password);
        // A touch down and then up is sent instead of performClick. A clickable view turns the up
        // into a click, and a touch listener sees both events.
        forgotText.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        forgotText.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class).get();
        type(forgot, R.id.input_phone_number, "0155555555");
        forgot.findViewById(R.id.btn_submit).performClick();
        assertEquals("Your password has been sent by SMS to 0155555555.", message(waitForDialog()));

        // Dismissing the first answer keeps waitForDialog from returning it again for the second
        // request.
        waitForDialog().dismiss();
        type(forgot, R.id.input_phone_number, "0166666666");
        forgot.findViewById(R.id.btn_submit).performClick();
        assertEquals("The phone number 0166666666 is not registered.", message(waitForDialog()));
    }

    @Test
    public void contactUsOpensFromTheMainScreenAndBackReturns() throws InterruptedException {
        MainActivity main = mainScreen();
        main.findViewById(R.id.btn_contact_us).performClick();
        ContactUsInMainActivity contact = next(main, ContactUsInMainActivity.class).get();
        contact.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        next(contact, MainActivity.class);
        assertTrue(contact.isFinishing());
    }
}
