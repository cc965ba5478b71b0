/*
 * Lets the user edit an on/off alert that arrives as a serializable "Alert" extra. The screen also
 * needs a "ModuleType" extra. The user sets the alert's command with a checkbox and its delay in
 * 15-second steps. The made button writes the command and returns the edited alert with RESULT_OK.
 * In onCreate, the views are referenced first, then the initial state is loaded into them and the
 * display fields, and only then are the click handlers attached.
 */
package com.talvanix.farhodomotica;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.dbentities.Alert;

public class ConfigLoadAlert extends Activity
{
	private static final String LOG_TAG = "ConfigLoadAlert";
	
	private int mModuleType;
	private Alert mAlert;
	/**
	 * Minutes and seconds of the delay as shown on screen. They start from the alert's delay in
	 * setInitalState, and the plus/less handlers keep them in step with it.
	 */
	private Integer mMinuteToDisplay; 
	private Integer mSecondToDisplay;
	
	// Views
	private Button mBmade;
	private TextView mTValertID;
	private TextView mTVcurrentDelayValue;
	private TextView mTVcurrentState;
	private CheckBox mChkBoxonOff;
	private ImageButton mIBplusDelay;
	private ImageButton mIBlessDelay;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.conf_alert_load_menu);
		
		// Get intent Extras
		Intent i = getIntent();
		mModuleType = i.getIntExtra("ModuleType", -1);
		mAlert = (Alert)i.getSerializableExtra("Alert");
		// A missing extra ends the activity before any view or field is touched, so the handlers
		// never run on a null alert.
		if(mModuleType == -1 || mAlert == null)
		{
			finish();
			return;
		}
		
		// Set the menu title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView title = (TextView) findViewById(R.id.textTitle);
        title.setText(R.string.others);
        
        // Set the views
        referenceViews();
		// Must run before the handlers can fire, because the delay handlers unbox mMinuteToDisplay
		// and mSecondToDisplay and would throw on null.
		setInitalState();
		setButtonsActions();
	}
	
	protected void referenceViews()
	{
		// Get the views
		mBmade = (Button)findViewById(R.id.b_alert_load_made);
		mChkBoxonOff = (CheckBox)findViewById(R.id.chkbox_conf_alert_load);
		mIBplusDelay = (ImageButton)findViewById(R.id.ib_alert_plus_delay_load);
		mIBlessDelay = (ImageButton)findViewById(R.id.ib_alert_less_delay_load);
		mTValertID = (TextView)findViewById(R.id.tv_alert_id_load);
		mTVcurrentDelayValue = (TextView)findViewById(R.id.tv_load_delay);
		mTVcurrentState = (TextView)findViewById(R.id.tv_alert_load_act);
		
		mTValertID.setBackgroundResource(R.drawable.rounded_corners);
		mTVcurrentDelayValue.setBackgroundResource(R.drawable.rounded_corners);
		mTVcurrentState.setBackgroundResource(R.drawable.rounded_corners);
	}
	
	private void setButtonsActions()
	{
		// Set buton actions
		// Made button
		mBmade.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				Intent intent = new Intent();
				// The command is read from the checkbox only here: 1 for on, 0 for off, matching
				// how setInitalState reads it back.
				if(mChkBoxonOff.isChecked() == true)
				{
					mAlert.setCommand(1);
				}
				else
				{
					mAlert.setCommand(0);
				}
				// store extras
				intent.putExtra("Alert", mAlert);
				// The result carries the same alert object under the same "Alert" key it arrived
				// with.
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		
		// Plus delay
		mIBplusDelay.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				int delay = mAlert.getDelay();
				// Each delay unit is 15 seconds, so the cap of 239 units is 3585 seconds, shown as
				// 59:45.
				if(delay < 239)
				{
					mAlert.setDelay(++delay);
					
					// Increment the delay value to display
					mSecondToDisplay += 15;
					// Seconds roll over into minutes, for example 0:45 plus one step gives 1:00.
					if(mSecondToDisplay == 60)
					{
						mSecondToDisplay = 0;
						mMinuteToDisplay++;
					}
					// Display the delay value on screen
					mTVcurrentDelayValue.setText(Alert.getDelayToDisplay(mMinuteToDisplay, mSecondToDisplay));
				}
			}
		});
		
		// Less delay
		mIBlessDelay.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				int delay = mAlert.getDelay();
				if(delay > 0)
				{
					mAlert.setDelay(--delay);
					
					// Decrement the delay value to display
					mSecondToDisplay -= 15;
					// Going below zero seconds borrows a minute, for example 1:00 minus one step
					// gives -15, then 0:45.
					if(mSecondToDisplay == -15)
					{
						mSecondToDisplay = 45;
						mMinuteToDisplay--;
					}
					// Display the delay value on screen
					mTVcurrentDelayValue.setText(Alert.getDelayToDisplay(mMinuteToDisplay, mSecondToDisplay));
				}
			}
		});
		
		// ChkBox
		mChkBoxonOff.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				CheckBox chbx = (CheckBox) v;
		        // Only the label changes here; the alert's command is left as loaded until made is
		        // pressed.
		        if(chbx.isChecked() == true)
		        {
		        	mTVcurrentState.setText(R.string.on);
		        }
		        else
		        {
		        	mTVcurrentState.setText(R.string.off);
		        }
			}
		});
	}
	
	private void setInitalState()
	{
		mTValertID.setText("( " + mAlert.getId() + " )");
		int command = mAlert.getCommand();
		// load on off status
		if(command == 1)
		{	
			mTVcurrentState.setText(R.string.on);
			mChkBoxonOff.setChecked(true);
		}
		else
		{
			mTVcurrentState.setText(R.string.off);
			mChkBoxonOff.setChecked(false);
		}
		
		int delay = mAlert.getDelay();
		// Set initial delay value
		if(delay == 0)
		{
			mMinuteToDisplay = 0;
			mSecondToDisplay = 0;
			mTVcurrentDelayValue.setText("00:00");
		}
		else
		{
			// Four units make a minute, so delay 9 gives 2 minutes, and the remainder 1 is turned
			// into seconds by Alert.getSecondToDisplay.
			mMinuteToDisplay = delay / 4;
			mSecondToDisplay = Alert.getSecondToDisplay(delay % 4);
			mTVcurrentDelayValue.setText(Alert.getDelayToDisplay(mMinuteToDisplay, mSecondToDisplay));
		}
	}
}
