package com.talvanix.farhodomotica.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ToggleButton;

import com.talvanix.farhodomotica.R;

/**
 * Menu to choose, in the advanced scheduling, whether a load is turned on or off.
 *
 * The chosen Instruction is 1 for on and 2 for off.
 */
public class ProgAdvancedMenuLoad extends Activity {

	private static final String LOG_TAG = "ProgAdvancedMenuLoad";

	private AlertDialog.Builder mAlertBox;

	// Menu components.
	private ToggleButton mTBonOff;
	private Button mBdone, mBcancel;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar must be removed before setContentView, because requestWindowFeature has no
		// effect once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.prog_load_menu);
		createAlertBox();

		// We received the initial Instruction.
		Intent previousIntent = getIntent();
		int instruction = previousIntent.getIntExtra(
				"Instruction", -1);
		// -1 means the extra is missing, so the activity closes without setting a result and the
		// caller receives RESULT_CANCELED.
		if (instruction == -1) {
			finish();
		}
		else {
			// ToggleButton turned on or off.
			mTBonOff = (ToggleButton) findViewById(R.id.tb_prog_load);

			// Done and Cancel buttons.
			mBdone = (Button) findViewById(R.id.b_prog_load_made);
			mBcancel = (Button) findViewById(R.id.b_prog_load_cancel);

			// Show the initial Instruction.
			if (instruction == 1) {
				// Only 1 shows on; 2 and any other received value show off.
				mTBonOff.setChecked(true);
			}
			else {
				mTBonOff.setChecked(false);
			}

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
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	/**
	 * Make the link between every button and his action code.
	 */
	private void setButtonsActions () {
		mBdone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int instruction;
				// Checked maps back to 1 and unchecked to 2, the same codes read in onCreate.
				if (mTBonOff.isChecked()) {
					instruction = 1;
				}
				else {
					instruction = 2;
				}
				Intent intent = new Intent();
				intent.putExtra("Instruction", instruction);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		mBcancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No result is set, so the caller receives RESULT_CANCELED with no Instruction.
				finish();
			}
		});
	}
}
