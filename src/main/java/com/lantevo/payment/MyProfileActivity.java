/*
 * Shows the signed-in member's phone, username and email, and offers a logout. Once the host
 * activity exists, onActivityCreated binds the views and calls loadData. loadData reads the stored
 * member id, fills the shared nameValuePairs list with the id, a timestamp and a hash, and starts
 * myPostHttp. That task posts the list off the UI thread, always clears it afterwards, and on a
 * 200 reply hands the first response_data record to setData. Logout is confirmed in a dialog, then
 * wipes the local databases and preferences and ends the process.
 */
package com.lantevo.payment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

public class MyProfileActivity  extends Fragment {
		
	EditText inputPhone;
	EditText input12WinUsername;
	EditText inputEmail;
	Button btnLogout;
	/**
	 * Static, so the value read by loadData is shared by every instance of this fragment; it is 0
	 * when no user_idn was stored.
	 */
	static int userIdn;
	
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	
	/**
	 * Request body for myPostHttp; filled by loadData and emptied in doInBackground after each
	 * request, so a later loadData starts from an empty list.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	
    private String appVersion;
   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.my_profile_layout, container, false);
        
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	
    	super.onActivityCreated(savedInstanceState);
    	
    	// Views are looked up through the host activity, which works because the fragment's layout
    	// is attached by the time onActivityCreated runs.
    	inputPhone = (EditText)getActivity().findViewById(R.id.input_phone_number);
    	
    	input12WinUsername = (EditText)getActivity().findViewById(R.id.input_12win_username);
    	
    	inputEmail = (EditText)getActivity().findViewById(R.id.input_email);
    	
    	btnLogout = (Button)getActivity().findViewById(R.id.btn_logout);
    	btnLogout.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v){
    			onClickLogout();
    		}
    	});
    	
    	// Runs after the fields are bound, since setData writes into them when the reply arrives.
    	loadData();
    	
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
    	super.onCreate(savedInstanceState);
    }
    
    private void onClickLogout(){
    	
    	String message = getResources().getString(R.string.dialog_logout);
    	createLogoutDialog(message);
    	    	 	
    }
    
	/**
	 * Deletes every file directly inside the databases and shared_prefs folders of the app's data
	 * directory; it is called only from the Yes button, just before the process exits.
	 */
	private void logoutUser(){
    	
    	// Wipe the app's local databases and preferences
    	File dbFolder = new File("/data/data/" + getActivity().getPackageName() + "/databases");
    	deleteFilesByDirectory(dbFolder);	
    	
    	File SPFolder = new File("/data/data/" + getActivity().getPackageName() + "/shared_prefs");
    	deleteFilesByDirectory(SPFolder);
    	
    }
    
    /**
     * Removes only the immediate children of the folder. Subfolders are not descended into, a
     * failed delete is ignored, and a missing or non-directory path does nothing.
     */
    private static void deleteFilesByDirectory(File directory) {
        if (directory != null && directory.exists() && directory.isDirectory()) {
           for (File item : directory.listFiles()) 
        	   item.delete();
        }
    }
    
    private void loadData(){
    	
    	sharedPreferences = getActivity().getSharedPreferences("scr888", Context.MODE_PRIVATE);
    	editor = sharedPreferences.edit();
    	
    	// A missing user_idn gives 0, which is still sent as member "0".
    	userIdn = sharedPreferences.getInt("user_idn", 0);
    	    	
    	if(Constant.connectionAvailable(getActivity())){
    		
	    	String member = String.valueOf(userIdn);
	    	// Timestamp in month/day/year 24-hour form; the same string goes into both the hash
	    	// and the connection_time field, so both must come from this one value.
	    	String connectionTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
	    	// The hash input is the member id followed directly by the timestamp and a fixed key
	    	// string, with no separators.
	    	String encryptMD5 = Constant.MD5(member + connectionTime + "YOUR_API_SECRET");
	    	
	    	nameValuePairs.add(new BasicNameValuePair("member", member));
	    	
	    	nameValuePairs.add(new BasicNameValuePair("connection_time", connectionTime));
	    	nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encryptMD5));
	    	httpPost("http://cp.paygate.example/handle_app/handle_member_detail.ashx");
	    	
    	}else{
    		// Without a connection no request is made and the fields stay empty.
    		Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_no_internet_access));
    	} 	
    	
    }
    
    private void setData(JSONObject data) throws JSONException{
    	
    	String uNames[];
    	String username;
    	
    	username = data.getString("username");
    	
    	// For a username holding commas only the part before the first comma is shown, so
    	// "abc,def" displays as "abc"; a name without a comma is shown whole.
    	if (username.contains(",")){
    		uNames = username.split("\\,");
    		input12WinUsername.setText(uNames[0]);
    	}else{
    		input12WinUsername.setText(data.getString("username"));
    	}
    		
    	inputEmail.setText(data.getString("user_email"));
    	inputPhone.setText(data.getString("phone_num"));
    }
    
    private void createLogoutDialog(String message){
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	
    	builder.setMessage(message);
    	
    	builder.setNegativeButton(getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int id){
    			dialog.dismiss();
    		}
    	})
    	.setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int id){ 
    			dialog.dismiss();
    			logoutUser();
    			// Ends the process right after the wipe, so the next launch starts without the
    			// deleted databases and preferences.
    			System.exit(0);
    		}
    	});
    	
    	builder.create().show();
    	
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
         * Built when httpPost creates the task object on the UI thread, using the current activity
         * as context.
         */
        private ProgressDialog pd = new ProgressDialog(getActivity());
        
        private JSONObject data;

        protected void onPreExecute() {
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();

        }

        /**
         * Only url[0] is used. A non-200 status or a network failure cancels the task, which makes
         * AsyncTask call onCancelled instead of onPostExecute, and result stays null.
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
            // Runs on every path, success or failure, so the list never carries pairs into the
            // next request and the client's connections are released.
            nameValuePairs.clear();
            httpclient.getConnectionManager().shutdown();
            return null;
        }

        protected void onCancelled() {
            // Close progress dialog when the request failed
            pd.dismiss();
            Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_server_error));
        }

        protected void onPostExecute(Void unused) {
            // NOTE: You can call UI Element here.

            // Close progress dialog
            pd.dismiss();

            if (result != null)
            {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    
                    // getInt and getString throw JSONException when a key is missing, which lands
                    // in the catch below and shows the server-error dialog.
                    code = jsonObj.getInt("response_code");
                    msg = jsonObj.getString("response_msg");
					
					if(code == 200) {
																
						// Only the first record of response_data is used.
						data = jsonObj.getJSONArray("response_data").getJSONObject(0);						
						setData(data);
						
					}else{						
						Constant.createDialog(getActivity(), msg);
					}
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                    Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_server_error));
                }
            }
        }
    }
    
}
