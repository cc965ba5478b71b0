/*
 * Lets the user edit the temperature command of one alert, received in the starting intent's
 * "Alert" extra, and returns the edited alert to the caller. onCreate reads the extras and the
 * unit preference, then builds the spinner, loads the starting value and wires the buttons. The
 * spinner and the plus and minus buttons all share mValueTodisplay and mDirectCommand. In direct
 * mode the value is an absolute temperature. In incremental mode it is only +1 or -1. The done
 * button converts that value to a command and finishes with RESULT_OK.
 */
package com.talvanix.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.Prefs;
import com.talvanix.farhodomotica.utils.dbentities.Alert;

public class ConfigTemperatureAlert extends Activity {

	private static final String LOG_TAG = "ConfigTemperatureAlert";
	
	//views
	private Button mBmade;
	private ImageButton mIBplus;
	private ImageButton mIBless;
	private AlertDialog.Builder mAlertBox;
	private TextView mTValertID;
	private TextView mTVcurrentValue;
	
	//spinner 
	private Spinner mSpinner;
	
	/**
	 * Read from the "ModuleType" extra. It is only checked against the -1 default before the
	 * screen is built.
	 */
	private int mModuleType;
	/**
	 * Unit code from preferences. Every branch tests it against the two Fahrenheit constants, and
	 * any other value takes the Celsius path.
	 */
	private int mUnits;
	private Alert mAlert;
	
	/**
	 * True when the value is an absolute temperature and false when it is a +1/-1 step. It selects
	 * the behaviour of the plus and minus buttons.
	 */
	private boolean mDirectCommand = true;
	/**
	 * Working value that the buttons edit and the done button converts. It holds an absolute
	 * degree value in direct mode and 1 or -1 in incremental mode.
	 */
	private int mValueTodisplay;
	/**
	 * Set by setInitalState so that the spinner's first selection callback is swallowed and does
	 * not overwrite the loaded value.
	 */
	private boolean initialState;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView, or the window
        // rejects it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.conf_alert_temp_menu);
        createAlertBox();
        
        Intent i = getIntent();
		
		mModuleType = i.getIntExtra("ModuleType", -1);
		mAlert = (Alert)i.getSerializableExtra("Alert");
		
		// Both extras are required. Without either one the activity closes before any view field
		// is assigned.
		if (mModuleType == -1 || mAlert == null)
		{
			finish();
		}
		else
		{
			//set title
	        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
			TextView tv = (TextView)findViewById(R.id.textTitle);
			tv.setText(R.string.temp);
			
			SharedPreferences prefs = Prefs.get(this);
			mUnits = prefs.getInt("heating_units", -1);

	    	mBmade = (Button)findViewById(R.id.b_alert_temp_made);
	    	mIBplus = (ImageButton)findViewById(R.id.ib_alert_plus_temp);
	    	mIBless = (ImageButton)findViewById(R.id.ib_alert_less_temp);
	    	
	    	mTValertID = (TextView)findViewById(R.id.tv_alert_id);
	    	mTVcurrentValue = (TextView)findViewById(R.id.tv_alert_temp);
	    	
	    	mTValertID.setBackgroundResource(R.drawable.rounded_corners);
	    	mTVcurrentValue.setBackgroundResource(R.drawable.rounded_corners);
	    	
	    	// createSpinner must run before setInitalState, which sets the spinner's selection.
	    	createSpinner();
	    	setInitalState();
	    	setButtonsActions();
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
     * Create spinner and set list options
     * 
     *************************************************************/ 
    private void createSpinner()
    {   	 
        mSpinner = (Spinner)findViewById(R.id.spin_command_type);
        // Создаем адаптер, используя массив из файла ресурсов
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, 
                R.array.command_type, android.R.layout.simple_spinner_item);
        // Определяем разметку для использования при выборе элемента
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Применяем адаптер к элементу spinner
        mSpinner.setAdapter(adapter);
        //set listener
        mSpinner.setOnItemSelectedListener(new CommandTypeListener());
    }
    
    /**
     * Turns the stored command into mValueTodisplay and the label text. The values 1 and -1 are
     * treated as incremental steps, so the spinner moves to position 1 for them.
     */
    private void setInitalState()
    {
    	initialState = true;
    	
    	mTValertID.setText("( " + mAlert.getId() + " )");
    	// The conversion depends on mUnits, so the unit preference must already be loaded.
    	mValueTodisplay = Alert.getTempToDisplayFromCommand(mAlert.getCommand(), mUnits);
  	
    	if (mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT) //farenheit
    	{
    		if (mValueTodisplay != 1 && mValueTodisplay != -1)
    		{
    			// Values at or below freezing show OFF. For example, 32 shows "OFF" and 45 shows
    			// "45 ºF".
    			if (mValueTodisplay <= 32)
    				mTVcurrentValue.setText("OFF");
    			else
    				mTVcurrentValue.setText(mValueTodisplay + " ºF");
    		}
    		else
    		{
    			mTVcurrentValue.setText(mValueTodisplay == 1 ? "+1 ºF" : "-1 ºF");
    		}
    			
    	}
    	else //celsius
    	{
    		if (mValueTodisplay != 1 && mValueTodisplay != -1)
    		{
    			if (mValueTodisplay <= 0)
    				mTVcurrentValue.setText("OFF");
    			else
    				mTVcurrentValue.setText(mValueTodisplay + " ºC");
    		}
    		else
    		{
    			mTVcurrentValue.setText(mValueTodisplay == 1 ? "+1 ºC" : "-1 ºC");
    		}
    	}	
    	
    	//change to inc or dec mode
    	if (	mValueTodisplay == 1 ||
    			mValueTodisplay == -1
    	)
    	{
    		mSpinner.setSelection(1);
    		mDirectCommand = false;
    	}
    }

