/*
 * Lists the Wi-Fi networks a camera can see and pushes the chosen network and its key to the
 * camera. The camera comes from the launching intent. One shared camera connection, created on
 * first use, serves all background tasks. A scan task asks the camera to scan, then parses the
 * script-style result and sends each network to a handler that fills the list. A tap on a list row
 * starts a set task, after a key prompt if the network is encrypted. That task reboots the camera,
 * polls until it answers, then closes the screen. A 401 reply from the camera leads to a camera
 * password prompt and a check task, which starts a new scan on success.
 */
package com.talvanix.farhodomotica.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.NexhoApplication;
import com.talvanix.farhodomotica.R;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.dbentities.Camera;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

public class WifiSelectionList extends ListActivity {
	
	private static final String LOG_TAG="WifiSelectionList"; 
	private static final int DIALOG_NO_CONNECTION_WITH_CAMERA = 0;
	private static final int DIALOG_CAMERA_ERROR = 1;
	private static final int DIALOG_REQUEST_PWD = 2;
	
	/**
	 * Application object that supplies the network connection and the database helper used by the
	 * tasks.
	 */
	private NexhoApplication mApplication;
	private WifiAdapter mWifiAdapter;
	private Camera mCamera;
	/**
	 * Created lazily by whichever task first needs it and then reused by every task, so a password
	 * set on it carries over to later requests.
	 */
	private CameraConnection mCamConnection;
	/**
	 * Every list update and finish request from the background tasks reaches the activity through
	 * this handler on the main thread.
	 */
	private IncomingHandler mInHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires the custom title feature to be requested before setContentView; the
		// title layout is applied just after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		setContentView(R.layout.camera_selection_list);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_dialog_title);
		TextView title = (TextView) findViewById(R.id.dialog_title);
		title.setText(R.string.camera_wifis_available);
		
		// The activity ends as cancelled for its caller; no path in this class sets another
		// result.
		setResult(RESULT_CANCELED);
		mApplication = (NexhoApplication) getApplication();
		
		mInHandler = new IncomingHandler(this);
		
		// The camera to configure is read from the intent extra "Camera"; the tasks dereference it
		// without a null check.
		mCamera = (Camera) getIntent().getSerializableExtra("Camera");
		
		// The adapter is given its own empty list; the scan handler later adds networks to it one
		// at a time.
		mWifiAdapter = new WifiAdapter(this,R.layout.camera_list_item,R.id.tv_camera_list_name,new ArrayList<WifiItem>());
		setListAdapter(mWifiAdapter);
		
