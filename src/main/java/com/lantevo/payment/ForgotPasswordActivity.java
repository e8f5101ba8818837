/*
 * Lets a member ask for a forgotten password by phone number. A tap on submit checks connectivity
 * first, then the number (10 to 13 digits). It then fills the shared nameValuePairs list with the
 * phone, a timestamp and an MD5 digest, and starts myPostHttp. The task shows a progress dialog,
 * posts the list as a form on a background thread and empties the list. Back on the main thread it
 * shows the server's response_msg or a server-error dialog. Up and back both return to a fresh
 * LoginActivity.
 */
package com.lantevo.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity {
    /**
     * Filled on the main thread by onClickSubmit, then read and emptied on the task's background
     * thread. It holds the three fields of one request at a time.
     */
    private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    private EditText inputPhonenumber;
    private Button btnSubmit;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backToLogin();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.forgot_password_layout);

        inputPhonenumber = (EditText) findViewById(R.id.input_phone_number);
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickSubmit();
            }
        });
    }

    /**
     * Connectivity is checked before the field. With no network, the no-internet dialog shows even
     * for an empty number, as InputChecksTest.everyFormNeedsAConnection expects.
     */
    private void onClickSubmit() {
        if (Constant.connectionAvailable(this)) {
            String phone = inputPhonenumber.getText().toString();
            if (isInputTrue(phone)) {
                // Device-local time, written as month/day/year with a 24-hour clock. It is sent as
                // connection_time and also hashed, so both uses must get this same string.
                String connection_time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
                        .format(new Date(System.currentTimeMillis()));
                // The digest covers the phone, then the time, then the appended key, joined with
                // no separators. A checker must rebuild the text in this same order to get the
                // same hex.
                String encrypt_md5 = Constant.MD5(phone + connection_time + "YOUR_API_SECRET");

                nameValuePairs.add(new BasicNameValuePair("phone", phone));
                nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
                nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));

                // The URL is the task's only parameter. An AsyncTask runs once, so each submit
                // builds a new one.
                new myPostHttp().execute("http://cp.example/handle/handle_member_forgot_password.ashx");
            }
        } else {
            Constant.createDialog(this, getResources().getString(R.string.dialog_no_internet_access));
        }
    }

    /**
     * Returns true only for a valid number and otherwise shows the matching dialog. "" or "   "
     * gives the enter-phone dialog. "0123456789" passes. "01234 56789" fails, because matches()
     * needs the whole string to be digits. A 14-digit number fails as too long.
     */
    private boolean isInputTrue(String input_phone) {
        if (input_phone.trim().length() == 0) {
            Constant.createDialog(this, getResources().getString(R.string.dialog_enter_phone));
        } else if (input_phone.matches("[0-9]{10,13}")) {
            return true;
        } else {
            Constant.createDialog(this, getResources().getString(R.string.dialog_invalid_phone));
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToLogin();
            return true;
        }
        return false;
    }

    private void backToLogin() {
        final Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * This is an inner class, so it reads the activity's nameValuePairs and resources directly.
     */
    private class myPostHttp extends AsyncTask<String, Void, Void> {
        /**
         * Each task uses one client, and its connection manager is shut down at the end of
         * doInBackground.
         */
        private final HttpClient httpclient = new DefaultHttpClient();
        private ProgressDialog pd = new ProgressDialog(ForgotPasswordActivity.this);
        private String result;

        @Override
        protected void onPreExecute() {
            pd.setMessage("Loading...");
            // The back key cannot dismiss this dialog. Only onCancelled or onPostExecute close it.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... url) {
            try {
                HttpPost httppost = new HttpPost(url[0]);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                int statusCode = response.getStatusLine().getStatusCode();
                // Any status other than 200 counts as a failure, whatever the body holds.
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute.
                if (statusCode == HttpStatus.SC_OK) {
                    result = EntityUtils.toString(response.getEntity());
                    Log.d("Response: ", "> " + result);
                } else {
                    Log.e("ServiceHandler", "Couldn't get any data from the url" + statusCode);
                    cancel(true);
                }
            } catch (IOException e) {
                // An IOException, such as a refused connection or a timeout, takes the same cancel
                // path.
                cancel(true);
            }
            // Runs after success and failure alike, so the next submit starts from an empty list
            // instead of resending old fields.
            nameValuePairs.clear();
            httpclient.getConnectionManager().shutdown();
            return null;
        }

        /**
         * AsyncTask's default onCancelled(Result) calls this no-argument form on the main thread,
         * after any cancel.
         */
        @Override
        protected void onCancelled() {
            pd.dismiss();
            Constant.createDialog(ForgotPasswordActivity.this, getResources().getString(R.string.dialog_server_error));
        }

        @Override
        protected void onPostExecute(Void unused) {
            pd.dismiss();
            // result stays null only when a 200 answer has no entity, because EntityUtils.toString
            // returns null for it. Then only the progress dialog closes.
            if (result != null) {
                try {
                    // response_msg is shown whatever response_code says, so success and refusal
                    // both reach the user this way. A body that is not JSON, or has no
                    // response_msg, lands in the catch below.
                    Constant.createDialog(ForgotPasswordActivity.this,
                            new JSONObject(result).getString("response_msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Constant.createDialog(ForgotPasswordActivity.this, getResources().getString(R.string.dialog_server_error));
                }
            }
        }
    }
}
