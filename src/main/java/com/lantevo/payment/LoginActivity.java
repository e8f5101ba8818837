/*
 * Logs a member in, either from the phone and password typed into the form or, when an earlier
 * login was saved, automatically from stored credentials. onCreate reads the saved login flag and
 * the cached push registration ID, then either starts autoLogin or wires the form to onClickLogin.
 * Both paths fill the shared nameValuePairs list and hand it to the myPostHttp task, which posts
 * it, clears it and reports back. A success response is saved to preferences before moving to
 * DrawerActivity. An error response goes to createIsLoginDialog, which after a failed automatic
 * login wipes stored data and restarts the screen in form mode.
 */
package com.lantevo.payment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * Form fields for the next login request. onClickLogin or autoLogin fills it and myPostHttp
     * empties it after each post, so pairs added while a post is still running would be sent with,
     * or cleared by, that post.
     */
    private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;
    private EditText inputPhonenumber, inputPassword;
    private Button btnLogin;
    private TextView textForgotPassword;
    /**
     * Set when a finger goes down on the forgot-password text and reset on release, so a release
     * only counts as a click when the press started on the text.
     */
    private Boolean clickForgotBtn;
    /**
     * Copy of the saved is_login flag taken in onCreate. A value of 1 means stored credentials are
     * used and the form views were never bound, which saveUserInfo and createIsLoginDialog rely
     * on.
     */
    private int isLogin;
    /**
     * Push registration ID sent as the token field; it is empty when registration has not produced
     * an ID.
     */
    private String GCMToken;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate behaves like the back key and returns to MainActivity.
        switch (item.getItemId()) {
            case android.R.id.home:
                changeActivity(MainActivity.class);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // MainActivity reads the same preferences file, so the login flag and user data written
        // here are visible there.
        sharedPreferences = getSharedPreferences("scr888", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        isLogin = sharedPreferences.getInt("is_login", 0);
        // Resolved before either login path runs, because both put this value into the request.
        GCMToken = registerGCM();

        if (isLogin == 1) {
            // Only the other branch binds the input views, so code reached from autoLogin must not
            // read inputPhonenumber or inputPassword.
            setContentView(R.layout.auto_login_layout);
            autoLogin();
        } else {
            setContentView(R.layout.login_layout);

            inputPhonenumber = (EditText) findViewById(R.id.input_phone_number);
            inputPassword = (EditText) findViewById(R.id.input_password);
            btnLogin = (Button) findViewById(R.id.btn_login);
            textForgotPassword = (TextView) findViewById(R.id.text_forgot_password);

            btnLogin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClickLogin();
                }
            });

            textForgotPassword.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return onTouchForgotPassword(v, event);
                }
            });
        }
    }

    private void onClickLogin() {
        if (Constant.connectionAvailable(LoginActivity.this)) {
            String phone = inputPhonenumber.getText().toString(), password = inputPassword.getText().toString();

            // When this returns false, isInputTrue has already shown the dialog explaining why,
            // and no request is sent.
            if (isInputTrue(phone, password)) {
                String ip_address = Constant.getLocalIpAddress(), device_type = "2";
                String connection_time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
                        .format(new Date(System.currentTimeMillis()));
                // The digest covers the same values that are sent below, joined in this order with
                // the salt at the end, so changing the order or any field's format changes the
                // digest.
                String encrypt_md5 = Constant.MD5(phone + password + ip_address
                        + device_type + connection_time + "YOUR_MD5_SALT");

                nameValuePairs.add(new BasicNameValuePair("token", GCMToken));
                nameValuePairs.add(new BasicNameValuePair("phone", phone));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                nameValuePairs.add(new BasicNameValuePair("ip_address", ip_address));
                nameValuePairs.add(new BasicNameValuePair("device_type", device_type));
                nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
                nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));

                // Returns at once; the result is handled later in myPostHttp.onPostExecute on the
                // main thread.
                httpPost("http://cp.example/handle/handle_member_login2.ashx");
            }
        } else {
            Constant.createDialog(this, getResources().getString(R.string.dialog_no_internet_access));
        }
    }

    private void autoLogin() {
        if (Constant.connectionAvailable(LoginActivity.this)) {
            // Missing entries default to a single space, so the request is still sent with
            // non-empty fields and no local validation.
            String phone = sharedPreferences.getString("phone_num", " "),
                    password = sharedPreferences.getString("password", " ");
            // Builds the same fields in the same way as onClickLogin, so both paths send requests
            // of identical shape.
            String ip_address = Constant.getLocalIpAddress(), device_type = "2";
            String connection_time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
                    .format(new Date(System.currentTimeMillis()));
            String encrypt_md5 = Constant.MD5(phone + password + ip_address
                    + device_type + connection_time + "YOUR_MD5_SALT");

            nameValuePairs.add(new BasicNameValuePair("token", GCMToken));
            nameValuePairs.add(new BasicNameValuePair("phone", phone));
            nameValuePairs.add(new BasicNameValuePair("password", password));
            nameValuePairs.add(new BasicNameValuePair("ip_address", ip_address));
            nameValuePairs.add(new BasicNameValuePair("device_type", device_type));
            nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
            nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));

            httpPost("http://cp.example/handle/handle_member_login2.ashx");
        } else {
            Constant.createDialog(this, getResources().getString(R.string.dialog_no_internet_access));
        }
    }

    /**
     * Returns true only for a non-blank password and a phone whose trimmed length is 10 to 13 and
     * which holds only digits. Otherwise it shows the matching dialog and returns false. A blank
     * phone is reported before a blank password. Example: "0123456789" passes, and "012345678"
     * fails on length. "01234 56789" has a trimmed length of 11 but fails, because isNumeric
     * checks the untrimmed text and rejects the space.
     */
    private boolean isInputTrue(String input_phone, String input_pass) {
        boolean valid = false;

        if (input_phone.trim().length() == 0) {
            Constant.createDialog(this, getResources().getString(R.string.dialog_enter_phone));
        } else if (input_pass.trim().length() == 0) {
            Constant.createDialog(this, getResources().getString(R.string.dialog_enter_password));
        } else if (input_phone.trim().length() > 9 && input_phone.trim().length() < 14 && isNumeric(input_phone)) {
            valid = true;
        } else {
            Constant.createDialog(this, getResources().getString(R.string.dialog_invalid_phone));
        }

        return valid;
    }

    private static boolean isNumeric(String str) {
        // Scans from the last character back to the first. Any character outside '0' to '9'
        // returns false, and an empty string returns true.
        for (int i = str.length(); --i >= 0; ) {
            int chr = str.charAt(i);
            if (chr < 48 || chr > 57)
                return false;
        }
        return true;
    }

    /**
     * Gives the text a pressed look: gray on down and move, transparent on release. Event
     * coordinates are relative to the view, so a release counts as a click only inside 0..width
     * and 0..height. Other actions return false, leaving them to the system.
     */
    private boolean onTouchForgotPassword(View v, MotionEvent event) {
        boolean handled = true;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            clickForgotBtn = true;
            textForgotPassword.setBackgroundColor(Color.GRAY);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (clickForgotBtn && x >= 0 && x <= textForgotPassword.getWidth() && y >= 0
                    && y <= textForgotPassword.getHeight()) {
                onClickForgotPassword();
            }
            // Reset on every release, whether or not the click fired.
            clickForgotBtn = false;
            textForgotPassword.setBackgroundColor(Color.TRANSPARENT);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            textForgotPassword.setBackgroundColor(Color.GRAY);
        } else {
            handled = false;
        }
        return handled;
    }

    private void onClickForgotPassword() {
        changeActivity(ForgotPasswordActivity.class);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back goes to MainActivity instead of simply closing this screen. Other keys return false
        // so the system still handles them.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            changeActivity(MainActivity.class);
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Stores the login flag and the user fields from the first response_data entry in one commit.
     * The password comes from the form only on a manual login, because on an automatic login the
     * stored value is already in the file and the form view is unbound. member_point is kept with
     * two decimals, so 12.5 becomes "12.50". A missing field throws before commit, and
     * onPostExecute turns that into the server error dialog.
     */
    private void saveUserInfo(JSONObject obj) throws JSONException {
        editor.putInt("is_login", 1);
        editor.putInt("user_idn", obj.getInt("idn"));
        editor.putString("username", obj.getString("username"));
        editor.putString("phone_num", obj.getString("phone_num"));
        if (isLogin == 0) {
            editor.putString("password", inputPassword.getText().toString());
        }
        editor.putString("user_email", obj.getString("user_email"));
        editor.putString("member_point", String.format("%.2f", obj.getDouble("member_point")));
        editor.commit();
    }

    /**
     * finish() runs after the start, so this screen is closed and back does not return to it.
     */
    private void changeActivity(Class<?> cls) {
        final Intent intent = new Intent(LoginActivity.this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the server message. Only after a failed automatic login does OK also delete the app's
     * database and preference files, reset the flag and recreate the activity. onCreate then sees
     * 0 and shows the form. After a failed manual login, OK only dismisses the dialog.
     */
    private void createIsLoginDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if (isLogin == 1) {
                    logoutUser();
                    // clear removes every key when committed, so the preferences end up holding
                    // only is_login set to 0.
                    editor.clear();
                    editor.putInt("is_login", 0);
                    editor.commit();
                    recreate();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Deletes only the files directly inside the databases and shared_prefs folders of the app's
     * data directory.
     */
    private void logoutUser() {
        deleteFilesByDirectory(new File("/data/data/" + getPackageName() + "/databases"));
        deleteFilesByDirectory(new File("/data/data/" + getPackageName() + "/shared_prefs"));
    }

    private static void deleteFilesByDirectory(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                file.delete();
            }
        }
    }

    /**
     * Returns the ID cached in preferences when there is one. Otherwise it registers with GCM and
     * reads the ID, tries once more if the ID is still empty, and caches the ID only when it is
     * non-empty. The result can be an empty string, which is then sent as the token.
     */
    private String registerGCM() {
        String regID = sharedPreferences.getString("regID", "");
        if (regID.isEmpty()) {
            GCMRegistrar.checkDevice(this);

            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");

            regID = GCMRegistrar.getRegistrationId(this);

            if (regID.isEmpty()) {
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
                regID = GCMRegistrar.getRegistrationId(this);
                if (!regID.isEmpty()) {
                    editor.putString("regID", regID);
                    editor.commit();
                }
            } else {
                editor.putString("regID", regID);
                editor.commit();
            }
        }
        return regID;
    }

    /**
     * Posts the current nameValuePairs to the given URL off the main thread, behind a progress
     * dialog the user cannot cancel. A non-200 status or an IO failure calls cancel(true), so
     * onCancelled shows the server error instead of onPostExecute running. Either way the list is
     * cleared and the client is shut down, so each task instance serves exactly one request.
     */
    private class myPostHttp extends AsyncTask<String, Void, Void> {
        private final HttpClient httpclient = new DefaultHttpClient();
        private String result, msg;
        private int code;
        private ProgressDialog pd = new ProgressDialog(LoginActivity.this);
        private JSONObject data;

        @Override
        protected void onPreExecute() {
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();
        }

        @SuppressWarnings("deprecation")
        @Override
        protected Void doInBackground(String... uri) {
            try {
                HttpPost httppost = new HttpPost(uri[0]);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                int status = response.getStatusLine().getStatusCode();
                if (status == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    result = EntityUtils.toString(entity);
                    Log.d("Response: ", "> " + result);
                } else {
                    Log.e("ServiceHandler", "Couldn't get any data from the url" + status);
                    // After doInBackground returns, cancel makes AsyncTask call onCancelled
                    // instead of onPostExecute.
                    cancel(true);
                }

            } catch (ClientProtocolException e) {
                cancel(true);
            } catch (IOException e) {
                cancel(true);
            }
            // Runs after both success and caught failures, leaving the shared list empty for the
            // next attempt.
            nameValuePairs.clear();
            httpclient.getConnectionManager().shutdown();
            return null;
        }

        @Override
        protected void onCancelled() {
            pd.dismiss();
            Constant.createDialog(LoginActivity.this, getResources().getString(R.string.dialog_server_error));
        }

        @Override
        protected void onPostExecute(Void v) {
            pd.dismiss();
            try {
                if (result != null) {
                    JSONObject jsonObj = new JSONObject(result);
                    code = jsonObj.getInt("response_code");
                    msg = jsonObj.getString("response_msg");
                    if (code == 200) {
                        JSONArray array = jsonObj.getJSONArray("response_data");
                        data = array.getJSONObject(0);
                        saveUserInfo(data);
                        changeActivity(DrawerActivity.class);
                    } else {
                        createIsLoginDialog(msg);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Constant.createDialog(LoginActivity.this, getResources().getString(R.string.dialog_server_error));
            }
        }
    }

    /**
     * Each call creates a new task, because an AsyncTask instance can be executed only once.
     */
    private void httpPost(String url) {
        new myPostHttp().execute(url);
    }
}
