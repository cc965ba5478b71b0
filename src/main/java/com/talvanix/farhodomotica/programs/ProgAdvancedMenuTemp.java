/*
 * Shows a heating temperature picker that starts from the "Instruction" extra, steps the value
 * with the plus and less buttons, and returns it as the "Instruction" extra with RESULT_OK. The
 * "heating_units" preference picks the scale: the two Fahrenheit constants step between 33 and 99,
 * and any other value, including the -1 default, steps between 1 and 30 in Celsius. The TextView
 * text is the only place the chosen value lives, so every button parses the number before its
 * first space or checks for "OFF". Cancel finishes without setting a result.
 */
package com.talvanix.farhodomotica.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talvanix.farhodomotica.R;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.Prefs;

/**
 * Menu to set a temperature for a heating module in the advanced scheduling.
 *
 * Values go from 1 to 30 in Celsius degrees or from 33 to 99 in Fahrenheit degrees;
 * anything below is shown as OFF.
 */
public class ProgAdvancedMenuTemp extends Activity {

	private String LOG_TAG = "ProgAdvancedMenuTemp";

	private AlertDialog.Builder mAlertBox;

	private int mUnits;

	// Menu components.
	private Button mBplus, mBless;
	private Button mBmade, mBcancel;
	private TextView mTVinstruction;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.prog_temp_menu);
		createAlertBox();

		// Plus and Less buttons.
		mBplus = (Button) findViewById(R.id.b_prog_plus_temp);
		mBless = (Button) findViewById(R.id.b_prog_less_temp);
		// Initial instruction.
		mTVinstruction = (TextView) findViewById(R.id.tv_prog_menu_temp);
		// Made and Cancel buttons.
		mBmade = (Button) findViewById(R.id.b_prog_made_temp);
		mBcancel = (Button) findViewById(R.id.b_prog_cancel_temp);
		// Rounded borders for the Initial Instruction.
		mTVinstruction.setBackgroundResource(R.drawable.rounded_corners);

		// We received the Instruction with the base temperature setup.
		Intent previousIntent = getIntent();
		// A missing extra gives -1, and the menu closes at once because there is no value to start
		// from.
		int instruction = previousIntent.getIntExtra(
				"Instruction", -1);
		if (instruction == -1) {
			finish();
		}
		else {
			// The listeners are attached before mUnits is read, which is fine because they only
			// read mUnits when a button is clicked.
			setButtonsActions();

			// Units.
			mUnits = Prefs.get(this).getInt("heating_units", -1);

			// Show the Initial Instruction.
			if (mUnits == Constants.HEATING_CL_FAHRENHEIT
					|| mUnits == Constants.HEATING_XP_FAHRENHEIT) {
				// In Fahrenheit, 32 or below counts as off. For example, 32 shows "OFF" and 40
				// shows "40 ºF".
				if (instruction <= 32) {
					mTVinstruction.setText("OFF");
				}
				else {
					mTVinstruction.setText(String.valueOf(instruction) + " \u00baF");
				}
			}
			else {
				// In Celsius, 0 or below is shown as OFF. A starting value above 30 is shown as it
				// is, and plus then leaves it unchanged.
				if (instruction <= 0) {
					mTVinstruction.setText("OFF");
				}
				else {
					mTVinstruction.setText(String.valueOf(instruction) + " \u00baC");
				}
			}
		}
	}

	/**
	 * Alert box creation.
	 */
	private void createAlertBox () {
		mAlertBox = new AlertDialog.Builder(this);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	/**
	 * Make the link between every button and his action code.
	 */
	private void setButtonsActions () {
		mBplus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String auxValue = mTVinstruction.getText().toString();
				// Fahrenheit degrees.
				if (mUnits == Constants.HEATING_CL_FAHRENHEIT
						|| mUnits == Constants.HEATING_XP_FAHRENHEIT) {
					// Plus from OFF jumps straight to the lowest Fahrenheit step, 33.
					if (auxValue.equalsIgnoreCase("OFF")) {
						mTVinstruction.setText(33 + " \u00baF");
					}
					else {
						// Keeps only the number before the space, so "45 ºF" becomes "45".
						auxValue = auxValue.substring(0, auxValue.indexOf(' '));
						// If parsing fails, 33 stays in place and is shown instead of the
						// unreadable text.
						int instructionInt = 33;
						try {
							instructionInt = Integer.parseInt(auxValue);
							// At 99 or above, the click returns early and the text is left
							// unchanged, so 99 is the upper limit.
							if (instructionInt >= 99) {
								return;
							}
							++instructionInt;
						}
						catch (NumberFormatException ne) {
						}
						mTVinstruction.setText(instructionInt + " \u00baF");
					}
				}
				// Celsius degrees.
				else {
					// Plus from OFF jumps straight to 1 ºC.
					if (auxValue.equalsIgnoreCase("OFF")) {
						mTVinstruction.setText(1 + " \u00baC");
					}
					else {
						auxValue = auxValue.substring(0, auxValue.indexOf(' '));
						int instructionInt = 1;
						try {
							instructionInt = Integer.parseInt(auxValue);
							if (instructionInt >= 30) {
								return;
							}
							++instructionInt;
						}
						catch (NumberFormatException ne) {
						}
						mTVinstruction.setText(instructionInt + " \u00baC");
					}
				}
			}
		});

		mBless.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String auxValue = mTVinstruction.getText().toString();
				// Fahrenheit degrees.
				if (mUnits == Constants.HEATING_CL_FAHRENHEIT
						|| mUnits == Constants.HEATING_XP_FAHRENHEIT) {
					// Less does nothing while OFF is shown, so OFF is the lower end.
					if (!auxValue.equalsIgnoreCase("OFF")) {
						auxValue = auxValue.substring(0, auxValue.indexOf(' '));
						try {
							int instructionInt = Integer.parseInt(auxValue);
							// Stepping down from 33 turns the value to OFF rather than 32. For
							// example, 34 becomes 33, and the next click shows OFF.
							if (instructionInt <= 33) {
								mTVinstruction.setText("OFF");
							}
							else {
								--instructionInt;
								mTVinstruction.setText(instructionInt + " \u00baF");
							}
						}
						catch (NumberFormatException ne) {
						}
					}
				}
				// Celsius degrees.
				else {
					if (!auxValue.equalsIgnoreCase("OFF")) {
						auxValue = auxValue.substring(0, auxValue.indexOf(' '));
						try {
							int instructionInt = Integer.parseInt(auxValue);
							// Stepping down from 1 ºC shows OFF rather than 0.
							if (instructionInt <= 1) {
								mTVinstruction.setText("OFF");
							}
							else {
								--instructionInt;
								mTVinstruction.setText(instructionInt + " \u00baC");
							}
						}
						catch (NumberFormatException ne) {
						}
					}
				}
			}
		});

		mBmade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// OFF is returned as 0 for Celsius and 32 for Fahrenheit, the highest values that
				// onCreate shows as OFF.
				int degreesToSet = 0;
				String instructionToCheck = mTVinstruction.getText().toString();
				if (instructionToCheck.equalsIgnoreCase("OFF")) {
					if (mUnits == Constants.HEATING_CL_FAHRENHEIT
							|| mUnits == Constants.HEATING_XP_FAHRENHEIT) {
						degreesToSet = 32;
					}
				}
				else {
					// If parsing fails, degreesToSet keeps its initial 0.
					try {
						degreesToSet = Integer.parseInt(instructionToCheck.substring(0,
								instructionToCheck.indexOf(' ')));
					}
					catch (Exception e) {
					}
				}
				// Send the instruction.
				Intent intent = new Intent();
				intent.putExtra("Instruction", degreesToSet);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		mBcancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				finish();
			}
		});
	}
}
