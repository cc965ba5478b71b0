/*
 * Module configuration menu, opened with a "ModuleType" extra. It shows that module's icon and
 * buttons that start the add, edit and delete zone screens. The heating module also gets a power
 * control button. When the General table asks for it, a password dialog gates the menu. A wrong
 * entry posts SHOW_AGAIN through a Handler, which rebuilds the dialog with a "wrong password"
 * title. Cancelling hides the menu.
 */
package com.talvanix.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvanix.farhodomotica.utils.Constants;



import java.lang.ref.WeakReference;

public class Configuration extends Activity
{
	private final static String LOG_TAG = "Configuration";
	
	//message Handler
	private IncomingHandler mInHandler;
	
	/**
	 * Cast from getApplication in onCreate. It supplies the database that the password lookups
	 * query.
	 */
	private NexhoApplication mApplication = null;
	
	private LinearLayout mLLfullScreen;
	
	private ImageView mIVicon;
	
	private Button mBaddZone;
	private Button mBdelZone;
	private Button mBeditZone;
	private Button mBpwrControl;
	
	/**
	 * Rebuilt on every askForPassword call, so each retry gets a new dialog with its own text
	 * field.
	 */
	AlertDialog.Builder mPasswordDialog;
	
	private int mModuleType;
	
	private AlertDialog.Builder mAlertBox;
	
	/**
	 * Stored installation password read by getConfPwd. The positive button compares the typed text
	 * against it.
	 */
	private String mConfPassword;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        
        setContentView(R.layout.config_actions);
        mApplication = (NexhoApplication)Configuration.this.getApplication();
        
        //Создаем обработчик сообщений
    	this.mInHandler = new IncomingHandler(this);
    	
    	createAlertBox();
    	
		mLLfullScreen = (LinearLayout)findViewById(R.id.ll_conf_actions);
		mIVicon = (ImageView)findViewById(R.id.iv_conf_icon);
		
		mBaddZone = (Button)findViewById(R.id.b_config_add);
		mBeditZone = (Button)findViewById(R.id.b_config_edit);
		mBdelZone = (Button)findViewById(R.id.b_config_rmv);
		mBpwrControl = (Button)findViewById(R.id.b_power_control);
		
		//получаем модуль из которого был запущена 
		Intent i = getIntent();
		mModuleType = i.getIntExtra("ModuleType", -1);
		
