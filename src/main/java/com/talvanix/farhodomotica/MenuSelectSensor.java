/*
 * Shows the locally stored presence sensors and cameras in one list and lets the user arm or
 * disarm all of them from a single button. Background tasks talk to the home module with short
 * text commands and to each camera over HTTP. They write results to the database and to the shared
 * sensor objects, and they report back only by posting message codes to IncomingHandler, which
 * updates the views on the main thread. On creation a module sync runs first; when it finishes it
 * starts a camera sync. The camera sync can stop to ask for a camera password and is restarted
 * from the dialog.
 */
package com.talvanix.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.BadTokenException;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.camera.CameraConnection;
import com.talvanix.farhodomotica.camera.CameraProgram;
import com.talvanix.farhodomotica.camera.CameraProgramDay;
import com.talvanix.farhodomotica.camera.DefaultCameraConnection;
import com.talvanix.farhodomotica.camera.MjpegCameraViewer;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.DirectMessage;
import com.talvanix.farhodomotica.utils.Utils;
import com.talvanix.farhodomotica.utils.dbentities.Camera;
import com.talvanix.farhodomotica.utils.dbentities.Sensor;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * mTotalSensorList, the adapter's fullList and the lists the tasks walk are the same list object.
 * A state change made in a background task therefore shows in the list once the handler calls
 * notifyDataSetChanged.
 */
public class MenuSelectSensor extends ListActivity {

	/** Application singleton */
	private NexhoApplication mApplication = null;
	
	/** Using static Handler to avoid leak */
	private IncomingHandler mInHandler;
	
	/** Constant value for activating presence sensors */
	private static final int ACTIVATE=1;
	
	/** Constant value for deactivating presence sensors */
	private static final int DEACTIVATE=2;
	
	/** Flag to indicate if next order is activation or deactivation(true) */
	private boolean mDeactivateFlag=false;
	
	/** List with all sensors obtained from DB*/
	private List<Sensor> mTotalSensorList=null;
	
	/** List with all Cameras obtained from DB*/
	private List<Camera> mCameraList=null;
	
	/** Adapter for List View */
	private SensorAdapter mAdapter;
	
	private static final String LOG_TAG = "MenuSelectSensor";
	private static final int DIALOG_NO_CONNECTION_WITH_CAMERA=2;
	private static final int DIALOG_EMAIL_RECONFIGURATION_REQUIRED=5;
	private final int DIALOG_CAMERA_ERROR=1;
	/**
	 * Sent by SyncCameraStateTask as the first progress value. onProgressUpdate opens the camera
	 * password dialog for it and passes any other value to showDialog.
	 */
	private final int DIALOG_REQUEST_PWD=4;
	
	/** Flags to know what to do with the response in the Handler*/
	private static final Integer NOTHING_TO_DO=null;
	
	/** AlertBox to be showed in the handler */
	private AlertDialog.Builder mAlertBox;  
	
	/** Button to activate/deactivate security in all zones */
	private Button mBactivateSec;
	
	/**
	 * Together with mTopOffset this keeps the list's scroll place: onPause stores it and onResume
	 * restores it. A click on an item also overwrites it with the clicked row.
	 */
	private int mCurrentPosition=0;
	
	private int mTopOffset=0;
	
	/**
	 * Set from Utils.screenType and read by SensorAdapter.statusTextSize, so it must be set before
	 * showSensors builds the adapter.
	 */
	private int mScreenType=0;
	
