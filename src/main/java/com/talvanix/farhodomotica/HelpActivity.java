/*
 * Shows help details: the app version, the connection's address and port, and firmware and
 * installation values queried from the device. onCreate builds the views and a reusable alert
 * builder. It then either shows an alert when the application reports a bad installation or
 * blocked communications, or fills in address and port and starts QueryAsyncTask. The task sends
 * one query over the shared connection on a background thread, stores the parsed fields in
 * activity fields, and returns a code. onPostExecute posts that code to IncomingHandler, whose
 * handleMessage runs on the UI thread and shows either an alert or the firmware data.
 */
package com.talvanix.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.DirectMessage;

import java.lang.ref.WeakReference;

public class HelpActivity extends Activity{
	
	
	private 	String 				LOG_TAG = "HelpActivity";
	private 	NexhoApplication 	mApplication = null;
	private 	AlertDialog.Builder mAlertBox; 
	/**
	 * Receives result codes from QueryAsyncTask and holds the activity only through a weak
	 * reference.
	 */
	private 	IncomingHandler 	mInHandler;
	
	private		TextView			mTVwebLink;
	private		TextView			mTVfirmware;
	private		TextView			mTVinstId;
	private		TextView			mTVip;
	private		TextView			mTVport;
	
	/**
	 * Written by QueryAsyncTask on the background thread and read by handleMessage only after
	 * FIRMW_INFO is posted, so the values are set before they are shown.
	 */
	private		String				mFirmware, mIdaIdb, mIdu;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView, because window features cannot be requested
        // once content has been added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.help_info);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        //Titulo
     	TextView tvtitle = (TextView)findViewById(R.id.textTitle);
     	tvtitle.setText(R.string.help_title);
        mApplication = (NexhoApplication)getApplication();
        mInHandler = new IncomingHandler(this);
        
        createAlertDialog();
        
        mTVwebLink = (TextView)findViewById(R.id.tv_web_link);
        mTVfirmware = (TextView)findViewById(R.id.tv_help_firmware);
        mTVinstId = (TextView)findViewById(R.id.tv_help_inst_id);
        mTVip = (TextView)findViewById(R.id.tv_help_ip);
        mTVport = (TextView)findViewById(R.id.tv_help_port);
        
        // If the package lookup throws, the version view keeps its layout text.
        try {
        	TextView tv = (TextView)findViewById(R.id.tv_vesrion_name);
        	tv.setText("v"+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        }catch (Exception e) {
        	e.printStackTrace();
        }
        
        setListeners();
        
        // Only the last branch touches the connection; in the two alert cases the address, port
        // and firmware views keep their layout text.
        if(mApplication.isWrongInstallation()){
        	mAlertBox.setTitle(R.string.resynchronization_title);
        	mAlertBox.setMessage(R.string.resynchronization_msg);
        	mAlertBox.show();
        }else if(mApplication.areCommunicationsBlocked()){
        	mAlertBox.setTitle(R.string.wrong_installation_title);
        	mAlertBox.setMessage(R.string.wrong_installation_msg);
        	mAlertBox.show();
        }else{
        	setURLInfo();
        	new QueryAsyncTask().execute();
        }
        
	}
	/**
	 * The builder is reused, so each show() creates a new dialog from the title and message set
	 * last, and the OK button only closes it.
	 */
	private void createAlertDialog(){
    	mAlertBox = new AlertDialog.Builder(this);
    	mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
    }
	private void setListeners(){
		mTVwebLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uriUrl = Uri.parse("http://www.domotics-vendor.example"); 
		        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl); 
		        startActivity(launchBrowser);
			}
		});
	}
	
	private void setURLInfo(){
		
		// Stays empty if reading the address throws, and an empty or null address leaves the view
		// unchanged; a port of 0 is likewise not shown.
		String  ip = "";
		try{
			ip = mApplication.getConnection().getAddressAsString();
		}catch(Exception e){
			e.printStackTrace();
		}
		int port = mApplication.getConnection().getPort();
		if(port != 0)mTVport.setText(String.valueOf(port));
		if(ip != null && !ip.equalsIgnoreCase(""))mTVip.setText(ip);
	}
	private class QueryAsyncTask extends AsyncTask<Void, Void, Integer>{
		
		private ProgressDialog dialog = new ProgressDialog(HelpActivity.this);
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.checking));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
    		// Query sent to the device; the reply is split on commas, and DirectMessage reads its
    		// response code.
    		String 	msg		 		= "OPF/";
    		String  resp			= mApplication.getConnection().sendDataAndRcvResp(msg, Constants.RETRIES, Constants.TIMEOUT_5);
    		String[] splittedResp;
    		Integer 	what			= null;
    		
    		if(resp == null){	
    			what = Constants.IMP_CONNECT;
    		}else{
    			splittedResp = resp.split(",");
    			switch(DirectMessage.getRespCode(resp)){
    			
    			case OK_PARAM:
    				// A reply split into 4 or more fields stores fields 1, 2 and 3 in mFirmware,
    				// mIdaIdb and mIdu; fewer fields, or any other response code, give code 1,
    				// which handleMessage shows as a command error.
    				if(splittedResp.length<4){
    					what = 1;
    				}else{
    					mFirmware = splittedResp[1];
    					mIdaIdb = splittedResp[2];
    					mIdu = splittedResp[3];
    					what = Constants.FIRMW_INFO;
    				}
    				break;
    				
    			default:
    				what = 1;
    				break;
    			}
    		}
    		return what;

		}
		@Override
    	protected void onPostExecute(Integer what) {
			try{
	    		// Dismissing can throw IllegalArgumentException once the window is detached; the
	    		// exception is logged, so the result code is still posted.
	    		if(dialog.isShowing()){dialog.dismiss();}
    		}catch(IllegalArgumentException e){
    			Log.e(LOG_TAG, "QueryAsyncTask.onPostExecute()", e);
    		}
			if(what != null)mInHandler.sendEmptyMessage(what);
			super.onPostExecute(what);
		}
		
	}
	
	/******** MANEJO DE LA COMUNICACION ASINCRONA ****************/
	private void handleMessage(Message msg){

		switch(msg.what){

		case Constants.SHOW_ALERTBOX:
			// isFinishing keeps a dialog from being shown on an activity that is closing.
			if(!isFinishing())mAlertBox.show();
			break;
		case 1:
			mAlertBox.setTitle(R.string.command_error_title);
			mAlertBox.setMessage(R.string.command_error_msg);
			if(!isFinishing())mAlertBox.show();
			break;
			
		case Constants.IMP_CONNECT:
			mAlertBox.setTitle(R.string.impossible_conn);
			mAlertBox.setMessage(R.string.check_conn);
			if(!isFinishing())mAlertBox.show();
			break;
			
		case Constants.FIRMW_INFO:
			mTVfirmware.setText(mFirmware);
			// The two stored values are joined with a slash, so A and B show as A/B.
			mTVinstId.setText(mIdaIdb+"/"+mIdu);
			break;
		}
	}
	static class IncomingHandler extends Handler {
		private final WeakReference<HelpActivity> mActivity; 
		IncomingHandler(HelpActivity activity) { mActivity = new WeakReference<HelpActivity>(activity); }
		@Override
		public void handleMessage(Message msg) {
			// If the activity has already been collected, the message is dropped.
			HelpActivity activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
}
