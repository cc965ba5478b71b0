package com.talvanix.farhodomotica.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvanix.farhodomotica.R;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.DirectMessage;

/**
 * Menu to set a percentage for a light or blinds module in the advanced scheduling.
 *
 * The percentage changes in steps of ten, or can be set straight to zero or a hundred.
 */
public class ProgAdvancedMenuPercentage extends Activity {

	private static final String LOG_TAG = "ProgAdvancedMenuPercentage";

	private AlertDialog.Builder mAlertBox;

	private int mModuleType;
	private int mPercentage;

	// Menu components.
	private ImageView mMenuIcon;
	private Button mBplus, mBless, mBzero, mBhundred;
	private Button mBmade, mBcancel;
	private TextView mTVpercentage;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.prog_perc_menu);
		createAlertBox();

		// We received the ModuleType and the Instruction with the percentage setup.
		Intent previousIntent = getIntent();
		mModuleType = previousIntent.getIntExtra("ModuleType", -1);
		int instruction = previousIntent.getIntExtra(
				"Instruction", -1);
		// If either extra is missing, the activity closes without a result, and the views and
		// listeners are never set up.
		if (mModuleType == -1 || instruction == -1) {
			finish();
		}
		else {
			// The decoded percentage is the base that the plus, minus, zero and hundred buttons
			// change.
			mPercentage = DirectMessage.codeToPercentage(instruction);

			// Menu icon.
			mMenuIcon = (ImageView) findViewById(R.id.iv_prog_perc_menu);
			// Buttons +, -, 0 and 100 %.
			mBplus = (Button) findViewById(R.id.b_prog_plus_perc);
			mBless = (Button) findViewById(R.id.b_prog_less_perc);
			mBzero = (Button) findViewById(R.id.b_prog_zero);
			mBhundred = (Button) findViewById(R.id.b_prog_hundred);
			// Percentage.
			mTVpercentage = (TextView) findViewById(R.id.tv_prog_percentage);
			// Made and Cancel buttons.
			mBmade = (Button) findViewById(R.id.b_prog_made_perc);
			mBcancel = (Button) findViewById(R.id.b_prog_cancel_perc);
			// Rounded borders for the Percentage.
			mTVpercentage.setBackgroundResource(R.drawable.rounded_corners);

			// Show the Initial Instruction.
			mTVpercentage.setText(DirectMessage.getTextualInstruction(mModuleType, instruction, null));

			setIconAndTitle();
			setButtonsActions();
		}
	}

	/**
	 * Alert box creation.
	 */
	private void createAlertBox () {
		mAlertBox = new AlertDialog.Builder(this);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
			}
		});
	}

	/**
	 * Align the right icon and title to the right module type.
	 */
	private void setIconAndTitle () {
		// Any module type other than ILUMINACION_CODE gets the blinds icon.
		if (mModuleType == Constants.ILUMINACION_CODE) {
			// Light.
			mMenuIcon.setImageResource(R.drawable.img_luces);
		}
		else {
			// Blinds.
			mMenuIcon.setImageResource(R.drawable.img_persianas);
		}
	}

	/**
	 * Make the link between every button and his action code.
	 */
	private void setButtonsActions () {
		mBplus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// Steps stop at the upper bound, for example 90 becomes 100 and further presses
				// change nothing.
				if (mPercentage < 100) {
					mPercentage = mPercentage + 10;
					mTVpercentage.setText(mPercentage + " %");
				}
			}
		});

		mBless.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				if (mPercentage > 0) {
					mPercentage = mPercentage - 10;
					// Lights.
					if (mPercentage == 0 && mModuleType == Constants.ILUMINACION_CODE) {
						mTVpercentage.setText("OFF");
					}
					// Blinds.
					else {
						mTVpercentage.setText(mPercentage + " %");
					}
				}
			}
		});

		mBzero.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// Lights.
				if (mModuleType == Constants.ILUMINACION_CODE) {
					mTVpercentage.setText("OFF");
				}
				// Blinds.
				else {
					mTVpercentage.setText("0 %");
				}

				// This uses the same display rule as the minus button, so lights read OFF and
				// blinds read "0 %".
				mPercentage = 0;
			}
		});

		mBhundred.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				mPercentage = 100;
				mTVpercentage.setText("100 %");
			}
		});

		mBmade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// The module type is passed with the percentage, so the code is built for the kind
				// of module being set.
				int instruction = DirectMessage.percentageToCode(mPercentage, mModuleType);
				Intent intent = new Intent();
				intent.putExtra("Instruction", instruction);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		mBcancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// No result is set, so the caller receives RESULT_CANCELED.
				finish();
			}
		});
	}
}
