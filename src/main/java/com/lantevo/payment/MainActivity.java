/*
 * Entry screen that checks the installed app version with the server before deciding what to show.
 * checkVersion posts the version fields through myPostHttp. On response code 200, runActivity
 * either forwards a saved login to LoginActivity, which then logs in automatically, or shows
 * buttons for login, registration and contact. Any other code shows a dialog that opens the store
 * listing and closes this screen. The back key must be pressed twice within 1500 ms to exit.
 */
package com.lantevo.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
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
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request fields for the version check; myPostHttp empties the list after the post.
     */
    private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    Button btnLogin, btnRegister, btnContact;
    private String appVersion;
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;
    /**
     * Down time of the back press that last showed the exit toast; it stays 0 until the first
     * press.
     */
    private long downtime;
    /**
     * Saved login flag, read once in onCreate. A value of 1 sends the user to LoginActivity once
     * the version check passes.
     */
    private int isLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = getSharedPreferences("scr888", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        isLogin = sharedPreferences.getInt("is_login", 0);

        // No layout is set here, so the screen stays blank under the progress dialog until the
        // version check answers.
        checkVersion();
    }

    /**
     * Reached only from a version response with code 200.
     */
    private void runActivity() {
        if (isLogin == 1) {
            changeActivity(LoginActivity.class);
        } else {
            setContentView(R.layout.activity_main);

            btnLogin = (Button) findViewById(R.id.btn_login);
            btnRegister = (Button) findViewById(R.id.btn_register);
            btnContact = (Button) findViewById(R.id.btn_contact_us);

            btnLogin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClickLogin();
                }
            });

            btnRegister.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClickRegister();
                }
            });

            btnContact.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    changeActivity(ContactUsInMainActivity.class);
                }
            });
        }
    }

    private String getVersionName() throws Exception {
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(
                this.getPackageName(), 0);
        return packInfo.versionName;
    }

    /**
     * If the version name cannot be read, the exception is only logged. No request is sent and no
     * layout is ever set.
     */
    private void checkVersion() {
        try {
            appVersion = getVersionName();
            String device = "2";

            nameValuePairs.add(new BasicNameValuePair("version", appVersion));
            nameValuePairs.add(new BasicNameValuePair("device", device));
            nameValuePairs.add(new BasicNameValuePair("website", "27"));

            httpPost("http://cp.example/handle/version_check.ashx");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void onClickLogin() {
        changeActivity(LoginActivity.class);
    }

    private void onClickRegister() {
        changeActivity(RegisterActivity.class);
    }

    private void changeActivity(Class<?> cls) {
        final Intent intent = new Intent(MainActivity.this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The dialog cannot be cancelled, so only OK closes it. OK opens the store listing through
     * ACTION_VIEW and then finishes this activity.
     */
    private void updateVersionDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String url = "https://play.google.com/store/apps/details?id=com.lantevo.payment";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                dialogInterface.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: a first press at 10000 ms is stored and shows the toast. A second press at
            // 11200 ms is 1200 ms later, within 1500, so the activity finishes. A second press at
            // 12000 ms is 2000 ms later, so it becomes the new first press and shows the toast
            // again.
            if (downtime == 0) {
                downtime = event.getDownTime();
                Toast.makeText(getApplicationContext(), getResources()
                        .getString(R.string.text_exit), Toast.LENGTH_SHORT).show();
            } else if (event.getDownTime() - downtime <= 1500) {
                finish();
            } else {
                downtime = event.getDownTime();
                Toast.makeText(getApplicationContext(), getResources()
                        .getString(R.string.text_exit), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Other keys return false so the system still handles them.
            handled = false;
        }
        return handled;
    }

    /**
     * Posts the version fields off the main thread, behind a progress dialog the user cannot
     * cancel. A non-200 status or an IO failure cancels the task, so onCancelled shows the server
     * error instead of onPostExecute running. The list is cleared and the client shut down after
     * every attempt.
     */
    private class myPostHttp extends AsyncTask<String, Void, Void> {
        private final HttpClient httpclient = new DefaultHttpClient();
        private JSONObject array;
        private String result, msg;
        private int code;
        private ProgressDialog pd = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute() {
            pd.setMessage("Check Version...");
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
                    Log.e("ServiceHandler",
                            "Couldn't get any data from the url" + status);
                    cancel(true);
                }

            } catch (ClientProtocolException e) {
                cancel(true);
            } catch (IOException e) {
                cancel(true);
            }
            nameValuePairs.clear();
            httpclient.getConnectionManager().shutdown();
            return null;
        }

        @Override
        protected void onCancelled() {
            pd.dismiss();
            Constant.createDialog(MainActivity.this, getResources().getString(R.string.dialog_server_error));
        }

        @Override
        protected void onPostExecute(Void v) {
            pd.dismiss();

            try {
                // Only response_code and response_msg are read. Code 200 continues into the app,
                // and any other code is treated as an update notice with msg as its text.
                if (result != null) {
                    JSONObject jsonObj = new JSONObject(result);
                    code = jsonObj.getInt("response_code");
                    msg = jsonObj.getString("response_msg");
                    if (code == 200) {
                        runActivity();
                    } else {
                        updateVersionDialog(msg);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Constant.createDialog(MainActivity.this, getResources().getString(R.string.dialog_server_error));
            }
        }

    }

    /**
     * Creates a new task for each call, because an AsyncTask instance can run only once.
     */
    private void httpPost(String url) {
        new myPostHttp().execute(url);
    }
}