		// Without a module type the activity finishes, and the password, icon and buttons are
		// never set up.
		if (mModuleType == -1)
		{
			finish();
		}
		else
		{
			requestPassword();
			setIcon();
			setButtonsActions();
		}
    }
	
	/*************************************************************
     * 
     * This is handler for incoming messages
     * 
     *************************************************************/
    private void handleMessage(Message msg)
    {
    	// Called on the main thread through IncomingHandler. SHOW_ALERTBOX shows the error box,
    	// and SHOW_AGAIN reopens the password prompt in its retry form.
    	switch (msg.what)
    	{
            case Constants.SHOW_ALERTBOX: //error
            	// Showing a dialog on an activity that is finishing fails because its window is
            	// going away, so the show is skipped.
            	if (!Configuration.this.isFinishing())
            		mAlertBox.show();
                break;
                
            case Constants.SHOW_AGAIN: //wrong password
            	askForPassword(false);
            	break;
    	}
    }
	
	/*************************************************************
	 * 
	 * Create and error alert box
	 * 
	 *************************************************************/	
	private void createAlertBox()
	{
		mAlertBox = new AlertDialog.Builder(this);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//just dismiss alert box
				
			}
		});
	}
	
	/*************************************************************
     * 
     * Static incoming Handler class
     * 
     *************************************************************/
    static class IncomingHandler extends Handler
    {
        /**
         * A weak reference lets a queued message outlive the activity without keeping it in
         * memory. Messages that arrive after it is collected are dropped.
         */
        private final WeakReference<Configuration> mActivity; 

        IncomingHandler(Configuration activity) {
            mActivity = new WeakReference<Configuration>(activity);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
        	Configuration activity = mActivity.get();
            if (activity != null)
            {
            	activity.handleMessage(msg);
            }
        }
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    
    }
    
    /**
     * Returns the installationPassword column of the first General row. It returns null when the
     * table is empty or the query throws. The cursor is closed in every path.
     */
    private String getConfPwd()
	{
		Cursor cursor = null;
		try
		{
			String columns[] = {"instalationPassword"};
			
			cursor = mApplication.getDb().query("General", columns, null, null, null, null, null);
			if (cursor.moveToFirst())
			{	
				return cursor.getString(0);
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		
		return null;
	}
    
    /**
     * If the flag in the first General row is 0, the menu opens without a prompt. Any other value
     * loads the stored password and shows the first-time dialog. An empty table shows no prompt,
     * and a query error finishes the activity.
     */
    private void requestPassword()
	{
		Cursor cursor = null;
		
		try
		{
			String columns [] = {"requestPasswdInModuleConf"};
		    cursor = mApplication.getDb().query("General", columns, null, null, null, null, null);
			
			if (cursor != null && cursor.moveToFirst())
			{
				if (cursor.getInt(0) == 0) //no need for password
					return;
				else
				{
					mConfPassword = getConfPwd();
					askForPassword(true);	
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			finish();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}
	
	/**
	 * The firstTime flag only picks the title. The dialog cannot be cancelled, so only its two
	 * buttons close it.
	 */
	private void askForPassword(boolean firstTime)
	{
		//create password edit text
		final EditText editText = new EditText(this);
		editText.setInputType(524464);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		 
		 //create password dialog
		 mPasswordDialog = new AlertDialog.Builder(this);
		 mPasswordDialog.setCancelable(false);
		 if (firstTime)
			 mPasswordDialog.setTitle(R.string.config_pwd);
		 else
			 mPasswordDialog.setTitle(R.string.wrong_pwd);
		 
		 mPasswordDialog.setView(editText);
		 // Cancel hides the whole layout and every button but leaves the activity open.
		 mPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener()
		 {
			 public void onClick(DialogInterface dialog, int which)
		     {
				mLLfullScreen.setVisibility(View.GONE);
				mBaddZone.setVisibility(View.GONE);
				mBdelZone.setVisibility(View.GONE);
				mBeditZone.setVisibility(View.GONE);
				mBpwrControl.setVisibility(View.GONE);
		     }
		  });
		 
		 // A null stored password equals no typed text. A mismatch posts SHOW_AGAIN, so the new
		 // dialog is built after this click finishes. A match just lets the dialog close.
		 mPasswordDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
		 {
		   public void onClick(DialogInterface dialog, int which)
		   {
			  String userPass = editText.getText().toString();
			  if (!userPass.equals(mConfPassword)) //wrong password
			  {
				  mInHandler.sendEmptyMessage(Constants.SHOW_AGAIN);
			  }
		   }
		  });
		 
	     if (!Configuration.this.isFinishing())
	    	 mPasswordDialog.show();
	}

	
	/**
	 * Each zone button passes the module type on to its screen. The power control screen gets no
	 * extra.
	 */
	private void setButtonsActions()
	{
		//add zone
		mBaddZone.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view) {
				
				Intent i = new Intent(Configuration.this, ConfigZone.class);
				i.putExtra("ModuleType", mModuleType);
				startActivity(i);
			}
        });
		
		//edit zone
		mBeditZone.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view) {
				
				Intent i = new Intent(Configuration.this, ConfigEditZone.class);
				i.putExtra("ModuleType", mModuleType);
				startActivity(i);
			}
        });
		
		//delete zone
		mBdelZone.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view) {
				
				Intent i = new Intent(Configuration.this, ConfigDeleteZone.class);
				i.putExtra("ModuleType", mModuleType);
				startActivity(i);
			}
        });
		
		//power control
		mBpwrControl.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view) {
				
				Intent i = new Intent(Configuration.this, HeatingPowerControl.class);
				startActivity(i);
			}
        });
		
		//show power control button only for the heating module
		if (mModuleType == Constants.CLIMATIZACION_CODE)
			mBpwrControl.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Any module code without a dedicated image falls to the default icon.
	 */
	private void setIcon()
	{
		switch (mModuleType)
		{
			case Constants.CLIMATIZACION_CODE: //heating
				mIVicon.setImageResource(R.drawable.img_climatizacion);
				break;
				
			case Constants.ILUMINACION_CODE: //lights
				mIVicon.setImageResource(R.drawable.img_luces);
				break;
				
			case Constants.PERSIANAS_CODE: //blinds
				mIVicon.setImageResource(R.drawable.img_persianas);
				break;
				
			default:
				mIVicon.setImageResource(R.drawable.img_otros_equipos);
				break;
		}
	}
}
