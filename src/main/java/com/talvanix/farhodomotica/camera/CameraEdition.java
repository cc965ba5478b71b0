/*
 * Shows one camera's settings screen. It reads the camera passed in the starting intent, pulls the
 * camera's live parameters over HTTP and keeps the local database in step with them. From here the
 * user can rename the camera, change its password, switch its alarm and mode, and open the
 * schedule, Wi-Fi and e-mail screens. Each network job runs in its own AsyncTask behind a progress
 * dialog, and reports back either through publishProgress, which shows a dialog by id or reopens
 * the camera password prompt, or through IncomingHandler, whose messages run on the main thread in
 * handleMessage. The tasks share mCamera, the lazily created mCamConnection, mNewAlias and
 * mStartupFlag.
 */
package com.talvanix.farhodomotica.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvanix.farhodomotica.DataBaseHelper;
import com.talvanix.farhodomotica.NexhoApplication;
import com.talvanix.farhodomotica.R;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.DirectMessage;
import com.talvanix.farhodomotica.utils.Prefs;
import com.talvanix.farhodomotica.utils.dbentities.Camera;
import com.talvanix.farhodomotica.utils.dbentities.CameraEmail;
import com.talvanix.farhodomotica.utils.dbentities.Sensor;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class CameraEdition extends Activity{

	private String LOG_TAG = "CameraEdition";
	/**
	 * Dialog ids handed to showDialog and built in onCreateDialog. The handler's
	 * MESSAGE_NO_CONN_WITH_CAMERA (0) and MESSAGE_CAMERA_ERROR (1) are published by the tasks as
	 * these same values. So publishProgress(0) ends in the no-connection-with-camera dialog, and
	 * publishProgress(1) ends in the camera error dialog.
	 */
	private final int DIALOG_NO_CONNECTION_WITH_CAMERA = 0;
	private final int DIALOG_CAMERA_ERROR = 1;
	private final int DIALOG_WRONG_PWD_LENGTH = 2;
	private final int DIALOG_WRONG_PWD = 3;
	/**
	 * onCreateDialog builds no dialog for this value. The onProgressUpdate of every task except
	 * CheckSecurityPassTask catches it and calls askForPassword(false) instead.
	 */
	private final int DIALOG_REQUEST_PWD = 4;
	private final int DIALOG_INFO = 7;
	private static final int DIALOG_OPER = 8;
    private static final int DIALOG_NO_CONNECTION = 9;
    private static final int DIALOG_COMMAND_ERROR = 10;
    /**
     * Shown when processFTPinfo posts MESSAGE_SHOW_DIALOG with arg1 11 and no camera name, which
     * handleMessage passes straight to showDialog.
     */
    private static final int DIALOG_EMAIL_RECONFIGURATION_REQUIRED = 11;
    
	/**
	 * Request code for CameraConnTask, and the only CGI that task knows how to send.
	 */
	private final int CGI_SET_ALIAS = 1;
	private NexhoApplication mApplication;
	private AlertDialog.Builder mNewPasswordDialog;
	private IncomingHandler mInHandler;
	private AlertDialog.Builder mNumericPasswordDialog;
	private EditText mETname;
	/**
	 * Alias typed in the name field. The editor listener writes it on the main thread,
	 * CameraConnTask reads it in the background, and updateName stores it once the camera has
	 * accepted it.
	 */
	private String mNewAlias = "";
	private TextView mTVSatus;
	/**
	 * True once StartupTask has read the camera parameters with status 200. Every startup failure
	 * clears it, as does a password retry. ChangePasswordTask queues a new startup read only while
	 * it is false.
	 */
	private boolean mStartupFlag = false;
	private Button mBtoggleStatus;
	private Camera mCamera = null;
	/**
	 * Shared camera connection, created on first use by whichever task needs it and then kept for
	 * later tasks. A successful password change or startup retry updates the password it holds.
	 */
	private CameraConnection mCamConnection;
	private Button mBchangeMode;
    /**
     * Set when the schedule screen is opened, so the next onStart only rereads the alarm state
     * from the database instead of contacting the camera. onStart clears it again.
     */
    private boolean mFromProgrammingActivity = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and the title layout
		// can only be installed after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.camera_edition);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.security_title);            
		// The caller gets RESULT_CANCELED; no other result is set anywhere in the activity.
		setResult(RESULT_CANCELED);		
		// The handler is created here on the main thread, so messages that background tasks post
		// to it are handled on the UI thread.
		mApplication = (NexhoApplication) getApplication();mInHandler = new IncomingHandler(this);
		// The camera must arrive as a serializable extra named Camera; later code dereferences
		// mCamera without checking for null.
		mCamera = (Camera) getIntent().getSerializableExtra("Camera");
		mTVSatus = (TextView) findViewById(R.id.tv_status_camera_alarm);
		mETname = (EditText) findViewById(R.id.et_camera_name);
		mETname.setOnEditorActionListener(mEditorListener);
	    Button schedule = (Button) findViewById(R.id.b_cam_schedule);
	    schedule.setOnClickListener(mListener);
	    mBtoggleStatus = (Button) findViewById(R.id.b_act_desact_alarm);
	    mBtoggleStatus.requestFocus();
	    mBtoggleStatus.setOnClickListener(mListener);	
        // findViewById returns null for a view the inflated layout lacks. The NullPointerException
        // that follows is swallowed, which leaves the remaining buttons of this block without
        // listeners.
        try{
            ((Button) findViewById(R.id.b_pwd)).setOnClickListener(mListener);
    	    ((Button) findViewById(R.id.b_wifi)).setOnClickListener(mListener); 
        	((Button) findViewById(R.id.b_email)).setOnClickListener(mListener);
            ((Button) findViewById(R.id.b_info)).setOnClickListener(mListener);  
 	        mBchangeMode = (Button) findViewById(R.id.b_change);
 	        // The mode button opens its context menu on a plain click as well, because its click
 	        // listener calls showContextMenu.
 	        this.registerForContextMenu(mBchangeMode);
 	        mBchangeMode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    mBchangeMode.showContextMenu();
				}
			});
     	}catch (NullPointerException ex) {}
		// A single builder serves both new-password steps. handleMessage sets its title, and
		// askForNewPassword replaces its view and buttons on each call.
		mNewPasswordDialog =  new AlertDialog.Builder(this);
	}	

	@Override
	protected void onResume() {
		// Keeps the soft keyboard hidden whenever the screen comes back to the foreground.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Places the cursor after the last character of the camera name.
		mETname.setSelection(mETname.getText().length());
		super.onResume();
	}
	
	@Override
	protected void onStart() {	
	    // On a normal start, including returns from the Wi-Fi and e-mail screens, the camera
	    // parameters are read again. The name shown comes from the in-memory camera until
	    // StartupTask posts an update.
	    if(!mFromProgrammingActivity){
			new StartupTask().execute();
			doStatusUpdate();
			mETname.setText(mCamera.getName());
	    }else{
	        // Returning from the schedule screen, only the stored alarm state is compared with the
	        // in-memory one. The status line is redrawn just when the two differ; no request goes
	        // to the camera.
	        Camera cam = mApplication.getDbHelper().getCamera(mCamera.getId());
	        if(cam!=null){
	            if(cam.getState()!=mCamera.getState()){
	                mCamera.setState(cam.getState());
	                doStatusUpdate();
	            }
	        }
	    }
	    // Cleared so that any later start goes back to a full reload.
	    mFromProgrammingActivity = false;
		super.onStart();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {		
	    try{
            switch(id){
    		case DIALOG_NO_CONNECTION_WITH_CAMERA:
    			 return new AlertDialog.Builder(CameraEdition.this)
    			 .setCancelable(false)
    		     .setTitle(R.string.impossible_conn_camera_title)
    		     .setMessage(R.string.impossible_conn_camera_msg)
    			 .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {		                    				
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {}
                })
                .create();
            case DIALOG_CAMERA_ERROR:
                return new AlertDialog.Builder(CameraEdition.this)
                .setCancelable(false)
                .setTitle(R.string.camera_conn_error_title)
                .setMessage(R.string.camera_conn_error_msg)
                .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {                                   
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {}
                 })
                 .create();
    		case DIALOG_WRONG_PWD_LENGTH:
    			 return new AlertDialog.Builder(CameraEdition.this)
    			 .setCancelable(false)
    		     .setTitle(R.string.wrong_camera_pwd_title)
    		     .setMessage(R.string.camera_pass_between_0_12)
    			 .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {		                    				
                    @Override
                     public void onClick(DialogInterface dialog, int whichButton) {}
                 })
                 .create();
    		case DIALOG_WRONG_PWD:
    			 return new AlertDialog.Builder(CameraEdition.this)
    			 .setCancelable(false)
    		     .setTitle(R.string.wrong_camera_pwd_title)
    		     .setMessage(R.string.wrong_camera_pwd_msg)
    			 .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {		                    				
                    @Override
                     public void onClick(DialogInterface dialog, int whichButton) {}
                 })
                 .create();
                 
            // The only cancelable dialog here. Its message fills the camera_info_data format with
            // the camera's IP address and port, then appends a fixed note on a new line.
            case DIALOG_INFO:
            	return new AlertDialog.Builder(CameraEdition.this)
			 	.setCancelable(true)
		     	.setTitle(mCamera.getName())
		     	.setMessage(String.format(getString(R.string.camera_info_data), mCamera.getIpAddress(), mCamera.getPort())+
		     	           "\n"+getString(R.string.camera_info_msg))
			 	.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {		                    				
                	@Override
                 	public void onClick(DialogInterface dialog, int whichButton) {}
             	})
             	.create();
            // Shown by ToggleStateTask when the module's OPS2 reply holds only its first two
            // fields.
            case DIALOG_OPER:                
                return new AlertDialog.Builder(CameraEdition.this)
                .setCancelable(false)
                .setMessage(R.string.op_err)
                .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {                                     
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {}
                 })
                 .create();
            // This dialog and DIALOG_COMMAND_ERROR report failures of the module connection, not
            // of the camera HTTP requests.
            case DIALOG_NO_CONNECTION:                
                return new AlertDialog.Builder(CameraEdition.this)
                .setCancelable(false)
                .setTitle(R.string.impossible_conn)
                .setMessage(R.string.check_conn)
                .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {                                     
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {}
                 })
                 .create();
            case DIALOG_COMMAND_ERROR:
            {
                return new AlertDialog.Builder(CameraEdition.this)
                .setCancelable(false)
                .setTitle(R.string.command_error_title)
                .setMessage(R.string.command_error_msg)
                .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .create();
            }
            case DIALOG_EMAIL_RECONFIGURATION_REQUIRED:
            {
                return new AlertDialog.Builder(CameraEdition.this)
                .setCancelable(false)
                .setTitle(R.string.attention)
                .setMessage(R.string.camera_emails_reconfiguration_required)
                .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {                                        
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {}
                 })
                 .create();
            }
            default:
    			return super.onCreateDialog(id);
    		}
	    }catch (WindowManager.BadTokenException ex) {
            Log.e(LOG_TAG, "BadTokenException: "+ex.getMessage());
        }
        return super.onCreateDialog(id);
	}	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    MenuInflater inflater = getMenuInflater();
	    // The menu offers the indoor and outdoor modes that onContextItemSelected handles.
	    inflater.inflate(R.menu.camera_change_mode, menu);
	    super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // Indoor is sent to the camera as mode 1 and outdoor as mode 2. Other items go to the base
	    // class, and its result is returned.
	    boolean retValue = true;
	    switch (item.getItemId()) {
	        case R.id.menu_cam_mode_indoor:{
	            new SetModeTask().execute(1);
	        }
	        break;
	        case R.id.menu_cam_mode_outdoor:
	            new SetModeTask().execute(2);
	        break;
	        default:
	            retValue = super.onContextItemSelected(item);
	        break;
	    }
        return retValue;
	}
	
	private View.OnClickListener mListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// The Wi-Fi, e-mail and schedule screens each receive the camera as the Camera extra.
			// Only opening the schedule sets mFromProgrammingActivity, so returning from it skips
			// the camera reload in onStart.
			switch(v.getId()){
			case R.id.b_pwd:
			    // true means the typed password is checked against the stored one before a new
			    // password is asked for.
			    askForPassword(true);
				break;
            case R.id.b_wifi:
                Intent i = new Intent(CameraEdition.this, WifiSelectionList.class);
                i.putExtra("Camera", mCamera);
                startActivity(i);
                break;
			case R.id.b_email:
				i = new Intent(CameraEdition.this, EmailList.class);
				i.putExtra("Camera", mCamera);
				startActivity(i);
				break;
			case R.id.b_cam_schedule:{
				i = new Intent(CameraEdition.this, ProgDaySelection.class);
				i.putExtra("Camera", mCamera);
				startActivity(i);
                mFromProgrammingActivity = true;
				break;
			}
            case R.id.b_act_desact_alarm:
                // With the database flag set, the numeric security password is checked first, and
                // the alarm is toggled only after the module answers OPOK. Without the flag, the
                // toggle runs at once.
                if(mApplication.getDbHelper().requestPasswdInSecurityActivation()){
                    askForSecurityPassword(true);
                }else{
                    new ToggleStateTask().execute();
                }
                break;
			case R.id.b_info:
			    showDialog(DIALOG_INFO);
			    break;
			default:
				break;
			}					
		}
	};

    private TextView.OnEditorActionListener mEditorListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Fires on the keyboard's Done action, or on the key-up of Enter or of the 9 key.
			// Key-down events and other keys return false, so the field processes them as usual.
			if (actionId == EditorInfo.IME_ACTION_DONE || 
					((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_9) && 
							(event.getAction() == KeyEvent.ACTION_UP))) {
				InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(mETname.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				String alias = v.getText().toString();				
				// The alias is kept in a field: CameraConnTask reads it in the background, and
				// updateName writes it to the database only after the camera returns 200.
				mNewAlias = alias;
				// Argument 1 is CGI_SET_ALIAS; the task shows its own progress dialog while the
				// request runs.
				new CameraConnTask().execute(1);				
				return true;
			}
			return false;
		}
	};
	
	/**
	 * fromButton picks the flow. With true, the entry is checked against the stored camera
	 * password. With false, the entry becomes the password for a retried startup read.
	 */
	private void askForPassword(final boolean fromButton){
		final EditText editText = new  EditText(CameraEdition.this);
        editText.setInputType(android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | android.text.InputType.TYPE_TEXT_VARIATION_FILTER);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		AlertDialog.Builder passwordDialog = new AlertDialog.Builder(CameraEdition.this);
	    passwordDialog.setTitle(R.string.camera_pwd);
	    passwordDialog.setView(editText);	    	    	    
	    passwordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {                                   
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
	    passwordDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {                                   
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	String pwd = editText.getText().toString();
            	if(fromButton){
            	    // A match opens the first new-password step, and a mismatch reopens this same
            	    // prompt. Both go through the handler, so they run after this click callback
            	    // has returned.
            	    if(mCamera.getPwd().equals(pwd)){
            	        mInHandler.sendEmptyMessage(IncomingHandler.MESSAGE_ASK_FOR_NEW_PASS_STEP_1);
            	    }else{
            	        mInHandler.sendEmptyMessage(IncomingHandler.MESSAGE_ASK_USER_FOR_CAMERA_PASS);
            	    }
            	}else{
            	    // The flag is cleared before the retry. StartupTask sets it again only if the
            	    // camera accepts the typed password with status 200, and in that case also
            	    // saves the password in the camera row.
            	    mStartupFlag = false;
            	    new StartupTask().execute(pwd);
            	}
            }
        });
	    passwordDialog.show();
	}
	
	/**
	 * pass is null for the first entry, and holds that first entry during the confirmation step.
	 * The caller sets the shared builder's title before each call.
	 */
	private void askForNewPassword(final String pass){
		final EditText editText = new  EditText(CameraEdition.this);
        editText.setInputType(android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | android.text.InputType.TYPE_TEXT_VARIATION_FILTER);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mNewPasswordDialog.setView(editText);	    	    	    
		mNewPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {                                   
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    		    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    		}
		});
		mNewPasswordDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {                                   
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			String newPass = editText.getText().toString();
    			// First entry: 12 characters pass, 13 fail with the length dialog, and an empty
    			// entry passes. A valid entry travels in msg.obj to the confirmation step.
    			if(pass==null){
    			    if(newPass.length()>12){
    			        showDialog(DIALOG_WRONG_PWD_LENGTH);
                    }
                    else{
                        Message msg = new Message();
                        msg.obj = newPass;
                        msg.what = IncomingHandler.MESSAGE_ASK_FOR_NEW_PASS_STEP_2;
                        mInHandler.sendMessage(msg);
                    }
                }
                else{
                        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        in.hideSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        // The confirmation must equal the first entry exactly, since compareTo
                        // returns 0 only for equal strings. On a mismatch the flow ends with the
                        // wrong-password dialog.
                        if(newPass.compareTo(pass)!=0){
                                showDialog(DIALOG_WRONG_PWD);
                            }
                            else{
                              new ChangePasswordTask().execute(newPass);
                            }
                        }
		        }
		    });
        	mNewPasswordDialog.show();
    	}
	
	/**
	 * firstTime only changes the title. The retry that handleMessage triggers after an OPER reply
	 * shows the wrong-password title.
	 */
	private void askForSecurityPassword(final boolean firstTime){
	    final EditText editText = new  EditText(CameraEdition.this);
	    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
	    // DigitsKeyListener restricts the entry to digits. The dialog cannot be dismissed with the
	    // back key.
	    editText.setKeyListener(new DigitsKeyListener());
	    mNumericPasswordDialog =  new AlertDialog.Builder(CameraEdition.this);
	    mNumericPasswordDialog.setCancelable(false);
	    if(firstTime){
	        mNumericPasswordDialog.setTitle(R.string.security_pwd);
	    }
	    else mNumericPasswordDialog.setTitle(R.string.wrong_pwd);
	    mNumericPasswordDialog.setView(editText);           
	    mNumericPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {                                   
	            @Override
	            public void onClick(DialogInterface dialog, int which) {}
	    });
	    mNumericPasswordDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {                                   
	    	@Override
	        public void onClick(DialogInterface dialog, int which) {
	        	InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        	String userPass = editText.getText().toString();
	        	char pass[] = userPass.toCharArray();
	        	// The command is the OPKT prefix, then the digits joined by commas, then a closing
	        	// slash. For example, 1234 gives OPKT1,2,3,4/ and an empty entry gives OPKT/.
	        	String msg = "OPKT";
	        	int length = pass.length; 
	        	for(int i=0;i<length;i++){
	        		if(i==0) msg+=pass[0];
	        		else msg+=(","+pass[i]);
	        	}
	        	msg+="/";
	        	Message message = new Message();
	        	message.obj = msg;
	        	// The command is wrapped in a Message whose obj CheckSecurityPassTask reads back
	        	// in the background.
	        	new CheckSecurityPassTask().execute(message);
	        }
	    });
	    mNumericPasswordDialog.show();
	}
	 
    /**
     * Colour and text come from the Sensor helpers applied to this camera. State 0 makes the
     * button offer activation; any other state makes it offer deactivation.
     */
    private void doStatusUpdate(){    	
        mTVSatus.setTextColor(Sensor.getColorRsrcID(this, mCamera));
    	mTVSatus.setText(Sensor.getStateAsString(this, mCamera));
    	if (mCamera.getState() == 0)
    		mBtoggleStatus.setText(R.string.camera_activate_button);
    	else
    		mBtoggleStatus.setText(R.string.camera_deactivate_button);
    }

    /**
     * Called from background threads, so it changes only the database and mCamera. The name field
     * and status line are refreshed by the handler's MESSAGE_DOSTATUSUPDATE on the main thread.
     */
    private void updateName(String newAlias){
    	ContentValues cv = new ContentValues();
	    cv.put("name", newAlias);   				
	    mApplication.getDbHelper().update(mCamera, cv);
		mCamera.setName(newAlias);
    	mInHandler.obtainMessage(IncomingHandler.MESSAGE_DOSTATUSUPDATE).sendToTarget();
    }
   
    /**
     * Reads the camera parameters once and brings the database in line with them. With a string
     * argument it tries that password first; with none it uses the shared connection.
     */
    private class StartupTask extends AsyncTask<String, Integer, Integer>{
		/**
		 * The progress dialog belongs to the task instance, and an AsyncTask can execute only
		 * once, so each startup read needs a new StartupTask.
		 */
		private ProgressDialog dialog = new ProgressDialog(CameraEdition.this);
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_connecting_with_camera));
	        dialog.setCancelable(false);
	        dialog.setIndeterminate(true);
	        dialog.show();			
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... params) {						
			HttpResponse rp = null;
			String pwd = null;

			// A password argument means a retry after a 401. The request then goes through a
			// one-off DefaultCameraConnection with the default user and that password, and no
			// request is made when no connection address is found.
			if(params.length>0) 
			    pwd = params[0];
			    			
			if(pwd!=null){
			    DefaultCameraConnection dcc =  new DefaultCameraConnection(Camera.DEFAULT_USER, pwd);
			    String addr = DefaultCameraConnection.getConnectionAddress(mApplication.getConnection(), mCamera);
			    if(addr != null)
			        rp = dcc.getParamsCGI(addr, mCamera.getPort());
			}
			else{
			    // Without a password, the shared connection is created on first use. An unknown
			    // host leaves rp null, which is reported as no connection with the camera.
			    if(mCamConnection==null){
    				try{
    					mCamConnection = CameraConnection.createConnection(mCamera, mApplication.getConnection());
    				}catch (UnknownHostException e) {}
    			}
			    if(mCamConnection!=null)
			        rp = mCamConnection.getParamsCGI();
		    }
			if(rp == null){
			    mStartupFlag = false;
                publishProgress(IncomingHandler.MESSAGE_NO_CONN_WITH_CAMERA);
            }
			else{
			    int status = rp.getStatusLine().getStatusCode();
	            // Only on status 200 is a retry password saved: in mCamera, on the connection and
	            // in the camera row, before the body is parsed.
	            if(status==200){
	                if(pwd!=null){
	                    mCamera.setPwd(pwd);
	                    mCamConnection.setPwd(pwd);
	                    ContentValues cv = new ContentValues();
	                    cv.put("pwd", pwd);
	                    mApplication.getDbHelper().update(mCamera, cv);
	                }
	                String stringResp;
	                try{
	                    // The body is read once as UTF-8, and the same text feeds all three
	                    // parsers below. A read failure shows the camera error dialog and ends the
	                    // task.
	                    stringResp = EntityUtils.toString(rp.getEntity(), "utf-8");
	                } catch (IOException e){
	                    e.printStackTrace();
	                    publishProgress(IncomingHandler.MESSAGE_CAMERA_ERROR);
	                    return null;
	                }
	                // The flag is set before parsing, so a failure in the FTP resend below clears
	                // it again.
	                mStartupFlag = true;
	                updateCameraParams(stringResp);
	                processAlarmStatus(stringResp);
	                boolean resendFTPconfig = processFTPinfo(stringResp);					
	                // When the camera's FTP server differs from the stored NT address, the camera
	                // is sent that address and the port from preferences, or 1033 if none is
	                // saved. A missing reply or a non-200 status clears the startup flag and shows
	                // the matching dialog.
	                if(resendFTPconfig){
	                    int port = Prefs.get(CameraEdition.this).
                    	getInt("camera_ftp_port", 1033);
	                    rp = mCamConnection.setFtpCGI(mApplication.getDbHelper().getNexhoNTIpAddress(), port);
	                    if(rp==null){
	                        mStartupFlag = false;
	                        publishProgress(IncomingHandler.MESSAGE_NO_CONN_WITH_CAMERA);
	                    }
	                    else{
	                        try{
	                            EntityUtils.toString(rp.getEntity());
	                        }catch (IOException e){}
	                        if(rp.getStatusLine().getStatusCode()!=200){
	                            mStartupFlag = false;
	                            publishProgress(IncomingHandler.MESSAGE_CAMERA_ERROR);
	                        }
	                    }
	                }
	            }
	            else if(status==401){
                    // 401 means the camera rejected the credentials. The body is drained, and
                    // publishing DIALOG_REQUEST_PWD opens the password prompt, whose answer runs
                    // this task again with the typed password.
                    mStartupFlag = false;
                    try{
                        EntityUtils.toString(rp.getEntity());
                    }catch (IOException e){}
                    publishProgress(DIALOG_REQUEST_PWD);
                }
                else {
                    // Any other status shows the camera error dialog.
                    publishProgress(IncomingHandler.MESSAGE_CAMERA_ERROR);
                    mStartupFlag = false;
                }
			}		
			return null;
		}
		
		/**
		 * Copies the camera's motion alarm state and weekly schedule into the database. The
		 * program list must hold at least 21 words, three per day starting with Sunday.
		 */
		private void processAlarmStatus(String stringResp) {
            DataBaseHelper dbHelper = mApplication.getDbHelper();
            final int alarmStatus = CameraConnection.getMotionAlarmStatusFromHttpResponse(stringResp);
            final int scheduleStatus = CameraConnection.getAlarmScheduleStatusFromHttpResponse(stringResp);
            final List<Long> dayList = CameraConnection.getProgramFromHttpResponse(stringResp);
            // Each day's three 32-bit words become one 96-slot array, one slot per 15 minutes.
            // Sunday's words are indices 0 to 2 and Saturday's are 18 to 20.
            final char[] bitsArrayMon = getBits(dayList.get(3), dayList.get(4), dayList.get(5));
            final char[] bitsArrayTue = getBits(dayList.get(6), dayList.get(7), dayList.get(8));
            final char[] bitsArrayWed = getBits(dayList.get(9), dayList.get(10), dayList.get(11));
            final char[] bitsArrayThu = getBits(dayList.get(12), dayList.get(13), dayList.get(14));
            final char[] bitsArrayFri = getBits(dayList.get(15), dayList.get(16), dayList.get(17));
            final char[] bitsArraySat = getBits(dayList.get(18), dayList.get(19), dayList.get(20));
            final char[] bitsArraySun = getBits(dayList.get(0), dayList.get(1), dayList.get(2));
            
            // Only a change of alarm state writes the camera row and posts a status redraw.
            if(alarmStatus!=mCamera.getState()){
                mCamera.setState(alarmStatus);
                ContentValues cv = new ContentValues();
                cv.put("alarmActivated",alarmStatus);
                dbHelper.update(mCamera, cv);
                mInHandler.sendEmptyMessage(IncomingHandler.MESSAGE_DOSTATUSUPDATE);
            }
            // The program is keyed by the camera's IP address. A new program is inserted with id 0
            // and then takes the returned row id. An existing program gets the new status and
            // loses all its day rows, which the loop below writes again from the camera data.
            CameraProgram program = dbHelper.getCameraProgram(mCamera.getIpAddress());
            if(program==null){
                program = new CameraProgram(0L, CameraProgram.parseStatus(scheduleStatus), mCamera.getIpAddress());
                program.setId(dbHelper.insert(program));
            }
            else{
                ContentValues cv = new ContentValues();
                cv.put("status", scheduleStatus);
                dbHelper.update(program, cv);
                dbHelper.deleteCameraProgramDays(program.getId());
            }
            
            // Day index 0 is Monday; the camera sends Sunday first
            for(int i=0;i<7;i++){
                char bitsArray[];
                 switch(i){
                    case 0:
                        bitsArray = bitsArrayMon;
                        break;
                    case 1:
                        bitsArray = bitsArrayTue;
                        break;
                    case 2:
                        bitsArray = bitsArrayWed;
                        break;
                    case 3:
                        bitsArray = bitsArrayThu;
                        break;
                    case 4:
                        bitsArray = bitsArrayFri;
                        break;
                    case 5:
                        bitsArray = bitsArraySat;
                        break;
                    case 6:
                        bitsArray = bitsArraySun;
                        break;
                    default:
                        continue;
                 }
                 // A day with no active slot inserts no row, so the rebuilt program holds only the
                 // days with at least one block.
                 createCameraProgramDayForCam(bitsArray, i, program.getId());
            }
        }
		
		/**
		 * Bit k of word0 fills slot k, word1 fills slots 32 to 63 and word2 fills slots 64 to 95,
		 * least significant bit first. Slots hold the numbers 0 and 1, not the characters '0' and
		 * '1'. For word0 = 0xF, only slots 0 to 3 are set, which is the first hour.
		 */
		private char[] getBits(long word0, long word1, long word2){
            char[] bitsArray = new char[96];
            int mask = 1, k;
            for(k=0;k<32;k++){
                if((mask&word0) > 0) bitsArray[k] = 1;
                else bitsArray[k] = 0;
                mask = mask<<1;
            }   
            mask = 1;
            for(k=32;k<64;k++){
                if((mask&word1) > 0) bitsArray[k] = 1;
                else bitsArray[k] = 0;
                mask = mask<<1;
            }
            mask = 1;
            for(k=64;k<96;k++){
                if((mask&word2) > 0) bitsArray[k] = 1;
                else bitsArray[k] = 0;
                mask = mask<<1;
            }
            return bitsArray;
        }
        
        /**
         * Turns the slot array into on-periods in minutes. A run of 1s opens at its first slot and
         * closes at the next 0. Up to six blocks are stored, each with command 1. The result tells
         * whether a row was inserted.
         */
        private boolean createCameraProgramDayForCam(final char[] bitsArray, final int day, final long programId){
            List<Integer> initsArray = new ArrayList<Integer>();
            List<Integer> finishesArray = new ArrayList<Integer>();
            // A day that starts active opens a block at minute 0.
            boolean status = (bitsArray[0] == 0) ? false : true;
            if(status) initsArray.add(0);
            for(int k=1;k<96;k++){
                if(status){
                    if(bitsArray[k] == 0){
                        int finishPos = k;
                        // (k - k%4)/4 hours plus k%4 quarters equals k*15 minutes. For example,
                        // slot 37 gives 9*60 + 15 = 555, that is 09:15.
                        int min = ((finishPos - (finishPos%4))/4) * 60 + (finishPos%4)*15;
                        finishesArray.add(min);
                        status = false;
                    }
                }
                else{
                    if(bitsArray[k] == 1){
                        status = true;
                        int initPos = k;
                        int min = ((initPos - (initPos%4))/4) * 60 + (initPos%4)*15;
                        initsArray.add(min);
                    }
                }
            }
            // A block still open at the last slot ends at midnight
            if(initsArray.size() != finishesArray.size()) finishesArray.add(1440);
            int maxSize;
            // Blocks past the sixth are dropped. With slots 0 to 3 and 40 to 43 set, the starts
            // are 0 and 600 and the ends are 60 and 660, giving two blocks.
            if(initsArray.size()<6) maxSize = initsArray.size();
            else maxSize = 6;
            
            CameraProgramDay programDay = new CameraProgramDay();
            programDay.associatedProgram = programId;
            programDay.day = day;
            if(maxSize>0){
                programDay.block1Init = initsArray.get(0);
                programDay.block1Finish = finishesArray.get(0);
                programDay.block1Command = 1;
                if(maxSize>1){
                    programDay.block2Init = initsArray.get(1);
                    programDay.block2Finish = finishesArray.get(1);
                    programDay.block2Command = 1;
                }
                if(maxSize>2){
                    programDay.block3Init = initsArray.get(2);
                    programDay.block3Finish = finishesArray.get(2);
                    programDay.block3Command = 1;
                }
                if(maxSize>3){
                    programDay.block4Init = initsArray.get(3);
                    programDay.block4Finish = finishesArray.get(3);
                    programDay.block4Command = 1;
                }
                if(maxSize>4){
                    programDay.block5Init = initsArray.get(4);
                    programDay.block5Finish = finishesArray.get(4);
                    programDay.block5Command = 1;
                }
                if(maxSize>5){
                    programDay.block6Init = initsArray.get(5);
                    programDay.block6Finish = finishesArray.get(5);
                    programDay.block6Command = 1;
                }
                // insert returns -1 on failure, which is logged and reported as false.
                if(mApplication.getDbHelper().insert(programDay) != -1) return true;
                else{
                   Log.e(LOG_TAG, "Error al insertar un CameraProgramDay");
                   return false;
                }
            }
            else return false;
        }
		
		/**
		 * Reads the FTP server and e-mail settings from the parameter text. Returns true only when
		 * a stored NT address exists and differs from the camera's FTP server.
		 */
		private boolean processFTPinfo(String stringResp){		    
		    boolean resendFTPconfig = false;
		    DataBaseHelper dbHelper = mApplication.getDbHelper();
		    
		    String tag = "ftp_svr='";
		    // Each value is the text between its tag and the next quote-semicolon. For example,
		    // ftp_svr='abc'; yields abc. The parse expects the tag and a closing quote-semicolon
		    // to be present.
		    String subsFromAlias = stringResp.substring(stringResp.indexOf(tag)+tag.length());
		    String svr = subsFromAlias.substring(0, subsFromAlias.indexOf("';"));
		    String nexhoNTaddress = dbHelper.getNexhoNTIpAddress();
		    if(nexhoNTaddress!=null){
		        if(!svr.equals(nexhoNTaddress))
		            resendFTPconfig = true;
		    }
		    // All e-mail rows for this camera are deleted first, so the rows inserted below mirror
		    // exactly what the camera reports.
		    dbHelper.deleteCameraEmails(mCamera.getIpAddress());
            tag = "mail_user='";
            subsFromAlias = stringResp.substring(stringResp.indexOf(tag)+tag.length());
		    String email = subsFromAlias.substring(0, subsFromAlias.indexOf("';"));
		    // One fixed mail user value is not stored; instead it raises the e-mail
		    // reconfiguration dialog, arg1 11 with no camera name. An empty user stores nothing.
		    if(email.trim().equals("camera@mailhost.example")){
		    	mInHandler.obtainMessage(IncomingHandler.MESSAGE_SHOW_DIALOG, 11, 0).sendToTarget();
		    }else{
			    if(!email.trim().equals("")){
			        tag = "mail_pwd='";
			        // The password is searched after mail_user. The main account row gets the
			        // extra value 1 and this password, which the receiver rows do not.
			        subsFromAlias = subsFromAlias.substring(subsFromAlias.indexOf(tag)+tag.length());
	                String pwd = subsFromAlias.substring(0, subsFromAlias.indexOf("';"));
	                dbHelper.insert(new CameraEmail(0L, email, mCamera.getIpAddress(), 1, pwd));
			    }
		    }
		    String receiver1, receiver2, receiver3, receiver4;	    
		    // Each receiver is searched forward from the previous match, so the response must list
		    // them in order after mail_user. Blank receivers are skipped.
		    tag = "mail_receiver1='";
            int tagStart = subsFromAlias.indexOf(tag);
            subsFromAlias = subsFromAlias.substring(tagStart+tag.length());
            receiver1 = subsFromAlias.substring(0, subsFromAlias.indexOf("';"));
            if(!receiver1.trim().equals("")) 
                dbHelper.insert(new CameraEmail(0L, receiver1, mCamera.getIpAddress()));
            tag = "mail_receiver2='";
            tagStart = subsFromAlias.indexOf(tag);
            subsFromAlias = subsFromAlias.substring(tagStart+tag.length());
            receiver2 = subsFromAlias.substring(0, subsFromAlias.indexOf("';"));
            if(!receiver2.trim().equals("")) 
                dbHelper.insert(new CameraEmail(0L, receiver2, mCamera.getIpAddress()));
            tag = "mail_receiver3='";
            tagStart = subsFromAlias.indexOf(tag);
            subsFromAlias = subsFromAlias.substring(tagStart+tag.length());
            receiver3 = subsFromAlias.substring(0, subsFromAlias.indexOf("';"));
            if(!receiver3.trim().equals("")) 
                dbHelper.insert(new CameraEmail(0L, receiver3, mCamera.getIpAddress()));
            tag = "mail_receiver4='";
            tagStart = subsFromAlias.indexOf(tag);
            subsFromAlias = subsFromAlias.substring(tagStart+tag.length());
            receiver4 = subsFromAlias.substring(0, subsFromAlias.indexOf("';"));
            if(!receiver4.trim().equals("")) 
                dbHelper.insert(new CameraEmail(0L, receiver4, mCamera.getIpAddress()));
            return resendFTPconfig;
		}
		
		/**
		 * Updates name, device id, firmware and web UI version when the camera reports different
		 * values. An empty alias never replaces the stored name. Each other field is written when
		 * the stored value is null or differs.
		 */
		private void updateCameraParams(String stringResp) {
			String name = CameraConnection.getAliasFromHttpResponse(stringResp);
			// updateName also posts the redraw that puts the new name into the field.
			if(!name.equals("") && !name.equals(mCamera.getName()))
				updateName(name);
	        String id = CameraConnection.getDeviceIdFromHttpResponse(stringResp);
	        if(mCamera.getDeviceId()==null||!id.equals(mCamera.getDeviceId())){
	            ContentValues cv = new ContentValues();
	            cv.put("deviceId", id);
	            mApplication.getDbHelper().update(mCamera, cv);
                mCamera.setDeviceId(id);
	        }
	        String firmware = CameraConnection.getFirmwareFromHttpResponse(stringResp);
	        if(mCamera.getSystemFirmware()==null||!firmware.equals(mCamera.getSystemFirmware())){
	            ContentValues cv = new ContentValues();
                cv.put("systemFirmware", firmware);
                mApplication.getDbHelper().update(mCamera, cv);
                mCamera.setSystemFirmware(firmware);
	        }
	        String webVer = CameraConnection.getWebUIVersFromHttpResponse(stringResp);
	        if(mCamera.getWebVersion()==null||!webVer.equals(mCamera.getWebVersion())){
	            ContentValues cv = new ContentValues();
                cv.put("webVersion", webVer);
                mApplication.getDbHelper().update(mCamera, cv);
                mCamera.setWebVersion(webVer);
	        }
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// DIALOG_REQUEST_PWD reopens the camera password prompt in retry mode. Every other
			// value is shown as a managed dialog, with 0 and 1 coming from the handler's camera
			// error constants.
			if(values[0]==DIALOG_REQUEST_PWD)
				askForPassword(false);
			else showDialog(values[0]);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Integer what) {
			try{
				// Dismissing throws IllegalArgumentException once the dialog's window is detached,
				// for example after the activity has ended; that is logged and ignored.
				if(dialog.isShowing()) dialog.dismiss();
			}catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "StartupTask", e);
			}
			if(what != null)
				mInHandler.sendEmptyMessage(what);
			super.onPostExecute(what);
		}
	}
    
    /**
     * Sends one CGI, chosen by id, to the camera and applies its result locally. Only
     * CGI_SET_ALIAS is defined; any other id leaves rp null and reports no connection.
     */
    private class CameraConnTask extends AsyncTask<Integer, Integer, Integer>{
		private ProgressDialog dialog = new ProgressDialog(CameraEdition.this);
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_setting_camera));
	        dialog.setCancelable(false);
	        dialog.setIndeterminate(true);
	        dialog.show();			
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			int cgi_id = params[0];
			HttpResponse rp = null;
			switch(cgi_id){
			case CGI_SET_ALIAS:
				try{
					if(mCamConnection==null){
						try{
							mCamConnection = CameraConnection.createConnection(mCamera, mApplication.getConnection());
						}catch (UnknownHostException e) {
							publishProgress(IncomingHandler.MESSAGE_NO_CONN_WITH_CAMERA);
							return null;
						}
					}
					// An IllegalArgumentException while sending the alias shows the camera error
					// dialog and stops the task.
					rp = mCamConnection.setAliasCGI(mNewAlias);
				}catch (IllegalArgumentException e) {
					publishProgress(IncomingHandler.MESSAGE_CAMERA_ERROR);
					return null;
				}
				break;
			default:
				break;
			}
			if(rp == null)
				publishProgress(IncomingHandler.MESSAGE_NO_CONN_WITH_CAMERA);
			else{
				int status = rp.getStatusLine().getStatusCode();
				try{
					// The body is read and discarded whatever the status, so the response is fully
					// consumed.
					EntityUtils.toString(rp.getEntity());
				}catch (IOException e){
				}
				if(status==200){
					switch (cgi_id) {
					case CGI_SET_ALIAS:
						// Only after a 200 are the database and mCamera given the new alias;
						// otherwise the field keeps the typed text.
						updateName(mNewAlias);
						break;					
					}
				}
				else if(status==401)
					publishProgress(DIALOG_REQUEST_PWD);
				else 
					publishProgress(IncomingHandler.MESSAGE_CAMERA_ERROR);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			if(values[0]==DIALOG_REQUEST_PWD)
				askForPassword(false);
			else showDialog(values[0]);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Integer whatID) {
			// Here dismiss failures are swallowed without logging.
			try{
				if(dialog.isShowing()) 
					dialog.dismiss();
				}catch (IllegalArgumentException e) {
				}
			if(whatID != null)
				mInHandler.sendEmptyMessage(whatID);
			super.onPostExecute(whatID);
		}
	}
    
    /**
     * Sets the default user's password and privilege on the camera. On a 200 it stores the new
     * password in mCamera, on the connection and in the camera row.
     */
    private class ChangePasswordTask extends AsyncTask<String, Integer, Integer>{
		private ProgressDialog dialog = new ProgressDialog(CameraEdition.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_connecting_with_camera));
	        dialog.setCancelable(false);
	        dialog.setIndeterminate(true);
	        dialog.show();				
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			HttpResponse rp;
			String newPwd = params[0];
			if(mCamConnection==null){
				try{
					mCamConnection = CameraConnection.createConnection(mCamera,  mApplication.getConnection());
				}catch (UnknownHostException e) {
					publishProgress(IncomingHandler.MESSAGE_NO_CONN_WITH_CAMERA);
					return null;
				}
			}
			rp = mCamConnection.setUserCGI(Camera.DEFAULT_USER, newPwd, Camera.DEFAULT_PRIV);
			if(rp == null)
				publishProgress(IncomingHandler.MESSAGE_NO_CONN_WITH_CAMERA);
			else{
				int status = rp.getStatusLine().getStatusCode();
				try{
					EntityUtils.toString(rp.getEntity());
				}catch (IOException e){
				}
				if(status == 200){
					mCamera.setPwd(newPwd);
					mCamConnection.setPwd(newPwd);
					ContentValues cv = new ContentValues();
					cv.put("pwd", newPwd);
	                mApplication.getDbHelper().update(mCamera, cv);
					// If no parameter read has succeeded yet, a new startup read is queued through
					// the handler, and it runs with the new password.
					if(!mStartupFlag)
					    mInHandler.sendEmptyMessage(IncomingHandler.MESSAGE_STARTUP);
				}
				else if(status==401)
					publishProgress(DIALOG_REQUEST_PWD);
				else 
					publishProgress(IncomingHandler.MESSAGE_CAMERA_ERROR);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			if(values[0]==DIALOG_REQUEST_PWD)
				askForPassword(false);
			else showDialog(values[0]);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Integer whatID) {
			try{
				if(dialog.isShowing()) dialog.dismiss();
				}catch (IllegalArgumentException e) {
			}
			if(whatID != null)
				mInHandler.sendEmptyMessage(whatID);
			super.onPostExecute(whatID);
		}
	}
    
    /**
     * Flips the alarm of this camera, then of each other camera in its zone, then of the zone's
     * sensors of module type 211 over the module connection. Each camera is sent its own stored
     * weekly schedule.
     */
    private class ToggleStateTask extends AsyncTask<Void, Integer, Void>{
		private ProgressDialog dialog = new ProgressDialog(CameraEdition.this);
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.progress_setting_camera));
	        dialog.setCancelable(false);
	        dialog.setIndeterminate(true);
	        dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			HttpResponse rp;		
			int newState;
			// State 1 becomes 0, and any other value becomes 1.
			if(mCamera.getState()==1) newState = 0;
			else newState = 1;
			boolean scheduleEnabled = false;
			int days[] = null;
			// A program with a day list turns scheduling on and supplies the words days[0] to
			// days[20] sent below, so getFormattedDays must return at least 21 values. Schedule
			// status is 1 only if some word is non-zero. Without a program, the status and all 21
			// words are sent as 0.
			CameraProgram program = mApplication.getDbHelper().getCameraProgram(mCamera.getIpAddress());
			if(program!=null){
				List<CameraProgramDay> camProgdayList = mApplication.getDbHelper().getCameraProgramDays(program.getId());
				if(camProgdayList!=null){
					scheduleEnabled = true; 
					days = CameraProgram.getFormattedDays(camProgdayList);
				}        
			}
			if(mCamConnection==null){
				try{
					mCamConnection =  CameraConnection.createConnection(mCamera, mApplication.getConnection());
				}catch (UnknownHostException e) {
					publishProgress(IncomingHandler.MESSAGE_NO_CONN_WITH_CAMERA);
					return null;
				}
			}
			if(scheduleEnabled){
			    int scheduleStatus = 0;
			    for(int i=0;i<days.length;i++){
		    		if(days[i]!=0){
		    			scheduleStatus = 1;
		    			break;
		            }
		        }
			    // Sensitivity is looked up from the application by camera IP address.
			    rp = mCamConnection.setAlarmCGI(newState, 
	            				mApplication.getCameraSensitivity(mCamera.getIpAddress()), 
	            				scheduleStatus, 
	            				days[0], days[1], days[2], days[3], days[4], days[5], days[6], days[7], days[8], days[9], days[10], days[11],
	            				days[12], days[13], days[14], days[15], days[16], days[17], days[18], days[19], days[20]); 
			}
			else	rp = mCamConnection.setAlarmCGI(	newState, 
	            				mApplication.getCameraSensitivity(mCamera.getIpAddress()), 
	            				0,
	            				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
	            				0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			if(rp==null)
				publishProgress(IncomingHandler.MESSAGE_NO_CONN_WITH_CAMERA);
			else{
				int status = rp.getStatusLine().getStatusCode();
				// Only after this camera accepts the change are its row, mCamera and the status
				// line updated. The zone and sensor steps below run only on this path.
				if(status==200){
					try{
						EntityUtils.toString(rp.getEntity());
					}catch (IOException e){
					}
		            ContentValues cv = new ContentValues();
		            cv.put("alarmActivated",newState);  		            
		            mApplication.getDbHelper().update(mCamera, cv);
		            mCamera.setState(newState);
		            mInHandler.sendEmptyMessage(IncomingHandler.MESSAGE_DOSTATUSUPDATE);	            
		            // Cameras sharing this camera's zone code are toggled to the same newState.
		            // The entry equal to mCamera is skipped, since it was done above.
		            List<Camera> camList = mApplication.getDbHelper().getCameraByZone(mCamera.getAssociatedZone().getCode());	            
		            for(Camera cam : camList){
		            	if(!cam.equals(mCamera)){
		            		CameraConnection camConn; // each camera answers on its own connection
		            		try {
		            			camConn = CameraConnection.createConnection(cam, mApplication.getConnection());
		            		} catch (UnknownHostException e) {
		            			// The first camera that cannot be reached, or that returns a
		            			// non-200 status, posts a dialog titled with its name and ends the
		            			// loop. Cameras already switched keep the new state, and the
		            			// sensor step still runs.
		            			mInHandler.obtainMessage(IncomingHandler.MESSAGE_SHOW_DIALOG, IncomingHandler.MESSAGE_NO_CONN_WITH_CAMERA, 0, cam.getName()).sendToTarget();
		            			break;
		            		}
		            		scheduleEnabled = false;
		            		days = null;
		                	program = mApplication.getDbHelper().getCameraProgram(cam.getIpAddress());
		            		if(program!=null){
		                		List<CameraProgramDay> camProgdayList = mApplication.getDbHelper().getCameraProgramDays(program.getId());
		                		if(camProgdayList!=null){
		                			scheduleEnabled = true; 
		    						days = CameraProgram.getFormattedDays(camProgdayList);
		                		}        
		                	}
		            		if(scheduleEnabled){
		            		    int scheduleStatus = 0;
		            		    for(int i=0;i<days.length;i++){
		            		    	if(days[i]!=0){
		            		    		scheduleStatus = 1;
		            		    		break;
		            		        }
		            		    }
		            			rp = camConn.setAlarmCGI(	newState, 
		    		            				mApplication.getCameraSensitivity(cam.getIpAddress()), 
		    		            				scheduleStatus,
		    		            				days[0], days[1], days[2], days[3], days[4], days[5], days[6], days[7], days[8], days[9], days[10], days[11],
		    		            				days[12], days[13], days[14], days[15], days[16], days[17], days[18], days[19], days[20]); 
		            		}
		        			else{
		        				rp = camConn.setAlarmCGI(	newState, 
		            				mApplication.getCameraSensitivity(cam.getIpAddress()), 
		            				0,
		            				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
		            				0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		        			}
		            		if(rp==null){
		            			mInHandler.obtainMessage(IncomingHandler.MESSAGE_SHOW_DIALOG, IncomingHandler.MESSAGE_NO_CONN_WITH_CAMERA, 0, cam.getName()).sendToTarget();
		            			break;
		            		}
		            		else{
		            			status = rp.getStatusLine().getStatusCode();
		            			if(status!=200){
		            				mInHandler.obtainMessage(IncomingHandler.MESSAGE_SHOW_DIALOG, IncomingHandler.MESSAGE_CAMERA_ERROR, 0, cam.getName()).sendToTarget();
		            				break;
		            			}
		            			else{
		            				try{
		            					EntityUtils.toString(rp.getEntity());
		            				}catch (IOException e){}
		            				// Clears cv before reuse, so only alarmActivated is written
		            				// for this camera.
		            				cv.clear();
		        					cv.put("alarmActivated",newState);  		            
		        		            mApplication.getDbHelper().update(cam, cv);
		        		            cam.setState(newState);
		        		            // The redraw reads mCamera, so the status line keeps showing
		        		            // this screen's camera.
		        		            mInHandler.sendEmptyMessage(IncomingHandler.MESSAGE_DOSTATUSUPDATE);
		            			}
		            		}
		                }
		            }
		            // For each sensor, the module is asked with OPS2/ for its current list. A
		            // missing reply, one that does not start with OPOK,OPS2, or one holding only
		            // those two fields stops the task with a dialog.
		            List<Sensor> presenceSensorList = mApplication.getDbHelper().getSensors(
		            	211, mCamera.getAssociatedZone().getCode());
		            for(Sensor s : presenceSensorList){
		            	String resp = mApplication.getConnection().sendDataAndRcvResp("OPS2/", Constants.RETRIES, Constants.TIMEOUT_5);
	        			if(resp==null){
	        				publishProgress(DIALOG_NO_CONNECTION);
	        				return null;
	        			}
	        			else if(!resp.startsWith("OPOK,OPS2,")){
	        				publishProgress(DIALOG_COMMAND_ERROR);
	        				return null;
	        			}
	        			String[] splittedResp = resp.split(",");
	        			int lengthSplittedResp = splittedResp.length;
	        			if(lengthSplittedResp==2){
	                        publishProgress(DIALOG_OPER);
	                        return null;
	                    }
	        			// The sensor finds its memory position in the split reply. The write is
	        			// OPMW, the position, a comma, 2 when newState is 1 or 1 otherwise, then a
	        			// slash. For example, position 3 with newState 1 gives OPMW3,2/.
	        			int pos = s.getMemoryPosition(splittedResp);
	        			String msg;
	        			switch(newState){
	        				case 1:
	        					msg = "OPMW"+String.valueOf(pos)
	        	        		+","+String.valueOf(2)+"/";
	        					break;
	        				default:
	        					msg = "OPMW"+String.valueOf(pos)
	    		            	+","+String.valueOf(1)+"/";
	        					break;
	        			}
	        			resp = mApplication.getConnection().sendDataAndRcvResp(msg, Constants.RETRIES, Constants.TIMEOUT_5);        			
	                    if(resp==null){
	                        publishProgress(DIALOG_NO_CONNECTION);
	                        return null;
	                    }
		            	Constants.ServerRespCode src = DirectMessage.getRespCode(resp);
		            	switch(src){            		
		                    case OPOK:{
		                    	// On OPOK, every SecurityModule row with this sensor's type and
		                    	// zone gets state 2 or 1 to match the command. The cv clears
		                    	// matter: without them alarmActivated would go into those rows
		                    	// too.
		                    	String where = "moduleType="+s.getType()+" AND "
		                    		+ "associatedZone="+s.getAssociatedZone().getCode();	                    	
		                    	if(msg.endsWith("2/")){
			                        cv.clear();
									cv.put("state", 2);
									mApplication.getDb().update("SecurityModule", cv, where, null);	
		                    	}
		            			else{
		            			    cv.clear();
			                        cv.put("state", 1);
			                        mApplication.getDb().update("SecurityModule", cv, where, null);
		            			}				                            
		                    	break;
		                    }
		                    default:
		                        // Any other reply shows the command error dialog, and the loop
		                        // goes on with the next sensor.
		                        publishProgress(DIALOG_COMMAND_ERROR);
		            	}
		            }                    
				}
				else if(status==401){
					// A 401 from this camera drains the body and opens the password prompt, whose
					// answer retries StartupTask rather than the toggle.
					try{
						EntityUtils.toString(rp.getEntity());
					}catch (IOException e){}
					publishProgress(DIALOG_REQUEST_PWD);
				}
				else
					publishProgress(IncomingHandler.MESSAGE_CAMERA_ERROR);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			if(values[0]==DIALOG_REQUEST_PWD)
				askForPassword(false);
			else showDialog(values[0]);
			super.onProgressUpdate(values);
		}		
		
		@Override
		protected void onPostExecute(Void what) {
			try{
				if(dialog.isShowing()) dialog.dismiss();
			}catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "ToggleStateTask", e);
			}
			super.onPostExecute(what);
		}
	}
    
    /**
     * Sends the chosen mode, 1 or 2 from the context menu, through cameraControlCGI with first
     * argument 3. A 200 changes nothing locally; any other status shows the camera error dialog.
     */
    private class SetModeTask extends AsyncTask<Integer, Integer, Void>{
        private ProgressDialog dialog = new ProgressDialog(CameraEdition.this);
        
        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.progress_setting_camera));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }
        
        @Override
        protected Void doInBackground(Integer... params) {
            Integer newMode = params[0];            
            HttpResponse rp;
            if(mCamConnection==null){
                try{
                    mCamConnection = CameraConnection.createConnection(mCamera, mApplication.getConnection());
                }catch (UnknownHostException e) {
                    publishProgress(IncomingHandler.MESSAGE_NO_CONN_WITH_CAMERA);
                    return null;
                }
            }
            rp = mCamConnection.cameraControlCGI(3, newMode);
            
            if(rp==null)
                publishProgress(IncomingHandler.MESSAGE_NO_CONN_WITH_CAMERA);
            else{
                int status = rp.getStatusLine().getStatusCode();
                if(status==200){
                    try{
                        EntityUtils.toString(rp.getEntity());
                    }catch (IOException e){
                    }
                }
                else{
                    publishProgress(IncomingHandler.MESSAGE_CAMERA_ERROR);
                }
            }
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            if(values[0]==DIALOG_REQUEST_PWD)
                askForPassword(false);
            else showDialog(values[0]);
            super.onProgressUpdate(values);
        }     
        
        @Override
        protected void onPostExecute(Void what) {
            try{
                if(dialog.isShowing()) dialog.dismiss();
            }catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "SetModeTask", e);
            }
            super.onPostExecute(what);
        }
    }
    
    /**
     * Sends the security password command to the module and returns the handler message to post
     * next: MESSAGE_ACTIVATE_ALARM on OPOK, MESSAGE_REQUEST_SECURITY_PASSWORD on OPER, or null
     * after showing the command error dialog.
     */
    private class CheckSecurityPassTask extends AsyncTask<Message, Integer, Integer>{
        private ProgressDialog dialog = new ProgressDialog(CameraEdition.this);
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
            Message msg = params[0];
            String msgString = (String) msg.obj;
            Integer what;
            // Short commands never reach the module. n digits with their n-1 commas and the slash
            // give 2n+4 characters, so up to 3 digits (10 characters) are asked for again, as is
            // an empty entry (OPKT/, 5 characters). 4 digits give 12.
            if(msgString.length()<11){
                what = IncomingHandler.MESSAGE_REQUEST_SECURITY_PASSWORD;
            }
            else{
                String resp = mApplication.getConnection().sendDataAndRcvResp(msgString, Constants.RETRIES, Constants.TIMEOUT_5);
                // A missing reply publishes the no-connection dialog.
                if(resp==null)
                    publishProgress(DIALOG_NO_CONNECTION);
                Constants.ServerRespCode src = DirectMessage.getRespCode(resp);
                switch(src){
                    case OPOK:
                        what = IncomingHandler.MESSAGE_ACTIVATE_ALARM;
                        break;
                    case OPER:
                        what = IncomingHandler.MESSAGE_REQUEST_SECURITY_PASSWORD;
                        break;
                    default:
                    {
                        publishProgress(DIALOG_COMMAND_ERROR);
                        what = null;
                    }
                }
            }
            return what;
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Every value this task publishes is a dialog id; it never asks for the camera
            // password.
            showDialog(values[0]);
            super.onProgressUpdate(values);
        }     
        
        @Override
        protected void onPostExecute(Integer what) {
            try{
                if(dialog.isShowing()) dialog.dismiss();
            }catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "CheckSecurityPassTask", e);
            }
            // A non-null result is posted to the handler, which either starts the toggle or
            // reopens the security prompt.
            if(what != null)
                mInHandler.sendEmptyMessage(what);
            super.onPostExecute(what);
        }
    }

	/**
	 * Holds the activity through a weak reference, so a pending message does not keep a finished
	 * activity alive. Once the activity is collected, messages are dropped.
	 */
	static class IncomingHandler extends Handler{		
		/**
		 * Message codes dispatched by handleMessage. MESSAGE_CAMERA_ERROR and
		 * MESSAGE_NO_CONN_WITH_CAMERA are also published as dialog ids 1 and 0.
		 * MESSAGE_SHOW_DIALOG shares the value 0 but is only used as msg.what, with those two
		 * carried in arg1.
		 */
		private static final int MESSAGE_ASK_FOR_NEW_PASS_STEP_1 = 10;
		private static final int MESSAGE_ASK_FOR_NEW_PASS_STEP_2 = 11;
		private static final int MESSAGE_ASK_USER_FOR_CAMERA_PASS = 9;
		private static final int MESSAGE_CAMERA_ERROR = 1;
		private static final int MESSAGE_STARTUP = 20;
		private static final int MESSAGE_DOSTATUSUPDATE = 13;
		private static final int MESSAGE_NO_CONN_WITH_CAMERA = 0;
		private static final int MESSAGE_REQUEST_SECURITY_PASSWORD = 19;
		private static final int MESSAGE_ACTIVATE_ALARM = 27;
		private static final int MESSAGE_SHOW_DIALOG = 0;
		private final WeakReference<CameraEdition> mActivity;
		IncomingHandler(CameraEdition activity) {mActivity = new WeakReference<CameraEdition>(activity);}
		@Override
		 public void handleMessage(Message msg) {
			CameraEdition activity = mActivity.get();
			if(activity!=null) activity.handleMessage(msg);
		 }
	};
	
	/**
	 * Runs on the main thread for each message the handler receives, and turns each code into a
	 * dialog, a screen refresh or a new task.
	 */
	private void handleMessage(final Message msg){
	    switch (msg.what) {
            case IncomingHandler.MESSAGE_ASK_FOR_NEW_PASS_STEP_1:
                // The shared builder's title tells the two steps apart: first the new password,
                // then its repeat.
                mNewPasswordDialog.setTitle(R.string.new_pass);
                askForNewPassword(null);
                break;
            case IncomingHandler.MESSAGE_ASK_FOR_NEW_PASS_STEP_2:
                mNewPasswordDialog.setTitle(R.string.repeat_new_pass);
                askForNewPassword((String) msg.obj);
                break;
            case IncomingHandler.MESSAGE_DOSTATUSUPDATE:
                // Refreshes the name field from mCamera with the cursor at its end, then the
                // status line and button.
                mETname.setText(mCamera.getName());
                mETname.setSelection(mETname.getText().length());
                doStatusUpdate();
                break;
            case IncomingHandler.MESSAGE_ASK_USER_FOR_CAMERA_PASS:
                askForPassword(true);
                break;
            case IncomingHandler.MESSAGE_STARTUP:
                new StartupTask().execute();
                break;
            case IncomingHandler.MESSAGE_REQUEST_SECURITY_PASSWORD:
                askForSecurityPassword(false);
                break;
            case IncomingHandler.MESSAGE_ACTIVATE_ALARM:
                new ToggleStateTask().execute();
                break;
            case IncomingHandler.MESSAGE_SHOW_DIALOG:
            {
                // With a camera name the error is shown for that camera, otherwise arg1 is a dialog id
                final String cameraName = (String) msg.obj;
                // A titled dialog is built on the spot, because managed dialogs are cached per id
                // and could not carry a different camera name. An unknown arg1 gives a dialog with
                // only the OK button.
                if(cameraName!=null){
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setPositiveButton(getString(R.string.ok_alertbox), 
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            });
                    switch (msg.arg1) {
                        case IncomingHandler.MESSAGE_NO_CONN_WITH_CAMERA:
                            dialog.setTitle(cameraName);
                            dialog.setMessage(R.string.impossible_conn_camera_msg);
                            break;
                        case IncomingHandler.MESSAGE_CAMERA_ERROR:
                            dialog.setTitle(cameraName);
                            dialog.setMessage(R.string.camera_conn_error_msg);
                            break;
                        default:
                            break;
                    }
                    try{
                        // A BadTokenException, raised when the activity window is gone, is
                        // ignored.
                        dialog.show();
                    }catch (WindowManager.BadTokenException e) {}
                    break;
                }
                // Without a name, arg1 is taken as a dialog id, as with the 11 that processFTPinfo
                // sends.
                this.showDialog(msg.arg1);
                break;
            }
            default:
                break;
        }
	}
	
}
