package com.talvanix.farhodomotica;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.dbentities.Alert;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

/**
 * Edits a percentage alert for lights or blinds: the target level, the start delay and, for lights
 * only, whether the command is an absolute level or a relative +/-10 % step.
 */
public class ConfigPercentageAlert extends Activity
{
	private static final String LOG_TAG = "ConfigPercentageAlert";
	
	private int mModuleType;
	private Alert mAlert;
	private boolean initialState; // ignore the first spinner selection event
	private int mPercentageToDisplay;
	private Integer mMinuteToDisplay; 
	private Integer mSecondToDisplay;
	
	// Views
	private Button mBmade;
	private ImageView mIVicon;
	private TextView mTValertID;
	private TextView mTVcurrentPercValue;
	private TextView mTVcurrentDelayValue;
	private ImageButton mIBplusPerc;
	private ImageButton mIBlessPerc;
	private ImageButton mIBplusDelay;
	private ImageButton mIBlessDelay;
	private ImageButton mIB100;
	private ImageButton mIB0;
	private LinearLayout mLLalertPercDelay;
	private Spinner mSpinner;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.conf_alert_perc_menu);
		
		// Get intent Extras
		Intent i = getIntent();
		mModuleType = i.getIntExtra("ModuleType", -1);
		mAlert = (Alert)i.getSerializableExtra("Alert");
		if(mModuleType == -1 || mAlert == null)
		{
			finish();
			return;
		}
		
		// Set the menu title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView title = (TextView) findViewById(R.id.textTitle);
        Zone.setModuleTypeString(mModuleType, title);
        
        // Set the views
        referenceViews();
        // Must come before setInitalState, which both selects and reads the spinner.
        createSpinner();
		// Sets initialState, so the first spinner selection event does not reset the values loaded
		// here.
		setInitalState();
		setButtonsActions();
		setIcon();
	}
	
	private void createSpinner()
	{
		// Create the spinner
		mSpinner = (Spinner)findViewById(R.id.spin_ligths_command_type);
		// Only lights offer the absolute/incremental choice. Other modules keep the spinner hidden
		// and always use absolute mode.
		if(mModuleType == Constants.ILUMINACION_CODE)
		{
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.command_type, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinner.setAdapter(adapter);
			mSpinner.setOnItemSelectedListener(new CommandTypeListener());
		}
		else
		{
			mSpinner.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Maps the on-screen percentage to the command code stored in the alert. Values 20 to 90
	 * follow percentage / 10 + 5, so 50 gives 10. The ends depend on the module: lights use 1 for
	 * 100 % and 2 for off, other modules use 15 and 5. The relative steps are 3 for +10 % and 4
	 * for -10 %. Any unlisted value is treated like 0.
	 */
	protected int getCommandFromValueToDisplay(int percentage)
	{
		int command = 1;
		switch(percentage)
		{
		case 100:
			// If the type of module is lighs
			if(mModuleType == Constants.ILUMINACION_CODE)
			{
				command = 1;
			}
			// if type of module is window
			else
			{
				command = 15;
			}
			break;
		case 90:
			command = 14;
			break;
		case 80:
			command = 13;
			break;
		case 70:
			command = 12;
			break;
		case 60:
			command = 11;
			break;
		case 50:
			command = 10;
			break;
		case 40:
			command = 9;
			break;
		case 30:
			command = 8;
			break;
		case 20:
			command = 7;
			break;
		case 10:
			// If the type of module is lighs
			if(mModuleType == Constants.ILUMINACION_CODE && mSpinner.getSelectedItemPosition() == 1)
			{
				command = 3;
			}
			else
			{
				command = 6;
			}
			break;
		case 0:
			if(mModuleType == Constants.ILUMINACION_CODE)
			{
				command = 2;
			}
			else
			{
				command = 5;
			}
			break;
		case -10:
			command = 4;
			break;
		default:
			if(mModuleType == Constants.ILUMINACION_CODE)
			{
				command = 2;
			}
			else
			{
				command = 5;
			}
		}
		return command;
	}
	
	private void referenceViews()
	{
		// Get the views
		mBmade = (Button)findViewById(R.id.b_alert_perc_made);
		mIBplusPerc = (ImageButton)findViewById(R.id.ib_alert_plus_perc);
		mIBlessPerc = (ImageButton)findViewById(R.id.ib_alert_less_perc);
		mIBplusDelay = (ImageButton)findViewById(R.id.ib_alert_plus_delay);
		mIBlessDelay = (ImageButton)findViewById(R.id.ib_alert_less_delay);
		mIB100 = (ImageButton)findViewById(R.id.ib_alert_perc_100);
		mIB0 = (ImageButton)findViewById(R.id.ib_alert_perc_0);
		mTValertID = (TextView)findViewById(R.id.tv_alert_id_perc);
		mTVcurrentPercValue = (TextView)findViewById(R.id.tv_alert_perc);
		mTVcurrentDelayValue = (TextView)findViewById(R.id.tv_perc_delay);
		mLLalertPercDelay = (LinearLayout)findViewById(R.id.ll_alert_perc_delay);
		mIVicon = (ImageView)findViewById(R.id.iv_alert_perc);
		
		mTValertID.setBackgroundResource(R.drawable.rounded_corners);
		mTVcurrentPercValue.setBackgroundResource(R.drawable.rounded_corners);
		mTVcurrentDelayValue.setBackgroundResource(R.drawable.rounded_corners);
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
				mAlert.setCommand(getCommandFromValueToDisplay(mPercentageToDisplay));
				// Check if the spinner selected item is -> incremental/decremental
				if(mSpinner.getSelectedItemPosition() == 1)
				{
					mAlert.setDelay(-1);
				}				
				// store extras
				intent.putExtra("Alert", mAlert);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		
		// Plus percentage
		mIBplusPerc.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				// Absolute mode: the module is blinds or the first spinner item is selected
				if(mModuleType == Constants.PERSIANAS_CODE || mSpinner.getSelectedItemPosition() == 0)
				{
					// If the % is lower than 100
					if(mPercentageToDisplay < 100)
					{
						// Increment the current % to display
						mPercentageToDisplay += 10;
						// show the % value on screen
						mTVcurrentPercValue.setText(mPercentageToDisplay + " %");
					}
				}
				else // incremental/decremental mode is selected
				{
					// In relative mode the value only toggles between +10 and -10, whose commands
					// are 3 and 4.
					if(mPercentageToDisplay != 10)
					{
						mPercentageToDisplay = 10;
						mTVcurrentPercValue.setText("+10 %");
					}
				}
			}
		});
		
		// Less percentage
		mIBlessPerc.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				// Absolute mode: the module is blinds or the first spinner item is selected
				if(mModuleType == Constants.PERSIANAS_CODE || mSpinner.getSelectedItemPosition() == 0)
				{
					// If the % is bigger than 0
					if(mPercentageToDisplay > 0)
					{
						// Decrement the current % to display
						mPercentageToDisplay -= 10;
						// Check if the % is presented like 0 or OFF
						if(mPercentageToDisplay == 0 && mModuleType == Constants.ILUMINACION_CODE)
						{
							// Show the % value on screen
							mTVcurrentPercValue.setText("OFF");
						}
						else
						{
							// Show the % value on screen
							mTVcurrentPercValue.setText(mPercentageToDisplay + " %");
						}
					}
				}
				else // incremental/decremental mode is selected
				{
					if(mPercentageToDisplay != -10)
					{
						mPercentageToDisplay = -10;
						mTVcurrentPercValue.setText("-10 %");
					}
				}
			}
		});
		
		// 100 % percentage
		mIB100.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				mPercentageToDisplay = 100;
				mTVcurrentPercValue.setText("100 %");
			}
		});
		
		// 0 % percentage
		mIB0.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				mPercentageToDisplay = 0;
				// Check if the module is lights
				if(mModuleType == Constants.ILUMINACION_CODE)
				{
					mTVcurrentPercValue.setText("OFF");
				}
				else
				{
					mTVcurrentPercValue.setText("0 %");
				}
			}
		});
		
		// Plus delay
		mIBplusDelay.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				int delay = mAlert.getDelay();
				// The delay counts 15-second steps. 239 steps is 59:45, the largest value shown.
				if(delay < 239)
				{
					mAlert.setDelay(++delay);
					
					// Increment the delay value to display
					mSecondToDisplay += 15;
					// Seconds stay on 15-second steps between 0 and 45, so exactly 60 carries into
					// the minutes.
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
					// Going below 0 borrows a minute, so 1:00 becomes 0:45.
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
	}
	
	private void setIcon()
	{
		// If it is a light module
		if(mModuleType == Constants.ILUMINACION_CODE)
		{
			mIVicon.setImageResource(R.drawable.img_luces);
		}
		else
		{
			mIVicon.setImageResource(R.drawable.img_persianas);
		}
	}
	
	private void setInitalState()
	{
		initialState = true;
		mTValertID.setText("( " + mAlert.getId() + " )");
		int command = mAlert.getCommand();
		mPercentageToDisplay = Alert.getPercToDisplayFromCommand(command);
		
		// Set perc value
		if(command == 3)
		{
			// Command 3 is the relative +10 % step rather than an absolute level, so it gets its
			// own label.
			mTVcurrentPercValue.setText("+10 %");
		}
		else
		{
			if(mPercentageToDisplay == 0 && mModuleType == Constants.ILUMINACION_CODE)
			{
				mTVcurrentPercValue.setText("OFF");
			}
			else
			{
				mTVcurrentPercValue.setText(mPercentageToDisplay + " %");
			}
		}
		
		// Set the spinner and not show the delay screen
		if((command == 3) || (command == 4))
		{
			// Commands 3 and 4 are relative steps. This selects the incremental item and hides the
			// delay and the 0/100 shortcuts, which only apply to absolute levels.
			mSpinner.setSelection(1);
			mLLalertPercDelay.setVisibility(View.INVISIBLE);
			mIB0.setVisibility(View.INVISIBLE);
			mIB100.setVisibility(View.INVISIBLE);
		}
		
		// Show the delay only when the command is not incremental/decremental
		if(mModuleType == Constants.PERSIANAS_CODE || (mModuleType == Constants.ILUMINACION_CODE && (mSpinner.getSelectedItemPosition() == 0)))
		{
			// There are four 15-second steps per minute. A delay of 9 gives 2 minutes plus 1
			// remaining step.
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
				mMinuteToDisplay = delay / 4;
				mSecondToDisplay = Alert.getSecondToDisplay(delay % 4);
				mTVcurrentDelayValue.setText(Alert.getDelayToDisplay(mMinuteToDisplay, mSecondToDisplay));
			}
		}
	}
	
	public class CommandTypeListener implements AdapterView.OnItemSelectedListener
	{		
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			// Android delivers a selection event when the spinner is first laid out. Skipping that
			// one keeps the values loaded from the alert instead of resetting them below.
			if(initialState == false)
			{
				switch(pos)
				{
				case 0:  //absolute
					mLLalertPercDelay.setVisibility(View.VISIBLE);
					mIB0.setVisibility(View.VISIBLE);
					mIB100.setVisibility(View.VISIBLE);
					// Switching to absolute mode starts from a level of 0 and no delay.
					mPercentageToDisplay = 0;
					mMinuteToDisplay = 0;
					mSecondToDisplay = 0;
					mAlert.setDelay(0);
					// Check if the module is lights
					if(mModuleType == Constants.ILUMINACION_CODE)
					{
						mTVcurrentPercValue.setText("OFF");
					}
					else
					{
						mTVcurrentPercValue.setText("0 %");
					}
					mTVcurrentDelayValue.setText("00:00");
					break;
				default:  //incremental/decremental
					mLLalertPercDelay.setVisibility(View.INVISIBLE);
					mIB0.setVisibility(View.INVISIBLE);
					mIB100.setVisibility(View.INVISIBLE);
					// Switching to relative mode always starts at the +10 % step.
					mPercentageToDisplay = 10;
					mTVcurrentPercValue.setText("+10 %");
					break;
				}				
			}
			else
			{
				initialState = false;
			}
		}

		public void onNothingSelected(AdapterView<?> parent)
		{
			// Do nothing.
		}
	}
}