		Button b =(Button) findViewById(R.id.b_cancel);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		new DiscoverWiFisTask().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.new_cameras, menu);
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 boolean result = true;        
	        switch (item.getItemId()) {
	        // Refresh empties the list before scanning again, so repeated scans do not add
	        // duplicate rows.
	        case R.id.menu_refresh:
	        	mWifiAdapter.clear();
	        	new DiscoverWiFisTask().execute();
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
	        }
	        return result;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		int msgID;
		try {
			switch (id) {
			case DIALOG_NO_CONNECTION_WITH_CAMERA:
				msgID=R.string.impossible_conn_camera_msg;
				return new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(R.string.impossible_conn_camera_title)
				.setMessage(msgID)
				.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {			
					public void onClick(DialogInterface dialog, int whichButton) {}})
				.create();
			case DIALOG_CAMERA_ERROR:
				msgID=R.string.impossible_conn_camera_msg;
				return new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(R.string.impossible_conn_camera_title)
				.setMessage(msgID)
				.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {			
					public void onClick(DialogInterface dialog, int whichButton) {}})
				.create();
			default:
				return super.onCreateDialog(id);
			}
		}catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}

		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    WifiItem wifiChoice= (WifiItem) l.getItemAtPosition(position);
	    // An encrypt value of 0 is treated as an open network and is sent at once. Any other value
	    // asks for the key first.
	    if (wifiChoice.getEncrypt() == 0)
	    	new SetWifiTask().execute(wifiChoice);
	    else
	    	askForWifiPassword(wifiChoice);
	}

	/**
	 * nextAction is the handler message code to send once the password is accepted. Cancel closes
	 * the whole activity, since the camera cannot be used without its password. The dialog is
	 * skipped if the activity is already finishing, because showing it then could fail.
	 */
	private void askForCameraPassword(final int nextAction){
		AlertDialog.Builder passwordDialog = new AlertDialog.Builder(this);
		final EditText editText = new EditText(this);
		editText.setInputType(524464);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		passwordDialog.setView(editText);
		passwordDialog.setTitle(R.string.camera_pwd);
		passwordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		passwordDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String pwd=editText.getText().toString();
				CheckPassTask checkPassTask=new CheckPassTask();
				checkPassTask.setPwd(pwd);
				// The password is handed to the task before execute, because doInBackground reads
				// it on another thread.
				checkPassTask.execute(nextAction);			
			}});
		if (!isFinishing())
			passwordDialog.show();
		
	}
	
	private void askForWifiPassword(final WifiItem wifi){
		AlertDialog.Builder passwordDialog = new AlertDialog.Builder(this);
		final EditText editText = new EditText(this);
		editText.setInputType(524464);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		passwordDialog.setView(editText);
		passwordDialog.setTitle(R.string.camera_wifi_pwd);
		passwordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			// Cancelling only closes the prompt, so the user can pick another network.
			public void onClick(DialogInterface dialog, int which) {}
		});
		passwordDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The soft keyboard is hidden before the progress dialog appears over it.
				InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				String pwd=editText.getText().toString();
				// The key is stored on the item itself, so the set request carries it along with
				// the SSID.
				wifi.setWpa_psk(pwd);
				new SetWifiTask().execute(wifi);			
			}});
		if (!isFinishing())
			passwordDialog.show();
		
	}

	/**
	 * Runs on the main thread, so adapter changes are safe here. Code 20 is the nextAction that
	 * the scan task passes to the camera password prompt.
	 */
	private void handleMessage(Message msg) {
		switch(msg.what){
		case Constants.UPDATE_LIST: // a scanned wifi network
			mWifiAdapter.add((WifiItem) msg.obj);
			break;
		case 20: // camera password accepted, scan again
			new DiscoverWiFisTask().execute();
			break;
		case Constants.FINISH: // wifi set and camera back online
			if (!isFinishing()) finish();
			break;
		}
	}

	/**
	 * Holds the activity weakly, so queued messages do not keep a destroyed activity alive.
	 * Messages that arrive after it has been collected are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<WifiSelectionList> mActivity; 
	    IncomingHandler(WifiSelectionList activity) {
	        mActivity = new WeakReference<WifiSelectionList>(activity);
	    }
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	WifiSelectionList activity = mActivity.get();
	    	if (activity != null) {
	    		activity.handleMessage(msg);
	    	}
	    }
	}

	private class DiscoverWiFisTask extends AsyncTask<Void, Integer, List<WifiItem>>{
		
		ProgressDialog dialog;
		
		public DiscoverWiFisTask(){
			dialog=new ProgressDialog(WifiSelectionList.this);
		}
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_connecting_with_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected List<WifiItem> doInBackground(Void... params) {
			
			// The first task to run creates the shared connection. An unresolvable host ends the
			// scan with the error dialog.
			if (mCamConnection == null){
				try {
					mCamConnection= CameraConnection.createConnection(mCamera,mApplication.getConnection());
				} catch (UnknownHostException e) {
					publishProgress(DIALOG_CAMERA_ERROR);
					return null;
				}
			}
			
			// Scanning takes two requests. The first starts the scan and its body is read and
			// discarded. After a fixed 5-second wait, a second request fetches the results.
			HttpResponse rp = mCamConnection.wifiScanCGI();
			if (rp==null){
				publishProgress(DIALOG_CAMERA_ERROR);
			} else {
				int statusCode=rp.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					try { EntityUtils.toString(rp.getEntity()); } 
					catch (IOException e) { }
					
					try {Thread.sleep(5000); } 
					catch (InterruptedException e) {}
					
					rp = mCamConnection.getWifiScanResultCGI();
					if (rp==null || rp.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
						publishProgress(DIALOG_CAMERA_ERROR);
					else {						
						try {
							String stringResp;
							stringResp= EntityUtils.toString(rp.getEntity());
							
							processWifiScanner(stringResp);

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
					try { EntityUtils.toString(rp.getEntity()); } 
					catch (IOException e) { }
					publishProgress(DIALOG_REQUEST_PWD);
				}
				else
					publishProgress(DIALOG_CAMERA_ERROR);
			}
			// Networks are not returned here; processWifiScanner sends each one to the handler as
			// it is parsed.
			return null;
		}
		
		/**
		 * Walks the response one network at a time. Each pass cuts resp past the next "ap_ssid["
		 * marker, so the loop always advances and stops once no marker is left. For example,
		 * "ap_ssid[0]='Home';ap_mode[0]=0;ap_security[0]=3;" gives ssid "Home", mode "0" and
		 * encrypt "3", posting WifiItem("Home", 3, 0). If a later marker is missing, that entry is
		 * skipped and the search for the next ssid goes on.
		 */
		private void processWifiScanner(String resp){
			boolean flag=true;
			while (flag){
				String ap_ssid="ap_ssid[";
				int index=resp.indexOf(ap_ssid);
				if (index >= 0 ){
					resp=resp.substring(index+ap_ssid.length());
					index=resp.indexOf("]='");
					if (index >= 0 ){
						resp=resp.substring(index+3);
						index=resp.indexOf("';");
						if (index >= 0 ){
							String ssid=resp.substring(0,index);
							resp=resp.substring(index+2);
							String ap_mode="ap_mode[";
							index=resp.indexOf(ap_mode);
							if (index >= 0 ){
								resp=resp.substring(index+ap_mode.length());
								index=resp.indexOf("]=");
								if (index >= 0 ){
									resp=resp.substring(index+2);
									index=resp.indexOf(";");
									if (index >= 0 ){
										String mode=resp.substring(0,index);
										resp=resp.substring(index+1);
										
										String ap_sec="ap_security[";
										if (resp.indexOf(ap_sec) >= 0 ){
											index=resp.indexOf("]=");
											if (index >= 0 ){
												resp=resp.substring(index+2);
												index=resp.indexOf(";");
												if (index >= 0 ){
													String encrypt=resp.substring(0,index);
													
													// Entries whose security value is "1" are left out
													// of the list. Non-numeric mode or security values
													// are logged and skipped.
													if (!encrypt.equals("1")){
														try {
															int modeInt=Integer.parseInt(mode);
															int encryptInt=Integer.parseInt(encrypt);
															WifiItem wifiItem=new WifiItem(
																	ssid, 
																	encryptInt, 
																	modeInt);
															mInHandler.obtainMessage(Constants.UPDATE_LIST, wifiItem).sendToTarget();
														} catch (NumberFormatException e){
															e.printStackTrace();
														}
													}
												}
											}
										}
									}
								}
							}
						}
					} 
				} else
					flag=false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// A password request opens the camera password prompt with code 20, so a correct
			// password triggers a new scan. Other values are dialog ids.
			if (values[0] == DIALOG_REQUEST_PWD)
				askForCameraPassword(20);
			else
				showDialog(values[0]);
			
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(List<WifiItem> wifiList) {
			try{
				// Dismiss can throw IllegalArgumentException if the window has already gone, for
				// example after the activity was torn down; it is logged rather than allowed to
				// crash.
				if (dialog.isShowing()) dialog.dismiss();
			}
			catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "DiscoverWiFisTask",e);
			}
			if (wifiList != null && wifiList.size() >0){
				mWifiAdapter.setList(wifiList);
				mWifiAdapter.notifyDataSetChanged();
			}
			
			super.onPostExecute(wifiList);
		}

		
		
	}
	
	private class CheckPassTask extends AsyncTask<Integer, Integer, Integer> {
		
		ProgressDialog dialog;
		private String pwd;
		
		public CheckPassTask(){
			super();
			dialog=new ProgressDialog(WifiSelectionList.this);
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_connecting_with_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... msgID) {
			
			// Checks the typed password with a separate connection built for the default user, so
			// the shared connection is changed only after the camera accepts the password.
			DefaultCameraConnection dcc=new DefaultCameraConnection(Camera.DEFAULT_USER, pwd);
	
			String addr=DefaultCameraConnection.getConnectionAddress(mApplication.getConnection(),mCamera); 
			if (addr == null ){
				publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
			} else {
				HttpResponse rp = dcc.getParamsCGI(addr, mCamera.getPort());
				if (rp==null)
					publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
				else {
					int statusCode=rp.getStatusLine().getStatusCode();
					// On 200 the password is set on the camera object, the shared connection and
					// the database row. Then the pending action code is posted to the handler.
					if (statusCode ==HttpStatus.SC_OK){
			    		if (pwd != null){
			    			mCamera.setPwd(pwd);
			    			mCamConnection.setPwd(pwd);
				            ContentValues cv = new ContentValues();	            
				            cv.put("pwd",pwd);
				            mApplication.getDbHelper().update(mCamera, cv);
				            
			    			mInHandler.obtainMessage(msgID[0]).sendToTarget();
			    		}
			    	}
			    	else if (statusCode ==HttpStatus.SC_UNAUTHORIZED)
			    		publishProgress(DIALOG_REQUEST_PWD,msgID[0]);
			    	else
			    		publishProgress(DIALOG_CAMERA_ERROR);
			    }
			}		
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[1] exists only for password requests, because the other publishProgress calls
			// send just a dialog id.
			if (values[0] == DIALOG_REQUEST_PWD)
				askForCameraPassword(values[1]);
			else
				showDialog(values[0]);
			
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer what) {
			try{
				if (dialog.isShowing()) dialog.dismiss();
			}
			catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "CheckPassTask",e);
			}
			
			// A non-null result is forwarded to the handler as a message code.
			if (what != null)
				mInHandler.sendEmptyMessage(what);
			super.onPostExecute(what);
		}

		public void setPwd(String pwd) {
			this.pwd = pwd;
		}
	}
		
	private class SetWifiTask extends AsyncTask<WifiItem,Integer,Integer> {

		ProgressDialog dialog;
		
		public SetWifiTask(){
			dialog=new ProgressDialog(WifiSelectionList.this);
		}
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_setting_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(WifiItem... params) {
			// Only the first item passed to execute is used.
			WifiItem wifi=params[0];		

			if (mCamConnection == null ){
				try {
					mCamConnection=CameraConnection.createConnection(mCamera, mApplication.getConnection());
				} catch (UnknownHostException e) {
					publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
					return null;
				}
			}
			
			HttpResponse rp = mCamConnection.setWifiCGI(wifi);
			if (rp==null)
				publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
			else {
				if (rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					try { EntityUtils.toString(rp.getEntity()); } 
					catch (IOException e) { }

					// Once the camera accepts the settings, it is rebooted at its stored address
					// and port.
					rp=mCamConnection.reboot(mCamera.getIpAddress(),mCamera.getPort());
					if (rp==null || rp.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
						publishProgress(DIALOG_CAMERA_ERROR);
					else {
						try { EntityUtils.toString(rp.getEntity()); } 
						catch (IOException e) { }
						
						// wait for the camera to come back after the reboot
						final int reintentos=5;
						int i=0;
						for (;i<reintentos; i++){
							rp = mCamConnection.getStatusCGI();
							if (rp == null){
								try {Thread.sleep(5000); } 
								catch (InterruptedException e) {}
							} else {
								try { EntityUtils.toString(rp.getEntity()); } 
								catch (IOException e) { }
								break;
							}
						}
						
						if (i==reintentos)
							publishProgress(DIALOG_CAMERA_ERROR);
						else
							return Constants.FINISH;
					}
				}
				else
					publishProgress(DIALOG_CAMERA_ERROR);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Every progress value here is a dialog id for onCreateDialog.
			showDialog(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer whatID) {
			try{
				if (dialog.isShowing()) dialog.dismiss();
			}
			catch (IllegalArgumentException e) {}
			
			// Only a successful reboot returns a code, which is FINISH; error paths return null
			// and leave the activity open.
			if (whatID != null)
				mInHandler.sendEmptyMessage(whatID);
			super.onPostExecute(whatID);
		}
	}
	
	/**
	 * Stored as the row view's tag so a recycled row can be matched with the network it shows.
	 */
	private static class ViewHolder {
		WifiItem wifiNetwork;
	}
	
	/**
	 * ArrayAdapter's clear and add act on the list given to the constructor. getCount and getItem
	 * read wifiList, which is that same list until setList replaces it.
	 */
	private class WifiAdapter extends ArrayAdapter<WifiItem> {

		List<WifiItem> wifiList;
		private int resource;
		private int textViewResourceName;
		private LayoutInflater mInflater;
		
		public WifiAdapter(Context context, int resource,int textViewResourceId, List<WifiItem> objects) {
			super(context, resource, textViewResourceId, objects);
			wifiList=objects;
			this.resource=resource;
			this.textViewResourceName=textViewResourceId;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return wifiList.size();
		}

		@Override
		public WifiItem getItem(int position) {
			return wifiList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id, so ids are not stable across refreshes.
			return position;
		}
		
		public void setList(List<WifiItem> cameraList){
			this.wifiList=cameraList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=convertView;
			ViewHolder holder;

			// A row is inflated when there is no view to recycle, or when the recycled view
			// carries no holder tag.
			if (v==null || v.getTag()==null){
				v=mInflater.inflate(resource, null);
				holder=new ViewHolder();
				v.setTag(holder);
			}
			else {
				holder = (ViewHolder) v.getTag();
			}

			holder.wifiNetwork=getItem(position);

			TextView txt=(TextView)v.findViewById(textViewResourceName);		
			// Each row shows only the network's SSID in the configured text view.
			txt.setText(holder.wifiNetwork.getSsid());		

			v.setTag(holder);

			return v;
		}
	}
}