	/**
	 *  Called when the activity is first created. 
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_select_sensor);
        
        // The application object supplies the database helper, the raw database, the module
        // connection and the per-camera sensitivity store used throughout this class.
        mApplication=(NexhoApplication)getApplication();
        
        mInHandler = new IncomingHandler(this);
        
        createAlertBox();
        
        // Listener for Activate/Deactivate button
        mBactivateSec=(Button)findViewById(R.id.b_activate_presence_sensor);
        // The button's meaning depends on mDeactivateFlag: true sends a DEACTIVATE order and false
        // sends ACTIVATE. When a password is required, nothing is sent until CheckSecurityPassTask
        // accepts it and the handler resends the order.
        mBactivateSec.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!requestPassword()){	// No es necesario pedir contraseña. Enviar orden directamente.
		            if(mDeactivateFlag){	// Das orden de desactivar
		            	new OrderAsyncTask().execute(DEACTIVATE);
		            }
		            else{					// Das orden de activar
		            	new OrderAsyncTask().execute(ACTIVATE);
		            }
	            }
	        	else{	// Sí es necesario pedir contraseña.
	        		askForSecurityPassword(true);
	        	}
	        }
        });
        
        
        // The list must be loaded before showSensors, which loops over it to decide whether the
        // arm/disarm button is shown.
        mTotalSensorList=getSensors();
        mScreenType=Utils.screenType(this);
        showSensors();
               
        // Queries the module for every presence sensor's live state. Its onPostExecute then chains
        // into the camera sync, so both syncs run once per creation.
        new SyncSensorsStateAsyncTask().execute();
    }

    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// Reloads from the database because a child activity may have changed sensors. The button
    	// label is then rebuilt from scratch rather than taken from the previous flag.
    	mTotalSensorList=getSensors();
        showSensors();
        // Counts as armed a presence sensor in state 2 or 3, or a camera in state 1. The first
        // match is enough to switch the button to its deactivate label.
        boolean someActive=false;
        for(Sensor currentSensor:mTotalSensorList){
        	if(currentSensor.getType()==Constants.PRESENCIA_CODE){	// Presence
        		if(currentSensor.getState()==2 || currentSensor.getState()==3){
        			someActive=true;
        			break;
        		}
         	}
        	else if(currentSensor.getType()==Constants.CAMERA_CODE){	// Camera
        		if(currentSensor.getState()==1){
        			someActive=true;
        			break;
        		}
         	}
        }
    	if(someActive)
        	mInHandler.obtainMessage(IncomingHandler.CHANGE_ACT_DEACT_BUTTON, true).sendToTarget();
      	else 
      		mInHandler.obtainMessage(IncomingHandler.CHANGE_ACT_DEACT_BUTTON, false).sendToTarget();
    }
    
    @Override
    protected void onResume() {
    	// Restores the position captured in onPause, or the row last clicked.
    	getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    // When the list has no visible child the offset falls back to 0, so the restore scrolls the
    // first visible row to the top.
    mCurrentPosition=getListView().getFirstVisiblePosition();
    View child=getListView().getChildAt(0);
    mTopOffset=child!=null?child.getTop():0;
    super.onPause();
    }
    
    /**
     * Called when an item is clicked
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id){
    	// Cameras open the MJPEG viewer with the object under "Camera". Every other type opens
    	// SensorActivation with "Sensor" and EditionFlag false. Both use request code 1.
    	mCurrentPosition=position;
    	Sensor sensorChoice=(Sensor)l.getItemAtPosition(position);
    	switch(sensorChoice.getType()){
    	case Constants.CAMERA_CODE:	// Camera
    		Intent i=new Intent(MenuSelectSensor.this, MjpegCameraViewer.class);
    		i.putExtra("Camera",sensorChoice);
    		startActivityForResult(i, 1);
    		break;
    	default:
    		Intent intent = new Intent(MenuSelectSensor.this, SensorActivation.class);
    		intent.putExtra("Sensor", sensorChoice);
    		intent.putExtra("EditionFlag", false);
    		startActivityForResult(intent, 1);
    	}
    }
    
    /**
     * Construct and show the AlertDialog that requests camera password in case isn't the default password
     * @param cameraPos position of the camera in the sensor list
     */
    private void askForCameraPassword(final int cameraPos){
    	AlertDialog.Builder mPasswordDialog=new AlertDialog.Builder(this);
		
		// Create Edit Text to enter password value
		final EditText editText=new EditText(this);
		// A copy of the position is read by both button listeners. Cancel resumes the camera sync
		// at the next list index, while OK retries the same index with the typed password.
		int tempCameraPos=cameraPos;
		editText.setInputType(524464);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mPasswordDialog.setView(editText);							// Show the EditText in the Dialog
		// cameraPos is an index into mTotalSensorList, the same list SyncCameraStateTask walks, so
		// the title is the name of the camera that answered 401.
		mPasswordDialog.setTitle(mTotalSensorList.get(cameraPos).getName());
		mPasswordDialog.setMessage(R.string.camera_pwd);				// Message shown in Dialog
		
		// Cancel button: skip this camera and continue with the next one
		mPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
	        	// Canceled.        	
	        	// Start new AsyncTask with next position of current Camera
	        	try{
	        		// Restarting one position further skips this camera without saving a password,
	        		// and the sync carries on with the rest of the list.
	        		new SyncCameraStateTask().execute(tempCameraPos+1);
	        	}
	        	catch(Exception e){
	        		e.printStackTrace();
	        	}
			  }
			});


		// Create OK button
		mPasswordDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
	        try{
	        	String pwd=editText.getText().toString();
	        	//start new AsyncTask with same camera position of current Camera
	        	SyncCameraStateTask syncCamerasthread=new SyncCameraStateTask();
	        	syncCamerasthread.setPwd(pwd);
	        	syncCamerasthread.execute(tempCameraPos);
	        }
	        catch(Exception e){
	        	e.printStackTrace();
	        }
	      }
	    });
	
		if(!isFinishing())
			mPasswordDialog.show();
    }
    
    /**
     * firstTime picks the title. The first call shows the normal prompt, and later calls coming
     * from CHECK_SECURITY_PASS show the wrong-password title.
     */
    private void askForSecurityPassword(boolean firstTime){
		// Construct and show the AlertDialog that requests the security password
		EditText editText=new EditText(this);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		editText.setKeyListener(new DigitsKeyListener());
		
		AlertDialog.Builder numericPasswordDialog=new AlertDialog.Builder(this);
		// Not cancelable, so only the two buttons close it. Cancel sends nothing and leaves the
		// button state unchanged.
		numericPasswordDialog.setCancelable(false);														//Do not allow cancel dialog
		if(firstTime)
			numericPasswordDialog.setTitle(R.string.security_pwd);
		else
			numericPasswordDialog.setTitle(R.string.wrong_pwd);
		numericPasswordDialog.setView(editText);
		
		numericPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//No haces nada
				}
			});
		numericPasswordDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The typed digits are joined with commas after the OPKT prefix and closed with a
				// slash. For example 1234 becomes OPKT1,2,3,4/, which is 12 characters, and an
				// empty entry becomes OPKT/.
				String userPass=editText.getText().toString();
				char[] pass=userPass.toCharArray();
				int length=pass.length;
				String msg="OPKT";
				for(int i=0;i<length;i++){
					if(i!=0)
						msg+=","+pass[i];
					else
						msg+=pass[0];
				}
				msg+="/";
				Message message=new Message();
				message.obj=msg;
				// The command travels inside a Message's obj only as a carrier for the task
				// parameter. The Message is never sent to a handler.
				new CheckSecurityPassTask().execute(message);
			}
		});
		// Show dialog
		numericPasswordDialog.show();
    }
    
    /**
     * Initialize AlertDialog.
     */
	private void createAlertBox() {
        // One shared builder serves every alert. Background tasks set its title and message and
        // then post SHOW_CAMERA_ERROR with no camera name, so the handler shows whatever text was
        // set last.
        mAlertBox=new AlertDialog.Builder(this);
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
  	  		public void onClick(DialogInterface dialog, int whichButton) {
  	  			// Nothing to do
  	  		}
          });
        mAlertBox.setCancelable(true);
	}
	
	private List<Sensor> getSensors(){
    	// Security modules come first and cameras are appended after them. Later code relies on
    	// this order only through list indices, which the camera sync and password dialog share.
    	List<Sensor> listSensor=mApplication.getDbHelper().getSensors();	// Get presence sensor from DB
    	List<Camera> listCamera=mApplication.getDbHelper().getAllCameras();	// Get all cameras from DB
		// Cached separately so SyncSensorsStateAsyncTask can tell whether a camera sync is worth
		// starting.
		mCameraList=listCamera;
    	// If no Sensors cause NullPointer, so correct with null list and add cameras to sensors
    	if(listSensor==null){
    		listSensor=new ArrayList<Sensor>();
    	}
    	// If Cameras !=null; then add cameras to sensors
    	if(listCamera!=null)
    		listSensor.addAll(listCamera);
    	
    	return listSensor;
	}

    /**
     * Check if it is necessary to request password.
     * @return True: request is needed; false: no request is needed
     */
	private boolean requestPassword(){
		String table = "General";
		String[] column = {"requestPasswdInSecurityActivation"};
		Cursor cursor=null;
		try{
			// Reads only the first row of the General table. A value of 0 there is the only case
			// that skips the password prompt.
			cursor=mApplication.getDb().query(table, column, null, null, null, null, null);	
			
			if(cursor!=null && cursor.moveToFirst()){
				int requestNeed=cursor.getInt(0);
				
				// Any nonzero value, a missing row or an exception all count as password required.
				if(requestNeed==0){
					return false;	// No password request needed
				}
				else{
					return true;	// Password request needed
				}
			}
			else{
				return true;	// Default case. Password request needed
			}
		}
		catch(Exception e){
			e.printStackTrace();
			// A database error closes the activity as well as returning true; the cursor is still
			// closed by the finally block.
			finish();
			return true;	// Error case. Password request needed
		}
		finally{
			if(cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
		}
	}
	
	private void showSensors(){
    	// Test if presence sensors or cameras are in use
    	// to enable the activate/deactivate button
		boolean presenceFlag=false;
		for(Sensor s:mTotalSensorList){
			// The button is shown when a presence sensor has a state other than 0 or a camera has
			// a state other than 2. With only state-0 presence sensors and state-2 cameras, or an
			// empty list, it is hidden.
			if(s.getType()==Constants.PRESENCIA_CODE && s.getState()!=0 || s.getType()==Constants.CAMERA_CODE && s.getState()!=2 ){
					presenceFlag=true;
					break;
			}
		}
		if(!presenceFlag){
			mBactivateSec.setVisibility(View.GONE);
		}
		else{
			mBactivateSec.setVisibility(View.VISIBLE);
		}
		
		// Si en algún caso no hay parámetros pedir los vuelve a pedir, sino los carga desde la lista que se le pasa
		if(mTotalSensorList==null){
			mTotalSensorList=getSensors();
		}
		if(mTotalSensorList!=null){
			mAdapter=new SensorAdapter(this,mTotalSensorList);
			setListAdapter(mAdapter);
		}
		else mTotalSensorList=new ArrayList<Sensor>();
	}
       
	private void handleMessage(Message msg){
		switch(msg.what){
		case IncomingHandler.SHOW_CAMERA_ERROR:
			// The if guards only the inner switch. With a null name the title and message preset
			// by the sender stay as they are, but the alert is still shown.
			String cameraName=(String)msg.obj;
			// Without camera name the AlertBox was already prepared by the sender
			if(cameraName!=null)
			switch (msg.arg1) {
			case IncomingHandler.CAMERA_CONN_ERROR:
				mAlertBox.setTitle(cameraName);
				mAlertBox.setMessage(R.string.camera_conn_error_msg);
				break;
			case IncomingHandler.CAMERA_IP_CONN_ERROR:
				mAlertBox.setTitle(cameraName);
				mAlertBox.setMessage(R.string.impossible_conn_camera_msg);
				break;
			case IncomingHandler.CAMERA_NEXHO_EMAIL_ALERT:	// Camera e-mail settings must be reconfigured
				mAlertBox.setTitle(getString(R.string.attention)+" - "+cameraName);
				mAlertBox.setMessage(R.string.camera_emails_reconfiguration_required);
				break;
			default:
				break;
			}
			// Showing is skipped while finishing. BadTokenException, which can occur when the
			// window is gone, is logged instead of thrown.
			if(!isFinishing()){
				try{
					mAlertBox.show();
				}
				catch (BadTokenException bte){				
					Log.e(LOG_TAG, "BadTokenException: "+bte.getMessage());
				}
			}
			break;
		// Sets its own title and message, so it can be posted with sendEmptyMessage from any task.
		case IncomingHandler.SHOW_COMMUXN_ERROR:
			mAlertBox.setTitle(R.string.impossible_conn);
			mAlertBox.setMessage(R.string.check_conn);
			try{
				mAlertBox.show();
			}
			catch (BadTokenException bte){				
				Log.e(LOG_TAG, "BadTokenException: "+bte.getMessage());
			}
			break;
		// Only the message is replaced, so the title left from the previous alert is kept.
		case IncomingHandler.SHOW_CAMERAS_ERROR:
			mAdapter.notifyDataSetChanged();
			mAlertBox.setMessage(R.string.camera_not_valid);
			try{
				mAlertBox.show();
			}
			catch (BadTokenException bte){				
				Log.e(LOG_TAG, "BadTokenException: "+bte.getMessage());
			}
			break;
		// The label is chosen from mDeactivateFlag as set by the CHANGE_ACT_DEACT_BUTTON messages
		// the order posted, not from which order was sent.
		case IncomingHandler.ACTIVATE_SEC_IN_ALL_ZONES: // the label follows what the orders achieved (CHANGE_ACT_DEACT_BUTTON)
			mBactivateSec.setText(mDeactivateFlag ? R.string.deactivate_sec_in_all_zones : R.string.activate_sec_in_all_zones);
			mAdapter.notifyDataSetChanged();
			break;
		case IncomingHandler.DEACTIVATE_SEC_IN_ALL_ZONES:
			mBactivateSec.setText(mDeactivateFlag ? R.string.deactivate_sec_in_all_zones : R.string.activate_sec_in_all_zones);
			mAdapter.notifyDataSetChanged();
			break;
		// Rebuilds the adapter and re-evaluates button visibility from the shared list after a
		// sync.
		case IncomingHandler.UPDATE_SENSOR_LIST:
			showSensors();
			break;
		case IncomingHandler.ONE_SENSOR_UPDATED:
			mAdapter.notifyDataSetChanged();
			break;
		// obj carries a Boolean. true means something is armed, so the next press deactivates.
		case IncomingHandler.CHANGE_ACT_DEACT_BUTTON:
 			mDeactivateFlag=(Boolean) msg.obj;
	        if(mDeactivateFlag){
	    		mBactivateSec.setText(R.string.deactivate_sec_in_all_zones);
			}
			else{
				mBactivateSec.setText(R.string.activate_sec_in_all_zones);
			}
			break;
		// Reached when CheckSecurityPassTask returns WRONG_PWD, which has the same value as this
		// code.
		case IncomingHandler.CHECK_SECURITY_PASS:
			// ASK FOR PASSWORD.
			askForSecurityPassword(false);
			break;
		// Reached when CheckSecurityPassTask returns PWD_OK, which has the same value as this
		// code, so an accepted password replays the order chosen by the current flag.
		case IncomingHandler.RESEND_ORDER_TO_ACTIVATE:
	        if(mDeactivateFlag) new OrderAsyncTask().execute(DEACTIVATE);
            else new OrderAsyncTask().execute(ACTIVATE);
	        break;
		}
	}
	
	/**
	 * Static Handler to avoid leak
	 *
	 */
	static class IncomingHandler extends Handler {
		/**
		 * Values for Message.what. Several tasks return these from doInBackground, and their
		 * onPostExecute forwards the value unchanged as an empty message.
		 */
		private final static int UPDATE_SENSOR_LIST=31; 
		private final static int ONE_SENSOR_UPDATED=16;
		private final static int SHOW_CAMERA_ERROR=0;
		private final static int SHOW_COMMUXN_ERROR=2;
		private final static int SHOW_CAMERAS_ERROR=36;
		private final static int ACTIVATE_SEC_IN_ALL_ZONES=7;
		private final static int DEACTIVATE_SEC_IN_ALL_ZONES=8;
		
		// Camera error kinds (arg1 of SHOW_CAMERA_ERROR)
		private final static int CAMERA_IP_CONN_ERROR=2;
		/**
		 * These three are arg1 values for SHOW_CAMERA_ERROR, not what codes, so their overlap with
		 * the what values has no effect.
		 */
		private final static int CAMERA_CONN_ERROR=1;
		private final static int CAMERA_NEXHO_EMAIL_ALERT=5;
		
		private final static int CHANGE_ACT_DEACT_BUTTON=13;
		/**
		 * CHECK_SECURITY_PASS and RESEND_ORDER_TO_ACTIVATE must keep the values of
		 * CheckSecurityPassTask.WRONG_PWD and PWD_OK, because that task's result is posted as a
		 * what code.
		 */
		private final static int CHECK_SECURITY_PASS=19;
		private final static int RESEND_ORDER_TO_ACTIVATE=20;
		
	    /**
	     * A weak reference lets the activity be collected while messages are still queued. Such
	     * messages are then dropped in handleMessage.
	     */
	    private final WeakReference<MenuSelectSensor> mActivity; 

	    IncomingHandler(MenuSelectSensor activity) { 
	        mActivity = new WeakReference<MenuSelectSensor>(activity); 
	    } 
	    @Override 
	    public void handleMessage(Message msg){
	    	// Delegates to the activity's own handleMessage so all view updates run on the main
	    	// thread in one place.
	    	MenuSelectSensor activity = mActivity.get(); 
	        if (activity != null) { 
	        	activity.handleMessage(msg); 
	        } 
	    } 
	};
	
	/**
	 * Checks the security password with the module. The dialog is shown in onPreExecute and
	 * dismissed in onPostExecute.
	 */
	private class CheckSecurityPassTask extends AsyncTask<Message, Void, Integer>{

		private ProgressDialog dialog=new ProgressDialog(MenuSelectSensor.this);
		/**
		 * Chosen to equal IncomingHandler codes, so onPostExecute can post the result directly: 19
		 * reopens the password prompt and 20 resends the order.
		 */
		private static final int WRONG_PWD=19;			// Incorrect password introduced
		private static final int PWD_OK=20;	
		
		@Override
		protected void onPreExecute() {	
			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			
			super.onPreExecute();
		}
		
		
		@Override
		protected Integer doInBackground(Message... params) {
			Message msg=params[0];
			String msgString=(String)msg.obj;

			String resp;
			
			Integer response;
			
			// A command built from n digits has 2n+4 characters, so the length check rejects
			// anything under four digits without contacting the module. For example, three digits
			// give OPKT1,2,3/, which is 10 characters.
			if(msgString.length()<11){
				
				response=WRONG_PWD;
			}else{
				// A null reply is treated as no connection with the module.
				resp = mApplication.getConnection().sendDataAndRcvResp(msgString, Constants.RETRIES, Constants.TIMEOUT_5);
				if(resp==null){
					//Check server connection
					response=IncomingHandler.SHOW_COMMUXN_ERROR;
				}else{
					// OPER means the module refused the password and OPOK means it accepted it.
					// Any other code gets the generic command error text and a SHOW_CAMERA_ERROR,
					// which shows the preset alert.
					switch (DirectMessage.getRespCode(resp)) {
					case OPER:
						response=WRONG_PWD;
						break;
					case OPOK:
						response=PWD_OK;
						break;
					default:
						// Sets the shared alert from the worker thread; the handler shows it once
						// the result is posted.
						mAlertBox.setTitle(R.string.command_error_title);
						mAlertBox.setMessage(R.string.command_error_msg);
						response=IncomingHandler.SHOW_CAMERA_ERROR;
						break;
					}
				}
			}
			
			
			
			return response;
		}
		
		@Override
		protected void onPostExecute(Integer what) {
			try{
				if(dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException iae){
				Log.e(LOG_TAG, "CheckSecurityPass", iae);
			}
			
			// NOTHING_TO_DO is null, so both tests reject a null result and only real codes are
			// posted.
			if(what!=null && what!=NOTHING_TO_DO){
				mInHandler.sendEmptyMessage(what);
			}
			
			super.onPostExecute(what);
		}

	}

	/**
	 * Arms or disarms every presence sensor through the module and then every camera over HTTP.
	 * The parameter is ACTIVATE or DEACTIVATE.
	 */
	private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer>{
		private ProgressDialog dialog = new ProgressDialog(MenuSelectSensor.this);
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			
			Integer button=params[0];
			
            // Fixed retry count and timeout for every module command in this task, independent of
            // the values in Constants.
            int connRetries = 5;
            int timeout = 5000;
            int lengthSplittedResp;
            String msg = "";
            Integer response;
            // The adapter's list is the same object as mTotalSensorList, so the setState calls
            // below update the rows shown.
            List<Sensor> listSensor=mAdapter.fullList;
            Iterator<Sensor> iterator;
            Sensor s;
            boolean breakFlag=false;
            String[] splittedResp=null;
            
            // OPS2 asks the module for its module table. The split reply is passed to each sensor
            // so it can find its own memory position.
            String resp = mApplication.getConnection().sendDataAndRcvResp("OPS2/", connRetries, timeout);
            int pos;
            
			if(resp==null){ //No conexión
				mAlertBox.setTitle(R.string.impossible_conn);
				mAlertBox.setMessage(R.string.check_conn);
				mInHandler.sendEmptyMessage(IncomingHandler.SHOW_CAMERA_ERROR);
				breakFlag=true;
			}
			else{
				// Any reply not starting with OPOK,OPS2 shows the command error and skips the
				// presence loop. A null reply shows the no-connection text through the same shared
				// alert.
				if(!resp.startsWith("OPOK,OPS2")){	//Error
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					mInHandler.sendEmptyMessage(IncomingHandler.SHOW_CAMERA_ERROR);
					breakFlag=true;
				}
				else{
					splittedResp = resp.split(",");
					lengthSplittedResp = splittedResp.length;
					// A reply with exactly two fields, OPOK and OPS2, lists no modules, so there
					// are no presence orders to send.
					if(lengthSplittedResp==2){	//Caso de comando correcto, pero no hay ningún sensor con instrucciones programadas: Final
						breakFlag=true;
					}
				}
			}
			iterator=listSensor.iterator();
            // The loop stops at the first refused or unanswered order. The camera loop below runs
            // whatever happened here.
            while(iterator.hasNext() && !breakFlag && splittedResp!=null){
            	s=iterator.next();
            	if(s.getType()!=Constants.PRESENCIA_CODE) continue;	// Only presence sensors
            	// The position comes from the module's OPS2 table, not from the list index.
            	pos=s.getMemoryPosition(splittedResp);
            	switch(button){
            	case ACTIVATE:
            		// Arming writes 2 and disarming writes 1 to that position. For example,
            		// position 3 with ACTIVATE sends OPMW3,2/.
            		msg= "OPMW" + String.valueOf(pos) + "," + String.valueOf(2) + "/";
            		break;
            	case DEACTIVATE:
        			msg = "OPMW" + String.valueOf(pos) + "," + String.valueOf(1) + "/";
            		break;
            	}
                		
            	resp = mApplication.getConnection().sendDataAndRcvResp(msg, connRetries, timeout);
            	if(resp!=null){
            		Constants.ServerRespCode src=DirectMessage.getRespCode(resp); 
            		switch (src) {
					case OPOK:
					{
						// The row is identified by module type and the code of the associated
						// zone.
						String where="moduleType="+s.getType()+" AND associatedZone="+s.getAssociatedZone().getCode();
						if(msg.endsWith("2/")){
							ContentValues cv=new ContentValues();
							cv.put("state", 2);
							// The in-memory state follows the database only when at least one row
							// changed. The button flag is posted either way, with the value
							// matching the order sent.
							if(mApplication.getDb().update("SecurityModule", cv, where, null)>0)
								s.setState(2);
							mInHandler.obtainMessage(IncomingHandler.CHANGE_ACT_DEACT_BUTTON, true).sendToTarget();
						}else{
							ContentValues cv=new ContentValues();
							cv.put("state", 1);
							if(mApplication.getDb().update("SecurityModule", cv, where, null)>0)
								s.setState(1);		
							mInHandler.obtainMessage(IncomingHandler.CHANGE_ACT_DEACT_BUTTON, false).sendToTarget();
						}
						break;}
					// Any code other than OPOK ends the presence loop after showing the command
					// error and refreshing the list.
					default:
						mAlertBox.setTitle(R.string.command_error_title);
						mAlertBox.setMessage(R.string.command_error_msg);
						mInHandler.sendEmptyMessage(IncomingHandler.SHOW_CAMERA_ERROR);
						mInHandler.sendEmptyMessage(IncomingHandler.ONE_SENSOR_UPDATED);
						breakFlag=true;
						break;
					}
            	}
            	else {
            		// A lost connection leaves the loop at once.
            		mInHandler.sendEmptyMessage(IncomingHandler.SHOW_COMMUXN_ERROR);
            		break;
            	}
					
            }
            
            // Cameras are handled separately with their own alarm setting. An unreachable camera
            // only posts its own error and the loop moves on to the next one.
            iterator = listSensor.iterator();
            while(iterator.hasNext()){
            	s=iterator.next();
            	
            	if(s.getType()!=Constants.CAMERA_CODE) continue;	// Only cameras
            	
 	        	Camera cam = (Camera)s;
	        	
	        	CameraConnection camConn;
	        	try {
	        		// UnknownHostException means the camera address could not be resolved. The
	        		// camera is reported by name and skipped.
	        		camConn = CameraConnection.createConnection(cam, mApplication.getConnection());
	        	} catch (UnknownHostException e) {
		        	mInHandler.obtainMessage(IncomingHandler.SHOW_CAMERA_ERROR, IncomingHandler.CAMERA_IP_CONN_ERROR, 0,cam.getName()).sendToTarget();
		        	// If camera in DDNS not reachable then read next camera
		        	continue;
	        	}
	        	// Cameras use 1 for armed and 0 for disarmed, unlike the 2 and 1 written to
	        	// presence modules.
	        	int newState=0;
	        	switch(button){
	        	case ACTIVATE:
	        		newState=1;
	        		break;
	        	case DEACTIVATE:
	        		newState=0;
	        		break;
	    		default:
	    			Log.e(LOG_TAG,"Estado no válido");
	    			continue;
	        	}
	        	
	           	HttpResponse rp = null;
	           	
	           	// Reading schedule activation status and asociated days in DB 
	        	boolean scheduleEnable=false;
	        	int[] days=null;
	        	// A stored program with a non-null day list enables the schedule branch. A program
	        	// without days falls back to the all-zero call below.
	        	CameraProgram program=mApplication.getDbHelper().getCameraProgram(cam.getIpAddress());
	        	if(program !=null){
	        		List<CameraProgramDay> camProgdayList=mApplication.getDbHelper().getCameraProgramDays(program.id);
	        		if(camProgdayList!=null){
	        			scheduleEnable=true;
	        			days=CameraProgram.getFormattedDays(camProgdayList);
	        		}
	        	}
	        	
	        	if(scheduleEnable){				// If schedule enable, send schedule days to camera
	        		int scheduleStatus=0;				// Disable by default
					// scheduleStatus is 1 as soon as any day entry is nonzero. The 21 entries
					// days[0] to days[20] are then sent, so getFormattedDays must return at least
					// 21 values. For all-zero days the alarm is sent with the schedule disabled
					// but the days still passed.
					for(int i=0;i<days.length;i++){
						if(days[i]!=0){
							scheduleStatus=1;			// At least one day to enable --> Enable
							break;
						}
					}
					// Sending alarm enable, sensitivity, schedule enable and the schedule values of the days
	            	rp = camConn.setAlarmCGI(newState,mApplication.getCameraSensitivity(cam.getIpAddress()),
	            			scheduleStatus,
	            			days[0],days[1],days[2],days[3],days[4],days[5],days[6],days[7],
	            			days[8],days[9],days[10],days[11],days[12],days[13],days[14],days[15],
	            			days[16],days[17],days[18],days[19],days[20]);
	           	}
	           	else{
	           		// Sending only alarm enable and sensitivity
	           		rp = camConn.setAlarmCGI(newState,mApplication.getCameraSensitivity(cam.getIpAddress()),
	           				0,0,0,0,0,0,0,0,
	            			0,0,0,0,0,0,0,0,
	            			0,0,0,0,0,0);
	           	}
	
	            // A null response is reported as an unreachable camera. A status other than 200 is
	            // reported as a camera connection error.
	            if(rp==null) {
	            	//Check connection
	            	mInHandler.obtainMessage(IncomingHandler.SHOW_CAMERA_ERROR, IncomingHandler.CAMERA_IP_CONN_ERROR, 0,cam.getName()).sendToTarget();
	            	// If camera in DDNS not reachable then read next camera
	            	continue;
	            } else if (rp.getStatusLine().getStatusCode() == 200) {
		            	// The body is read and discarded, which consumes the response entity
		            	// before the database update.
		            	try {
							EntityUtils.toString(rp.getEntity());
						} catch (IOException e) {}
		            	// The database and the shared object are updated only after a 200 reply,
		            	// so a failed camera keeps its old state.
		            	ContentValues cv=new ContentValues();
		            	cv.put("alarmActivated", newState);
		            	mApplication.getDbHelper().update(cam, cv);
		            	cam.setState(newState);
		            	
		            	if(button==ACTIVATE)
		            		mInHandler.obtainMessage(IncomingHandler.CHANGE_ACT_DEACT_BUTTON, true).sendToTarget();
						else
							mInHandler.obtainMessage(IncomingHandler.CHANGE_ACT_DEACT_BUTTON, false).sendToTarget();
	            }
	            else{			
	            		mInHandler.obtainMessage(IncomingHandler.SHOW_CAMERA_ERROR, IncomingHandler.CAMERA_CONN_ERROR, 0,s.getName()).sendToTarget();
	            }
            }
            
            // The result names the order, not its outcome. The handler's label refresh depends
            // only on the flag the loops already posted.
            if(button==ACTIVATE){
   				response=IncomingHandler.ACTIVATE_SEC_IN_ALL_ZONES;
			}else{
				response=IncomingHandler.DEACTIVATE_SEC_IN_ALL_ZONES;
			}
			
            return response;
		}
		@Override
		protected void onPostExecute(Integer whatID) {
			try{
				if(dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException e){
				Log.e(LOG_TAG, "OrderAsyncTask", e);
			}
			
			// The progress dialog is dismissed first. IllegalArgumentException from a detached
			// window is logged rather than thrown.
			if(whatID!=null && whatID!=NOTHING_TO_DO){
				mInHandler.sendEmptyMessage(whatID);
			}
			super.onPostExecute(whatID);
		}
	}
	
	/**
	 * Sync all sensors state with module
	 *
	 */
	private class SyncSensorsStateAsyncTask extends AsyncTask<Void, Void, Integer>{

		private ProgressDialog dialog=new ProgressDialog(MenuSelectSensor.this);

		
		
		@Override
		protected void onPreExecute() {	
			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Walks mTotalSensorList by index so each state read from the module is written back
			// to the shared object at the same position.
			List<Sensor> listSensor = mTotalSensorList;

            Integer response;
            
            // For getting OPMR response
	           String respOPMR;
	           int state;
            
            // Without a reply the list is still refreshed from the database values before the
            // no-connection alert.
            String resp = mApplication.getConnection().sendDataAndRcvResp("OPS2/", Constants.RETRIES, Constants.TIMEOUT_5);
            int pos;
            if(resp==null){ 
            	mInHandler.sendEmptyMessage(IncomingHandler.UPDATE_SENSOR_LIST);
            	response=IncomingHandler.SHOW_COMMUXN_ERROR;
            }
			else{
				String[] splittedResp = resp.split(",");
				int lengthSplittedResp;
				// If OPOK in modules log --> has modules
				if(resp.startsWith("OPOK,OPS2")){
					
					lengthSplittedResp = splittedResp.length;
					// If there aren't any programmed module only sended "OPOK,OPS2"
					if(lengthSplittedResp==2){
						// With no programmed modules nothing is posted, and the camera sync still
						// starts in onPostExecute.
						response=NOTHING_TO_DO;
					}else{	//Command OK and programmed modules
						
						// For every Sensor in list. First Presence
						for(int i=0;i<listSensor.size();i++){
							Sensor currentSensor=listSensor.get(i);
							// Armed presence sensors, state 2 or 3, flip the button to deactivate
							// and are then queried like other modules. The flag is changed only
							// when the handler runs, so this can post more than once in one pass.
							if(currentSensor.getType()==Constants.PRESENCIA_CODE){	// Presence
				            	if(!mDeactivateFlag && (currentSensor.getState()==2 	// If armed or from arming mode 
				            			|| currentSensor.getState()==3)){		// by camera connect, enable Deactivate button
				            		mInHandler.obtainMessage(IncomingHandler.CHANGE_ACT_DEACT_BUTTON, true).sendToTarget();
				            	}	
				         	}
				        	else if(currentSensor.getType()==Constants.CAMERA_CODE ){			// Camera
				    			// Cameras only influence the button here. Their state is read
				    			// later by SyncCameraStateTask.
				    			if(!mDeactivateFlag && currentSensor.getState()==1 ){	// If armed, enable Deactivate button
				    				mInHandler.obtainMessage(IncomingHandler.CHANGE_ACT_DEACT_BUTTON, true).sendToTarget();
				    			}
				    			continue;
			        		}
				         	else if(currentSensor.getState()==3){continue;}	// Other modules
							

							//Inicio bloque1////////
							pos = currentSensor.getMemoryPosition(splittedResp);	//Posición de memoria del módulo
							
							// Reads one module's state with OPMR and its memory position. Other
							// modules in state 3 were skipped just above without a query.
							String msgOPMR = "OPMR"+pos+"/";
			            	respOPMR = mApplication.getConnection().sendDataAndRcvResp(msgOPMR, Constants.RETRIES, Constants.TIMEOUT_5);
			            	if(respOPMR!=null){
			                	if(DirectMessage.getRespCode(respOPMR)==Constants.ServerRespCode.OK_PARAM){
									
			                		String[] ss=respOPMR.split(",");
									try{
					                	// The state is the second comma-separated field of the
					                	// OK_PARAM reply. For example, a reply whose second field
					                	// is 2 stores state 2 in both the list and the
					                	// SecurityModule row.
					                	state=Integer.parseInt(ss[1]);	// Modifying modulesList values with values got from NexhoApp
										listSensor.get(i).setState(state);
										updateSensorState(currentSensor, state);
				                	}catch(NumberFormatException nef){
				                		// A non-numeric state stops the whole sync. The list is
				                		// refreshed with what was read so far and the command
				                		// error is shown.
				                		mAlertBox.setTitle(R.string.command_error_title);
				        				mAlertBox.setMessage(R.string.command_error_msg);
				        				response=IncomingHandler.SHOW_CAMERA_ERROR;
				    					mInHandler.sendEmptyMessage(IncomingHandler.UPDATE_SENSOR_LIST);
				                		return response;
									}
								}
			    				else{
			    					mAlertBox.setTitle(R.string.command_error_title);
			        				mAlertBox.setMessage(R.string.command_error_msg);
			        				response=IncomingHandler.SHOW_CAMERA_ERROR;
			    					mInHandler.sendEmptyMessage(IncomingHandler.UPDATE_SENSOR_LIST);
			        				return response;
			    				}
			            	}
			            	else {
			    				mInHandler.sendEmptyMessage(IncomingHandler.UPDATE_SENSOR_LIST);
			    				return IncomingHandler.SHOW_COMMUXN_ERROR;
			    			}
							//Final bloque1///////
						} // end for
						
						// Only a full pass over the list reaches this result, which rebuilds the
						// list view.
						response=IncomingHandler.UPDATE_SENSOR_LIST;
					}//else not only OPOK,OPS2
				}
				else{	//Command //OPOK,OPS2
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					mInHandler.sendEmptyMessage(IncomingHandler.UPDATE_SENSOR_LIST);
					response=IncomingHandler.SHOW_CAMERA_ERROR;
				}
			}
            return response;
		}
		
		// Update the state of a sensor in DB
		private int updateSensorState(Sensor sensor, int newState){
			ContentValues cv=new ContentValues();
			cv.put("state", newState);
			// Uses bound arguments for the module type and zone code. The return value is the
			// number of SecurityModule rows changed.
			String where="moduleType=? AND associatedZone=?";
			String[] whereArgs={sensor.getType()+"",sensor.getAssociatedZone().getCode()+""};
			return mApplication.getDb().update("SecurityModule", cv, where, whereArgs);
		}
		
		@Override
		protected void onPostExecute(Integer whatID) {
			try{
				if(dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException iae){
				Log.e(LOG_TAG, "SyncSensorsStateAsyncTask", iae);
			}
			
			if(whatID!=null && whatID!=NOTHING_TO_DO){
				mInHandler.sendEmptyMessage(whatID);
			}
			// Starts the camera sync at list index 0 whatever the module sync returned, as long as
			// the database holds at least one camera.
			if(mCameraList!=null && mCameraList.size()>0)
				try{
					new SyncCameraStateTask().execute(0);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			super.onPostExecute(whatID);
		}
	}
	
	/**
	 * Read cameras state from all cameras in DB
	 */
	private class SyncCameraStateTask extends AsyncTask<Integer, Integer, Integer>{

		private ProgressDialog dialog=new ProgressDialog(MenuSelectSensor.this);
		/**
		 * Password typed in the camera password dialog. It is applied only to the first index this
		 * run visits.
		 */
		private String pwd=null;	

		public void setPwd(String p){
			pwd=p;
		}
		
		@Override
		protected void onPreExecute() {	
			dialog.setMessage(getString(R.string.progress_connecting_with_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			
			super.onPreExecute();
		}

		/*
		 * Param is position of first camera to read in cameras array
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			
			// The start index comes from the caller: 0 from the module sync, or the index from the
			// password dialog.
			int cameraPos=params[0];
			List<Sensor> listSensor = mTotalSensorList;

			Sensor currentSensor;
			Camera currentCamera;
			
   			String stringResp=null;
			int i;
			// For every Camera
			for(i=cameraPos;i<listSensor.size();i++){
				currentSensor=listSensor.get(i);
				
				// Non-camera entries are skipped, so a start index below the first camera simply
				// advances to it.
				if(currentSensor.getType()!=Constants.CAMERA_CODE) continue;
				
				currentCamera=(Camera)currentSensor;
				// Create connection to home camera
				DefaultCameraConnection dcc=new DefaultCameraConnection(Camera.DEFAULT_USER,
						currentCamera.getPwd());
				
				// If password was entered by the user, use it for this camera
				if(pwd!=null && i==cameraPos){
					// Replaces the stored password for this one request. The new value is written
					// to the database only after the camera answers with 200.
					dcc.setPwd(pwd);
				}
				
				// A null address skips the request, and the camera is then reported as
				// unreachable.
				String addr=DefaultCameraConnection.getConnectionAddress(mApplication.getConnection(),currentCamera);
				
				// Read camera from home connection
				HttpResponse rp = null;
	    	    // getParamsCGI returns the camera's parameter page. Its body is parsed below for
	    	    // alarm, schedule, alias, ids, versions, sensitivity and mail settings.
	    	    if(addr!=null)
	    	    	rp=dcc.getParamsCGI(addr,currentCamera.getPort());
	    	    
	    	    // If home connection not possible
	        	if(rp==null){
	        				// An unreachable camera is reported by name and the loop continues
	        				// with the next camera.
	        				mInHandler.obtainMessage(IncomingHandler.SHOW_CAMERA_ERROR, IncomingHandler.CAMERA_IP_CONN_ERROR, 0,currentSensor.getName()).sendToTarget();
        			            		
	    			    // Process result message and save parameters
        		}else if(rp.getStatusLine().getStatusCode() == 200){
        			try {
						// A body that cannot be read is reported as a connection error, and the
						// camera's stored values stay untouched.
						stringResp=EntityUtils.toString(rp.getEntity(),"utf-8");
				} catch (IOException e) {
					e.printStackTrace();
        			mInHandler.obtainMessage(IncomingHandler.SHOW_CAMERA_ERROR, IncomingHandler.CAMERA_CONN_ERROR, 0,currentSensor.getName()).sendToTarget();
        			continue;
        		}

        			// Update camera DB values with stored data
        			if(pwd!=null && i==cameraPos && !pwd.equals(currentCamera.getPwd())){
        				// Saved only when it differs from the stored password, so a retype of the
        				// same password causes no write.
        				updateCameraPwd(pwd,i);
        			}
        			// Updates the database and the shared object from the reply, then checks the
        			// camera's FTP server and mail user.
        			updateCameraParams(currentCamera, stringResp);
        			
        			processFTPinfo(stringResp, currentCamera);
        		}
	    			// If wrong user and pwd request new password
	    		else{
	    			// 401 stops the loop at this camera and asks the user for a password on the
	    			// main thread. The dialog restarts the task from this index or the next one.
	    			if(rp.getStatusLine().getStatusCode()==401){
	    				// i is the list index of the camera, which the dialog reuses as its
	    				// restart point.
	    				publishProgress(DIALOG_REQUEST_PWD,i);
	    				break;
	    			}
	    			else{
	    				mInHandler.obtainMessage(IncomingHandler.SHOW_CAMERA_ERROR, IncomingHandler.CAMERA_CONN_ERROR, 0,currentSensor.getName()).sendToTarget();
	    			}
        	}
			}
			// Only a pass that reached the end of the list refreshes the list view. A pass stopped
			// by a 401 returns NOTHING_TO_DO, and the restarted task performs the refresh.
			if(i>=listSensor.size()){
				return IncomingHandler.UPDATE_SENSOR_LIST;
			}
			else{
				return NOTHING_TO_DO;
			}
		}
		/*
		 * Values array with msg/dialog to show and selected camera position in case 
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[1] carries the list index of the camera that rejected the credentials.
			if(values[0]==DIALOG_REQUEST_PWD){
				askForCameraPassword(values[1]);
			}
			else{
				showDialog(values[0]);
			}
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Integer whatID) {
			try{
				if(dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException iae){
				Log.e(LOG_TAG, "SyncCameraStateTask", iae);
			}
			
			if(whatID!=null && whatID!=NOTHING_TO_DO){
				mInHandler.sendEmptyMessage(whatID);
			}
			super.onPostExecute(whatID);
		}
		
        /**
         * Each field is written only when the reply differs from the stored value, and the
         * matching setter keeps the in-memory camera in step.
         */
        private void updateCameraParams(Camera cam, String stringResp){
        	DataBaseHelper dbHelper=mApplication.getDbHelper();
			// Update Alarm state
			int alarmState=CameraConnection.getMotionAlarmStatusFromHttpResponse(stringResp);		// Read Alarm state from Http Response
			// Alarm state uses the same 1 and 0 values that OrderAsyncTask writes to
			// alarmActivated.
			if(alarmState!=cam.getState()){									// If distinct to DB, do update
				cam.setState(alarmState);
				ContentValues cv=new ContentValues();
				cv.put("alarmActivated", alarmState);
				dbHelper.update(cam, cv);
			}
			// Read schedule state from Http response and update CameraProgram table
			int scheduleStatus=CameraConnection.getAlarmScheduleStatusFromHttpResponse(stringResp);
			// Programs are looked up by the camera's IP address. When none exists one is inserted
			// with id 0L and no days, using the schedule status read from the camera.
			CameraProgram program=dbHelper.getCameraProgram(cam.getIpAddress());
			if(program!=null){
				// Modify state of cameraProgram if changed
				if(CameraProgram.parseStatus(scheduleStatus)!=program.getStatus()){
					ContentValues cv=new ContentValues();
            		cv.put("status", scheduleStatus);
            		dbHelper.update(program, cv);
				}
			}else{
				// Insert new camera program without days
				CameraProgram program1=new CameraProgram(0L,CameraProgram.parseStatus(scheduleStatus),cam.getIpAddress());
				dbHelper.insert(program1);
			}
			
			// Update Alias configured in camera
        	String name=CameraConnection.getAliasFromHttpResponse(stringResp);
        	// An empty alias from the camera is ignored, so a camera without a name keeps its
        	// stored one. A change posts ONE_SENSOR_UPDATED to redraw the row.
        	if(!name.equals("") && !name.equals(cam.getName())){	// If user changed alias of camera in module
        		ContentValues cv=new ContentValues();
        		cv.put("name", name);	// Modify camera alias for new one
        		dbHelper.update(cam, cv);
           		cam.setName(name);	// Modify array object
           		mInHandler.obtainMessage(IncomingHandler.ONE_SENSOR_UPDATED).sendToTarget();
        	}
        	
        	// Update deviceId of camera
        	String id=CameraConnection.getDeviceIdFromHttpResponse(stringResp);
        	// A null stored id always triggers a write, which fills the field on the first
        	// successful read.
        	if(cam.getDeviceId()==null || !id.equals(cam.getDeviceId())){
        		ContentValues cv=new ContentValues();
        		cv.put("deviceId", id);	// Modify camera deviceId for new one
        		dbHelper.update(cam, cv);
           		cam.setDeviceId(id);	// Modify array object
        	}
        	
        	// Update firmware version
        	String firmware=CameraConnection.getFirmwareFromHttpResponse(stringResp);
        	if(cam.getSystemFirmware()==null || !firmware.equals(cam.getSystemFirmware())){
        		ContentValues cv=new ContentValues();
        		cv.put("systemFirmware", firmware);	// Modify camera systemFirmware for new one
        		dbHelper.update(cam, cv);
           		cam.setSystemFirmware(firmware);	// Modify array object
        	}
        	
        	// Update web version
        	String webVer=CameraConnection.getWebUIVersFromHttpResponse(stringResp);
        	if(cam.getWebVersion()==null || !webVer.equals(cam.getWebVersion())){
        		ContentValues cv=new ContentValues();
        		cv.put("webVersion", webVer);	// Modify camera webVersion for new one
        		dbHelper.update(cam, cv);
           		cam.setWebVersion(webVer);	// Modify array object
        	}
        	
        	// Read sensitivity of camera and store
        	int sensitivity=CameraConnection.getMotionSensitivityFromHttpResponse(stringResp);
			// Stored in the application by IP address. OrderAsyncTask reads it back when it sends
			// the alarm setting.
			mApplication.setCameraSensitivity(cam.getIpAddress(), sensitivity);
        }
        
        /**
         * Reads the quoted values after ftp_svr=' and mail_user=' up to the next "';". The result
         * is true when a stored server address exists and differs from the camera's.
         */
        private boolean processFTPinfo(String stringResp, Camera cam){
        	DataBaseHelper dbHelper=mApplication.getDbHelper();
        	String email, s, tag;
        	boolean resendFTPconfig=false;
        	
           	// The value runs from just after the marker to the first "';" that follows it.
           	String subsFromAlias=stringResp.substring(stringResp.indexOf("ftp_svr='")+"ftp_svr='".length());
           	String svr=subsFromAlias.substring(0, subsFromAlias.indexOf("';"));
           	String nexhoNTaddress= dbHelper.getNexhoNTIpAddress();
        	
            // With no stored server address the camera's value is accepted and the result stays
            // false.
            if(nexhoNTaddress!=null && !svr.equals(nexhoNTaddress)){
            	// FTP server configured in camera differs from the stored address
            	resendFTPconfig=true;
        	}
        	
        	// The mail user is read the same way as the FTP server value.
        	tag="mail_user='";
        	s=stringResp.substring(stringResp.indexOf(tag)+tag.length());
        	email=s.substring(0, s.indexOf("';"));
        	// When the camera still uses this fixed alert address, the email reconfiguration alert
        	// is posted with the camera's name.
        	if(email.trim().equals("camalerts@vendor.example")){
        		mInHandler.obtainMessage(IncomingHandler.SHOW_CAMERA_ERROR, IncomingHandler.CAMERA_NEXHO_EMAIL_ALERT, 0,cam.getName()).sendToTarget();
        		
        	}
        	return resendFTPconfig;
        }
        
        /**
         * arrayPosition is a list index, the same one the password dialog passed in. The bounds
         * check avoids an index error when the list has shrunk.
         */
        private void updateCameraPwd(String newPwd, int arrayPosition){
        	// Update password to DB
        	if(mTotalSensorList!=null && mTotalSensorList.size()>arrayPosition){
        		ContentValues cv = new ContentValues();
    			cv.put("pwd", newPwd);
    			// The in-memory password changes only when the database update affected at least
    			// one row.
    			if(mApplication.getDbHelper().update(((Camera)mTotalSensorList.get(arrayPosition)), cv)>0)
    				((Camera)mTotalSensorList.get(arrayPosition)).setPwd(newPwd);
        	}
        }
	}

	/**
	 * Caches a row's child views as the view tag, so recycled rows skip repeated findViewById
	 * calls.
	 */
	public class SensorHolder {
        TextView tvAffectedZone;
        TextView tvStatus;
        TextView tvName;
        ImageView ivIcon;
	}
    
    /**
     * Binds the shared sensor list to the rows. It keeps the list itself rather than a copy, so
     * notifyDataSetChanged shows changes made by the tasks.
     */
    private class SensorAdapter extends BaseAdapter{

    	/**
    	 * Read directly by OrderAsyncTask as the list of sensors to order.
    	 */
    	List<Sensor> fullList;
        private LayoutInflater mInflater;
        
        public SensorAdapter(Context context, List<Sensor> list) {
            fullList=list;
            mInflater = LayoutInflater.from(context);
        }
        
        /**
         * The number of items in the list is the number of sensors.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return fullList.size();
        }

        /**
         * Returns the sensor at the given position.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            return fullList.get(position);
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            // Positions double as ids, so ids change whenever the list is rebuilt.
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	View v=convertView;
        	SensorHolder holder;
        	// A recycled view without a tag is inflated again rather than trusted.
        	if (v == null || v.getTag() == null) {

            	v=mInflater.inflate(R.layout.sensor_select_row, parent, false);
            	holder=new SensorHolder();
            	
            	holder.ivIcon=(ImageView) v.findViewById(R.id.iv_sensor_row);
                holder.tvStatus = (TextView) v.findViewById(R.id.tv_sensor_status_row);
                holder.tvAffectedZone = (TextView) v.findViewById(R.id.tv_sensor_affected_zone);
                holder.tvName = (TextView) v.findViewById(R.id.tv_sensor_name_menu_select_sensor);
                v.setTag(holder);
	        } else {
	            holder = (SensorHolder) v.getTag();
	        }
        	
        	// Every row refreshes its name, zone, status text and colour, so a recycled view never
        	// keeps another sensor's values.
        	final Sensor sensor=(Sensor)getItem(position);
        	
            holder.tvStatus.setText(Sensor.getStateAsString(MenuSelectSensor.this ,sensor));
            holder.tvAffectedZone.setText(sensor.getAssociatedZone().getName());
            holder.tvName.setText(sensor.getName());
            
            int state=sensor.getState();
            holder.tvStatus.setTextColor(Sensor.getColorRsrcID(MenuSelectSensor.this , sensor));
            
            
            // Non-camera sensors in state 0 use the smaller status size. Cameras get the smaller
            // size only in state 2, which is handled in the switch below.
            if(state==0 && sensor.getType()!=Constants.CAMERA_CODE){
            	holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(true));
            }
            else{
               	holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(false));
            }
               
            switch (sensor.getType()) {
			case Constants.PRESENCIA_CODE:	// Presence
				holder.ivIcon.setImageResource(R.drawable.location);
				break;
			case Constants.CAMERA_CODE:	// Camera
				// State 2 is the camera state that also hides the arm button in showSensors.
				if(state==2){
	            	holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(true));
	            }
				// An empty camera name is shown as the unknown-camera text, while the stored name
				// stays empty.
				if(sensor.getName().equals("")){
					holder.tvName.setText(getString(R.string.camera_name_unknown));
				}
				holder.ivIcon.setImageResource(R.drawable.camera_icon);
				break;
			default:
				holder.ivIcon.setImageResource(R.drawable.location);
				break;
			}
            
        	v.setTag(holder);
            return v;
        }
        
        /**
         * Returns a dip size by screen type: type 3 gives 13 or 16, type 4 gives 14 or 18, and any
         * other type gives 12 or 14. The smaller value of each pair is used when notProgrammed is
         * true.
         */
        private int statusTextSize(boolean notProgrammed){
        	int size=0;
        	if(notProgrammed){
	    		switch(mScreenType){
	    		case 3:
	    			size=13;
	    			break;
	    		case 4:
	    			size=14;
	    			break;
	    		default:
	    			size=12;
	    			break;
	    		}
        	}
        	else{
	    		switch(mScreenType){
	    		case 3:
	    			size=16;
	    			break;
	    		case 4:
	    			size=18;
	    			break;
	    		default:
	    			size=14;
	    			break;
	    		}
        	}
        	return size;
        }

    }
}
