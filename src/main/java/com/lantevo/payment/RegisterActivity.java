/*
 * Registers a new member and signs them in. onCreate shows the up button, obtains a GCM
 * registration id from preferences or from GCM, and binds the form. onClickRegister checks
 * connectivity and the input rules in isInputTrue, then fills the shared nameValuePairs list with
 * the form values, device values, a timestamp and a hash over them, and starts myPostHttp. That
 * task posts the list in the background and clears it. On a 200 reply it stores the returned
 * member in preferences and switches to DrawerActivity. The back key and the up button both return
 * to MainActivity.
 */
package com.lantevo.payment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class RegisterActivity extends Activity {
	
	/**
	 * Captured once in onCreate. It may be an empty string when GCM gave no id, and is then sent
	 * as the token unchanged.
	 */
	private String GCMToken;
	
	EditText inputConfirmPassword;
	EditText inputPassword;
	EditText inputPhone;
	EditText inputEmail;
	Button btnRegister;
	
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	
	/**
	 * Request body shared between onClickRegister and myPostHttp; cleared after every request, so
	 * a second tap starts with an empty list.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){  
	    switch(item.getItemId()){
		    // Up button: leaves for MainActivity and finishes this screen, then falls through to
		    // the default handling.
		    case android.R.id.home:{
		    	changeActivity(MainActivity.class);
		        break;
		    }
	    }
	    return super.onOptionsItemSelected(item);  
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);
		
		/** Show the up button in the action bar **/
		ActionBar actionBarAuto = getActionBar();
		actionBarAuto.setDisplayHomeAsUpEnabled(true);
		
		sharedPreferences = getSharedPreferences("scr888", Context.MODE_PRIVATE);
    	editor = sharedPreferences.edit();
    	
    	// Must run after the preferences are opened, since registerGCM reads and writes them.
    	GCMToken = registerGCM();
    	
		inputPhone = (EditText)findViewById(R.id.input_phone_number);
		
		inputPassword = (EditText)findViewById(R.id.input_password);
		
		inputConfirmPassword = (EditText)findViewById(R.id.input_confirm_password);
		
		inputEmail = (EditText)findViewById(R.id.input_email);
		
		btnRegister = (Button)findViewById(R.id.btn_register);        
        btnRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				onClickRegister();
			}
        });      
		
	}
	
	private void onClickRegister(){
		
		if(Constant.connectionAvailable(this)){
			
			// Slots 0 to 4 come from the form; slots 5 to 8 are filled only after validation
			// passes.
			String data[] = new String[9];
			
			/** Retrieve data from edit text **/
			data[0] = GCMToken;
			data[1] = inputPhone.getText().toString();
			data[2] = inputPassword.getText().toString();
			data[3] = inputConfirmPassword.getText().toString();
			data[4] = getUserEmail();
			
			if (isInputTrue(data[1], data[2], data[3], data[4])){
								
				data[5] = Constant.getLocalIpAddress();
				data[6] = "2";		
				data[7] = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
				// The hash covers slots 1 through 7 joined without separators, plus a fixed key
				// string; the GCM token in slot 0 is not part of it.
				data[8] = Constant.MD5(data[1] + data[2] + data[3] + data[4] + data[5] + data[6] + data[7] + "YOUR_API_SECRET");
			
				nameValuePairs.add(new BasicNameValuePair("token", data[0]));		
				nameValuePairs.add(new BasicNameValuePair("phone_num", data[1]));
				nameValuePairs.add(new BasicNameValuePair("password", data[2]));
				nameValuePairs.add(new BasicNameValuePair("confirm_password", data[3]));
				nameValuePairs.add(new BasicNameValuePair("user_email", data[4]));
				
				nameValuePairs.add(new BasicNameValuePair("ip_address", data[5]));
				nameValuePairs.add(new BasicNameValuePair("device_type", data[6]));
				nameValuePairs.add(new BasicNameValuePair("connection_time", data[7]));
				nameValuePairs.add(new BasicNameValuePair("encrypt_md5", data[8]));
				// website is a fixed value and is not included in the hash.
				nameValuePairs.add(new BasicNameValuePair("website", "27"));
			
				httpPost("http://cp.paygate.example/handle_scr888/handle_member_register2.ashx");
			
			}
		
		}else{
			Constant.createDialog(this, getResources().getString(R.string.dialog_no_internet_access));
		}
		
	}
	
	/**
	 * Checks run in a fixed order, and a dialog appears only for the first rule that fails: phone
	 * present, password present, email well formed when given, phone 10 to 13 digits, password 6
	 * to 10 characters, confirmation equal. Returns true only when all of them pass.
	 */
	private boolean isInputTrue(String inputPhone, String inputPass, String inputConPass, String inputEmail){
		
		boolean check = false;
		
		if(inputPhone.trim().length() == 0){
			Constant.createDialog(this, getResources().getString(R.string.dialog_enter_phone));
		}
		else if(inputPass.trim().length() == 0){
			Constant.createDialog(this, getResources().getString(R.string.dialog_enter_password));
		}
		else if(inputEmail.trim().length() > 0){
			if (!isEmail(inputEmail)){
				Constant.createDialog(this, getResources().getString(R.string.dialog_invalid_email));
			}else{
				
				// Lengths are measured after trim, but isNumeric sees the raw text, so a phone
				// with surrounding spaces still fails. "0123456789" (10 digits) passes;
				// "012345678" (9 digits) does not.
				if (inputPhone.trim().length() > 9 && inputPhone.trim().length() < 14 && isNumeric(inputPhone)){
					if (inputPass.trim().length() > 5 && inputPass.trim().length() < 11){
						// Compared untrimmed, so a trailing space in only one of the two fields
						// counts as a mismatch.
						if(inputPass.equals(inputConPass)){
							check = true;
						}else{		
							Constant.createDialog(this, getResources().getString(R.string.dialog_password_no_match));
						}
					}else{
						Constant.createDialog(this, getResources().getString(R.string.dialog_password_format_wrong));
					}
				}else{
					Constant.createDialog(this, getResources().getString(R.string.dialog_invalid_phone));
				}
			}
		}else{
			
			// Applies the same phone, password and confirmation rules as the email branch when the
			// email field is blank.
			if (inputPhone.trim().length() > 9 && inputPhone.trim().length() < 14 && isNumeric(inputPhone)){
				if (inputPass.trim().length() > 5 && inputPass.trim().length() < 11){
					if(inputPass.equals(inputConPass)){
						check = true;
					}else{		
						Constant.createDialog(this, getResources().getString(R.string.dialog_password_no_match));
					}
				}else{
					Constant.createDialog(this, getResources().getString(R.string.dialog_password_format_wrong));
				}
			}else{
				Constant.createDialog(this, getResources().getString(R.string.dialog_invalid_phone));
			}
		}
		
		return check;
	}
	
	private static boolean isNumeric(String str){ 
		
		// Walks from the last character to the first; codes 48 to 57 are '0' to '9'. An empty
		// string returns true.
		for (int i = str.length();--i>=0;){
			
			int chr = str.charAt(i);
			if (chr<48 || chr>57)
				return false;
		}
		
		return true;
	}
	
	public boolean isEmail(String email) { 
		// Accepts a local part of letters, digits, underscore, hyphen or dot. The domain is either
		// a bracketed dotted-number prefix or one or more hyphenated labels, each ending in a dot.
		// It ends in 2 to 4 letters or 1 to 3 digits, with an optional closing bracket. The
		// pattern is compiled on every call.
		String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$"; 
		Pattern p = Pattern.compile(str); 
		Matcher m = p.matcher(email); 
		return m.matches(); 
	}  
	
	private boolean isNoExString(String regex){
		
		// A set of ASCII and full-width punctuation; the method returns true only when none of
		// these characters occurs anywhere in the input.
		String limitEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
	
		Pattern pattern = Pattern.compile(limitEx);
		Matcher m = pattern.matcher(regex);
		return !m.find(); 
	}
	
	private boolean isNoBlank(String s) 
	{ 
		boolean valid = true; 
		for (int i = 0; i < s.length(); i++) 
		{ 
			char c = s.charAt(i); 
			// Only space, tab, carriage return and newline count as blanks; other whitespace, such
			// as a non-breaking space, passes.
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n') 
			{ 
				valid = false; 
				break; 
			} 
		} 
		return valid; 
	}	
	
	private boolean isChinese(char c) { 
		if (c >= 0x4E00 && c <= 0x29FA5) 
			return true;	 // 根据字节码判断 
		return false; 
	} 
	
	private boolean containsChinese(String s) { 
		for (int i = 0; i < s.length(); i++) { 
			char a = s.charAt(i); 
			if (isChinese(a)) 
				return true;	 // 有一个中文字符就返回 
		} 
		return false; 
	} 

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean check = false;
		
		// Back leaves for MainActivity and consumes the event; every other key returns false
		// without calling the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			changeActivity(MainActivity.class);
			check = true;
		}
		return check;
	}
	
	/**
	 * Both branches return the field's text, so an empty field yields an empty string.
	 */
	private String getUserEmail(){
		
		//If user's email is empty
		if(inputEmail.getText().toString().equals("") && (inputEmail.getText() == null)){
			
			return "";
			
		}else{
			
			return inputEmail.getText().toString();
		}

	}
	
	private void saveUserInfo(JSONObject jObj) throws JSONException{
		
		// All values come from the server record except the password, which is taken from the
		// form. user_idn is the key MyProfileActivity later reads from the same preferences file.
		editor.putInt("is_login", 1);
		editor.putInt("user_idn", jObj.getInt("idn"));
		editor.putString("username", jObj.getString("username"));
		editor.putString("phone_num", jObj.getString("phone_num"));
		editor.putString("password", inputPassword.getText().toString());
		editor.putString("user_email", jObj.getString("user_email"));
		// Stored as text with two decimals, so 12.5 becomes "12.50".
		editor.putString("member_point", String.format("%.2f", jObj.getDouble("member_point")));		
		// commit writes synchronously, so the values are stored before changeActivity opens the
		// next screen.
		editor.commit();
		
	}
	
	private void changeActivity(Class<?> cls){
		
		Intent intent = new Intent(this, cls);
		// The new activity opens without a transition, and finish removes this one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
		
	}
	
	private String registerGCM(){
		
		// A stored id skips GCM entirely and is returned as is.
		String regID = sharedPreferences.getString("regID", "");
		
		if(regID.isEmpty()){
			
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(this);

			// Register with GCM
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			
			// Get GCM registration id
			regID = GCMRegistrar.getRegistrationId(this);
	
			// Retry once if no registration id was returned
			if (regID.isEmpty()){
				
				// A second attempt, made only when the first returned nothing. The id is saved
				// only when non-empty, so an empty result is returned but not cached, and the next
				// launch tries again.
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
				regID = GCMRegistrar.getRegistrationId(this);
				
				if(!regID.isEmpty()){
					editor.putString("regID", regID);
					editor.commit();
					
				}
			}else{
				editor.putString("regID", regID);
				editor.commit();
				
			}
			
		}
		
		return regID;
		
	}
	
	private void httpPost(String url) {
    	new myPostHttp().execute(url);
    }
    
    private class myPostHttp extends AsyncTask<String, Void, Void> {
    	
    	private int code;
    	private String msg;
    	
    	private String result;
    
        private final HttpClient httpclient = new DefaultHttpClient();
        /**
         * Created with this activity as context when httpPost builds the task.
         */
        private ProgressDialog pd = new ProgressDialog(RegisterActivity.this);
        
        private JSONObject data;

        protected void onPreExecute() {
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();
        }

        /**
         * A non-200 status or a network exception cancels the task, so onCancelled runs instead of
         * onPostExecute and result stays null.
         */
        protected Void doInBackground(String... url) {
            try {
            
                HttpPost httppost = new HttpPost(url[0]);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                int statusCode = response.getStatusLine().getStatusCode();
                
                if (statusCode == HttpStatus.SC_OK) {
                result = EntityUtils.toString(response.getEntity());
                Log.d("Response: ", "> " + result);
                } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url" + statusCode);
                cancel(true);
                }

            } catch (ClientProtocolException e) {
            	cancel(true);
            } catch (IOException e) {
            	cancel(true);
            }
            // Runs on every path, so failed requests also leave the list empty and the connection
            // manager is shut down.
            nameValuePairs.clear();
            httpclient.getConnectionManager().shutdown();
            return null;
        }

        protected void onCancelled() {
            // Close progress dialog when the request failed
            pd.dismiss();
            Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_server_error));
        }

        protected void onPostExecute(Void unused) {
            // NOTE: You can call UI Element here.

            // Close progress dialog
            pd.dismiss();

            if (result != null)
            {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    
                    code = jsonObj.getInt("response_code");
                    msg = jsonObj.getString("response_msg");
					
					// On 200 the first response_data record is saved before moving on, so the
					// preferences are written before DrawerActivity starts.
					if(code == 200) {
						
						data = jsonObj.getJSONArray("response_data").getJSONObject(0);
						
						saveUserInfo(data);
						changeActivity(DrawerActivity.class);
						
					}else{						
						// Any other code shows the server's response_msg text as given, and the
						// user stays on the form.
						Constant.createDialog(RegisterActivity.this, msg);
					}
                    
                } catch (JSONException e) {
                    // A malformed body or a missing key, including one read in saveUserInfo, shows
                    // the server-error dialog and stays on this screen.
                    e.printStackTrace();
                    Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_server_error));
                }
            }
        }
    }

}