    /*************************************************************
     * 
     * Set on click events listeners
     * 
     *************************************************************/ 
    private void setButtonsActions()
    {
    	// Done button. It wraps the converted command in a new Alert with the same id and returns
    	// it as RESULT_OK with the "Alert" extra.
    	mBmade.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view) 
			{
				int command = getCommandFromCurrentValue(mValueTodisplay);
				// Send back new alert value
	            Intent intent = new Intent();
	            intent.putExtra("Alert", new Alert(mAlert.getId(), command, -1, true));
	            setResult(Activity.RESULT_OK,intent);
	            finish();
			}
        });

    	mIBplus.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view) 
			{
				// Direct Fahrenheit values climb one degree per press up to 99. In incremental
				// mode the value is forced to +1.
				if (mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT) //farenheit
				{
					if (mDirectCommand)
					{
						if (mValueTodisplay < 99)
						{
							mValueTodisplay++;
						
							mTVcurrentValue.setText(mValueTodisplay + " ºF");
						}
					}
					else //incremental command
					{
						if (mValueTodisplay != 1)
						{
							mValueTodisplay = 1;
							
							mTVcurrentValue.setText("+1 ºF");
						}
					}
				}
				else //celsius
				{
					if (mDirectCommand)
					{
						// Direct Celsius values stop at 30. A press at 30 leaves both the value
						// and the label unchanged.
						if (mValueTodisplay < 30)
						{
							mValueTodisplay++;
							
							mTVcurrentValue.setText(mValueTodisplay + " ºC");
						}
					}
					else //incremental command
					{
						if (mValueTodisplay != 1)
						{
							mValueTodisplay = 1;
							
							mTVcurrentValue.setText("+1 ºC");
						}
					}
				}
			}
        });
    	
    	mIBless.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view) 
			{
				if (mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT) //farenheit
				{
					if (mDirectCommand)
					{
						// Above 33 the value drops one degree. At 33 or below it snaps to 32 and
						// shows OFF. For example, 34 becomes 33, and 33 becomes 32 "OFF".
						if (mValueTodisplay > 33)
						{
							mValueTodisplay--;
							mTVcurrentValue.setText(mValueTodisplay + " ºF");
						}
						else
						{
							mValueTodisplay = 32;
							mTVcurrentValue.setText("OFF");
						}
					}
					else //incremental command
					{
						if (mValueTodisplay != -1)
						{
							mValueTodisplay = -1;
							
							mTVcurrentValue.setText("-1 ºF");
						}
					}
				}
				else //celsius
				{
					if (mDirectCommand)
					{
						// Celsius stops at 5 and has no OFF step, so a press at 5 does nothing.
						if (mValueTodisplay > 5)
						{
							mValueTodisplay--;
							
							mTVcurrentValue.setText(mValueTodisplay + " ºC");
						}
					}
					else //incremental command
					{
						if (mValueTodisplay != -1)
						{
							mValueTodisplay = -1;
							
							mTVcurrentValue.setText("-1 ºC");
						}
					}
				}
			}
        });
    }

    /**************************************************************************
    *
    * Получаем Command из значения mValueTodisplay
    *
    **************************************************************************/
    protected int getCommandFromCurrentValue(int value)
    {
	    // Absolute values pass through unchanged (22 returns 22). Only the step values are
	    // remapped: 1 becomes 3 and -1 becomes 4.
	    int command = value;
	
	    switch (command)
	    {
		    case 1: //+1
			    command = 3;
			    break;
		
		    case -1: //-1
			    command = 4;
			    break;
	    }

	    return command;
    }
    
    /***************************************************************************
     * 
     * Command type change listener
     * 
     ***************************************************************************/
    public class CommandTypeListener implements AdapterView.OnItemSelectedListener 
	{
		
    	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
		{
    		// The first callback after setup only clears the flag. Later choices reset the value:
    		// position 0 sets the direct default of 41 ºF or 5 ºC, and any other position sets a
    		// +1 step.
    		if (!initialState)
    		{
	    		if (pos == 0) //static command
	    		{
	    			if (mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT) //farenheit
	    			{
	    				mValueTodisplay = 41;
	    				
	    				mTVcurrentValue.setText("41 ºF");
	    			}	
	    			else //celsius
	    			{
	    				mValueTodisplay = 5;
	    				
	    				mTVcurrentValue.setText("5 ºC");
	    			}		
	    			
	    			mDirectCommand = true;
	    		}
	    		else //incremental command
	    		{
	    			mValueTodisplay = 1;
	    			mDirectCommand = false;
	    			
	    			if (mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT) //farenheit
	    				mTVcurrentValue.setText("+1 ºF");
	    			else //celsius
	    				mTVcurrentValue.setText("+1 ºC");
	    		}
    		}
    		else
    		{
    			initialState = false;
    		}
			
		}
		
		public void onNothingSelected(AdapterView<?> parent) {
		  // Ничего не делаем
		}
	}
}
