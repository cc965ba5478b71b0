/*
 * Lets the user build a day's motion-alarm schedule for a camera as up to six back-to-back time
 * blocks, drawn to scale on a horizontal bar. The checked box in mChkBlockList picks which entry
 * of mSchedColorBlockArray the two 15-minute time pickers edit. Accepted time changes push the
 * neighbouring blocks so they don't overlap. Save writes the blocks to the LastProgramBlock table,
 * then SetAlarmScheduleTask builds all seven days, sends them to the camera and, on HTTP 200,
 * stores the selected days and posts Constants.FINISH to close the screen. On HTTP 401 the user is
 * asked for a password, and CheckPassTask tests it before the schedule task is run again.
 */
package com.talvanix.farhodomotica.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talvanix.farhodomotica.DataBaseHelper;
import com.talvanix.farhodomotica.NexhoApplication;
import com.talvanix.farhodomotica.R;
import com.talvanix.farhodomotica.programs.ScheduleBlock;
import com.talvanix.farhodomotica.programs.ScheduleColorBlock;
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

public class ProgAdvancedMenu extends Activity {

	
	private final static String LOG_TAG = "ProgAdvancedMenu";
	private static final int START_TIME_DIALOG_ID = 0;
	private static final int END_TIME_DIALOG_ID = 1;
	private static final int DIALOG_WRONG_TIME = 2;
	private static final int DIALOG_NO_CONNECTION_WITH_CAMERA = 3;
	/**
	 * Unlike the other dialog ids, this one has no case in onCreateDialog: both tasks'
	 * onProgressUpdate send it to askForCameraPassword instead of showDialog.
	 */
	private final int DIALOG_REQUEST_PWD = 4;
	private final int DIALOG_CAMERA_ERROR = 5;
	/**
	 * Used both as the programType key of the LastProgramBlock row and as the type given to each
	 * ScheduleBlock built in referenceViews.
	 */
	private final int CAMERA_TYPE = 232;
	
	private NexhoApplication mApplication = null;
	
	/**
	 * One checkable label per block, in the same index order as mSchedColorBlockArray. Enabled
	 * means the block is in use. The checked one is the block the time pickers edit, and
	 * setCheckedState keeps at most one checked.
	 */
	private CheckedTextView[] mChkBlockList;
	private int mStartHour, mStartMin;
	/**
	 * mEndHour may hold 24 when a block ends at midnight; it is turned into 0 only before handing
	 * it to a time picker.
	 */
	private int mEndHour, mEndMin;
	private TextView mTVstartTime, mTVendTime;
	private TextView mTVdayName;  //day under consideration
	/**
	 * Pixels per hour and per minute on the drawn bar, set by setValuesToDraw and used by
	 * drawBlockBar to turn times into widths and margins.
	 */
	private float mHourWidth, m1MinuteWidth;
	private List<Integer> mSelectedDays;
	private int mStrokeMargin_px;
	/**
	 * mAllDisabled is true once no block is in use (after Less removes block 0, or when Load finds
	 * an empty first block). mAllEnabled is set when Plus enables block 5 and cleared by Less.
	 */
	private boolean mAllDisabled, mAllEnabled;
	private TimePickerDialog15By15 mTPD_startTime, mTPD_endTime;
	/**
	 * Command written into every ScheduleBlock and every CameraProgramDay block; both the
	 * constructor and setDefaultInstruction set it to 1.
	 */
	private int mDefaultInstruction;
	private IncomingHandler mInHandler;
	private ScheduleColorBlock[] mSchedColorBlockArray;
	private Camera mCamera;
	/**
	 * Stored program for this camera's IP address, read in initialState; stays null when none
	 * exists.
	 */
	private CameraProgram mCameraProgram;
	
	
	/**
	 * Only the arrays are sized here; their six entries are filled in referenceViews, because
	 * findViewById needs the content view set in onCreate.
	 */
	public ProgAdvancedMenu() {
		
		super();
		mDefaultInstruction = 1;
		mChkBlockList = new CheckedTextView[6];
		mSchedColorBlockArray = new ScheduleColorBlock[6];
	}
	
	/**
	 * The order of calls matters. The extras must be read before initialState uses mCamera and
	 * mSelectedDays. Views must be referenced and draw metrics set before initialState draws the
	 * bar. The pickers are built last so they open at the times initialState loaded.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires custom title features to be requested before setContentView; the title
		// layout itself is set after it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.camera_program_advanced_menu);
		mApplication =  (NexhoApplication) getApplication();
		mInHandler = new IncomingHandler(this);
		
		// May call finish() when the Camera or Days extra is missing; the rest of onCreate still
		// runs.
		getExtras();
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		final TextView title = (TextView) findViewById(R.id.textTitle);
		title.setText(getString(R.string.sensor_camera));
		
		setDefaultInstruction();
		
		referenceViews();
		
		setValuesToDraw();
		
		setButtonsActions();
		
		// The day name is filled in only when exactly one day was selected.
		if(mSelectedDays.size() == 1) {
			mTVdayName.setText(getDayString(mSelectedDays.get(0)));
		}
		
		initialState();
		
		// Instantiate Time Picker Dialogues
		mTPD_startTime = new TimePickerDialog15By15(ProgAdvancedMenu.this, mStartTimeSetListener, mStartHour, mStartMin, true);
		// Built from mStartHour/mStartMin as set by initialState, so the start picker opens at
		// block 0's start.
		mTPD_startTime = new TimePickerDialog15By15(ProgAdvancedMenu.this, mStartTimeSetListener, mStartHour, mStartMin, true);
		// A TimePicker has no hour 24, so a block ending at 24:00 opens the end picker at 00:00;
		// mEndListener maps 00:00 back to 24.
		if(mEndHour == 24) {
			mEndHour = 0;
			mEndMin = 0;
		}
		mTPD_endTime = new TimePickerDialog15By15(ProgAdvancedMenu.this, mEndTimeSetListener, mEndHour, mEndMin, true);
	}
	/**
	 * With the showDialog API the framework caches each dialog by id, so the two time pickers are
	 * the same objects that updateDisplayAndTime and the listeners later call updateTime on. If
	 * the window token is gone, null is returned and nothing is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		try {
			switch(id)
			{
				case START_TIME_DIALOG_ID:
					return mTPD_startTime;
					
				case END_TIME_DIALOG_ID:
					return mTPD_endTime;
				
				case DIALOG_WRONG_TIME:
					return new AlertDialog.Builder(this).
						setCancelable(false).
						setTitle(R.string.time_error).
						setMessage(R.string.time_not_valid).                  
						setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
							// An empty handler is enough: the alert closes on the button press and
							// the rejected time has already been reset in the picker.
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).
						create();
					
				case DIALOG_NO_CONNECTION_WITH_CAMERA:
					return new AlertDialog.Builder(this).
						setCancelable(false).
						setTitle(R.string.impossible_conn_camera_title).
						setMessage(R.string.impossible_conn_camera_msg).                  
						setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).
						create();

				case DIALOG_CAMERA_ERROR:
			     return new AlertDialog.Builder(this).
		         	setCancelable(false).
		            setTitle(R.string.camera_conn_error_title).
		            setMessage(R.string.camera_conn_error_msg).                  
		            setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                }
		            }).
		            create();

				default:
					return null;
			}
		} catch(WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Builds a new password prompt on each call. Accept starts CheckPassTask with message code 20,
	 * which handleMessage answers by running SetAlarmScheduleTask again. Cancel does nothing, so
	 * the schedule is not sent.
	 */
	private void askForCameraPassword() {
		
		final AlertDialog.Builder passwordDialog = new AlertDialog.Builder(this);
		final EditText editText = new EditText(this);
		
		editText.setInputType(524464);
		// The transformation masks the typed characters while the text is still read in full by
		// getText.
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
    	passwordDialog.setView(editText);
    	passwordDialog.setTitle(R.string.camera_pwd);
    	passwordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
    	});
        passwordDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            			
            			String pwd = editText.getText().toString();
            			
    					//Check password in a new thread; 20 = set alarm schedule afterwards
    					CheckPassTask checkPassTask = new CheckPassTask();
    					checkPassTask.setPwd(pwd);
    					checkPassTask.execute(20);
                    }
                });
        // Set visible
        if (!isFinishing()) {
    		// Both tasks can call this from onProgressUpdate while the activity is closing, and
    		// showing a dialog on a finishing activity can fail.
    		passwordDialog.show();
        }
	}
	
	/**
	 * Resets the editor to a single block, 00:00 to 01:00, with the default instruction. It marks
	 * blocks 1 to 5 undefined, redraws, and leaves only the first box enabled and checked. It sets
	 * the on-screen times but not the pickers, which onCreate builds afterwards from mStartHour
	 * and mEndHour.
	 */
	private void defaultInitialState() {
		
		mStartHour = 0;
		mStartMin = 0;
		updateDisplay(mStartHour, mStartMin, mTVstartTime);
		mEndHour = 1;
		mEndMin = 0;
		updateDisplay(mEndHour, mEndMin, mTVendTime);
		
		//Set other blocks to undefined
		mSchedColorBlockArray[1].setDefined(false);
		mSchedColorBlockArray[2].setDefined(false);
		mSchedColorBlockArray[3].setDefined(false);
		mSchedColorBlockArray[4].setDefined(false);
		mSchedColorBlockArray[5].setDefined(false);
		
		mSchedColorBlockArray[0].getScheduleBlock().setValues(mDefaultInstruction, mStartHour, mStartMin, mEndHour, mEndMin, true);
		updateInstructionText(mSchedColorBlockArray[0]);
		
		drawBlockBar();
		disableBlocks(true);
	}
	
	/**
	 * Changes only the check boxes. firstEnabled decides whether block 0 stays usable, and blocks
	 * 1 to 5 are always disabled and unchecked. The defined flags of the blocks are left as they
	 * are.
	 */
	private void disableBlocks(boolean firstEnabled) {
		
		if(firstEnabled) {
			mChkBlockList[0].setEnabled(true);
			mChkBlockList[0].setChecked(true);
		}
		else {					
			mChkBlockList[0].setEnabled(false);
			mChkBlockList[0].setChecked(false);
		}
		
		for(int i=1; i<6; i++) {
			mChkBlockList[i].setChecked(false);
			mChkBlockList[i].setEnabled(false);
		}
	}
	
	/**
	 * Sizes each defined block's image by its duration and places it by its start time as a left
	 * margin. Example at density 1: hour 11.458 px, minute 0.191 px. A block 01:30 to 03:15 gives
	 * hours 2 and minutes -15, which becomes 1 h 45 min, so the width is 20 px. The start is 17.19
	 * px, which becomes 17, so the margin is 18.
	 */
	private void drawBlockBar() {
		
		boolean lastDefinedBlock = true;
		for(int i=5; i>=0; i--) {
			if(mSchedColorBlockArray[i].isDefined()) {
				int totalHours = mSchedColorBlockArray[i].scheduleBlock.finishHour -
									mSchedColorBlockArray[i].scheduleBlock.initHour;
				
				int totalMinTime = mSchedColorBlockArray[i].scheduleBlock.finishMinute -
									mSchedColorBlockArray[i].scheduleBlock.initMinute;
				
				if(totalMinTime < 0) {
					totalHours--;
					totalMinTime += 60;
				}
				
				float fInitPos = mSchedColorBlockArray[i].scheduleBlock.initHour * mHourWidth +
										(mSchedColorBlockArray[i].scheduleBlock.initMinute * m1MinuteWidth);
				
				int initPos = (int)fInitPos;
				
				// The loop walks from block 5 down, so the first defined block met is the last one
				// on the bar. It gets its exact width, and each earlier block gets one extra pixel
				// so no gap shows where it meets the next block's start.
				if (lastDefinedBlock) {
					RelativeLayout.LayoutParams blockControlWidth = new RelativeLayout.LayoutParams(
							(int)((totalHours * mHourWidth) +	(totalMinTime * m1MinuteWidth)), RelativeLayout.LayoutParams.FILL_PARENT);
					blockControlWidth.setMargins(initPos + 1, mStrokeMargin_px, 0, mStrokeMargin_px);
					mSchedColorBlockArray[i].getColorImageView().setLayoutParams(blockControlWidth);
					lastDefinedBlock = false;
				} else {
					RelativeLayout.LayoutParams blockControlWidth = new RelativeLayout.LayoutParams(
							((int)((totalHours * mHourWidth) +	(totalMinTime * m1MinuteWidth)) + 1), RelativeLayout.LayoutParams.FILL_PARENT);
					blockControlWidth.setMargins(initPos + 1, mStrokeMargin_px, 0, mStrokeMargin_px);
					mSchedColorBlockArray[i].getColorImageView().setLayoutParams(blockControlWidth);
				}
			}
		}
		
	}
		
	/**
	 * Days are numbered from 0 for Monday to 5 for Saturday. Any other value, including 6, gives
	 * Sunday, which matches the 0-to-6 day loop in SetAlarmScheduleTask.
	 */
	private String getDayString(int id) {
		String sDay;
		switch(id) {
			case 0:
				sDay = getString(R.string.monday);
				break;
			case 1:
				sDay = getString(R.string.tuesday);
				break;
			case 2:
				sDay = getString(R.string.wednesday);
				break;
			case 3:
				sDay = getString(R.string.thursday);
				break;
			case 4:
				sDay = getString(R.string.friday);
				break;
			case 5:
				sDay = getString(R.string.saturday);
				break;
			default:
				sDay = getString(R.string.sunday);
				break;
		}
		return sDay;
	}
	
	/**
	 * The launching intent must carry an Integer list "Days" and a serialized Camera "Camera"; if
	 * either is absent the activity asks to finish.
	 */
	private void getExtras() {
		
		Intent i = getIntent();
		mSelectedDays = i.getIntegerArrayListExtra("Days");
		mCamera = (Camera) i.getSerializableExtra("Camera");
		
		if(mCamera == null || mSelectedDays == null) {
			finish();
		}
	}
	
	/**
	 * Returns the first checked block, or 0 when none is checked, so with nothing selected the
	 * pickers act on block 0.
	 */
	private int getCurrentBlockID() {
		
		for(int i = 0; i < 6; i++) {
			if(mChkBlockList[i].isChecked())
				return i;
		}
		return 0;
	}
	
	/**
	 * Counts the defined blocks from index 0 up to the first undefined one, and returns 6 when all
	 * are defined. The count is only right while defined blocks form an unbroken prefix, which
	 * Plus and Less keep by adding and removing at the end.
	 */
	private int getNumberOfDefinedBlocks() {
		
		int i;
		for(i=0; i<6; i++) {
			if(!mSchedColorBlockArray[i].isDefined())
				return i;
		}
		return i;
	}

	/**
	 * A stored day is shown only when exactly one day is being edited and the stored program has a
	 * row for it; any other case starts from the one-hour default. setCurrentState fetches that
	 * day row again itself.
	 */
	private void initialState() {
		
		String ip = mCamera.getIpAddress();
		mCameraProgram = mApplication.getDbHelper().getCameraProgram(ip);
		
		if((mCameraProgram == null) || (mSelectedDays.size() != 1)) {
			defaultInitialState();
		}
		else {
			//Update program for day selected
			int day = mSelectedDays.get(0);
			CameraProgramDay progDay = mApplication.getDbHelper().getCameraProgramDay(mCameraProgram.getId(), day);
			if(progDay != null) {
				setCurrentState();
			}
			else {
				defaultInitialState();
			}
		}
	}
	
	/**
	 * Called on block blockID after block blockID+1's start has changed. If timeDiff between the
	 * next block's start and this block's finish is negative, this block's finish is moved to that
	 * start. If its start then gives a timeDiff of zero or less, setMinimumInitTime is called.
	 * Returning true lets the caller go on to the block before; false means nothing changed and
	 * the cascade stops.
	 */
	private boolean moveToLeft(int blockID) {
		
		int initHourNextBlock = mSchedColorBlockArray[blockID + 1].scheduleBlock.initHour;
		int initMinNextBlock = mSchedColorBlockArray[blockID + 1].scheduleBlock.initMinute;
		
		if(ScheduleBlock.timeDiff(initHourNextBlock,
				 					initMinNextBlock,
				 					mSchedColorBlockArray[blockID].scheduleBlock.finishHour,
				 					mSchedColorBlockArray[blockID].scheduleBlock.finishMinute) < 0) {
			mSchedColorBlockArray[blockID].scheduleBlock.setFinishTime(initHourNextBlock, initMinNextBlock);
			
			if(ScheduleBlock.timeDiff(initHourNextBlock,
									initMinNextBlock,
									mSchedColorBlockArray[blockID].scheduleBlock.initHour,
									mSchedColorBlockArray[blockID].scheduleBlock.initMinute) <= 0) {
				mSchedColorBlockArray[blockID].scheduleBlock.setMinimumInitTime();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Mirror of moveToLeft for the block after a finish time changed. If timeDiff from the
	 * previous block's finish to this block's start is positive, this block's start is moved to
	 * that finish. If its own finish then gives a timeDiff of zero or more, setMinimumFinishTime
	 * is called. The return value controls whether the caller's loop goes on to the next block.
	 */
	private boolean moveToRigth(int blockID) {
		
		int finishHourCurrentBlock = mSchedColorBlockArray[blockID-1].scheduleBlock.finishHour;
		int finishMinCurrentBlock = mSchedColorBlockArray[blockID-1].scheduleBlock.finishMinute;
		
		if(ScheduleBlock.timeDiff(finishHourCurrentBlock,
				 					finishMinCurrentBlock,
				 					mSchedColorBlockArray[blockID].scheduleBlock.initHour,
				 					mSchedColorBlockArray[blockID].scheduleBlock.initMinute) > 0) {
			mSchedColorBlockArray[blockID].scheduleBlock.setInitTime(finishHourCurrentBlock, finishMinCurrentBlock);
			
			if(ScheduleBlock.timeDiff(finishHourCurrentBlock,
									finishMinCurrentBlock,
									mSchedColorBlockArray[blockID].scheduleBlock.finishHour,
									mSchedColorBlockArray[blockID].scheduleBlock.finishMinute) >= 0) {
				mSchedColorBlockArray[blockID].scheduleBlock.setMinimumFinishTime();
			}
			return true;
		}
		return false;
	}

	/**
	 * Pairs each of the six check boxes with a ScheduleColorBlock that holds a ScheduleBlock, its
	 * colour image, layout and legend. The first ScheduleBlock argument runs 0 to 5 in array
	 * order.
	 */
	private void referenceViews() {
		
		mChkBlockList[0] = (CheckedTextView) findViewById(R.id.chktv1);
		mChkBlockList[1] = (CheckedTextView) findViewById(R.id.chktv2);
		mChkBlockList[2] = (CheckedTextView) findViewById(R.id.chktv3);
		mChkBlockList[3] = (CheckedTextView) findViewById(R.id.chktv4);
		mChkBlockList[4] = (CheckedTextView) findViewById(R.id.chktv5);
		mChkBlockList[5] = (CheckedTextView) findViewById(R.id.chktv6);
		
		mTVstartTime = (TextView) findViewById(R.id.tv_prog_adv_start_time);
		mTVendTime = (TextView) findViewById(R.id.tv_prog_adv_end_time);
		mTVdayName = (TextView) findViewById(R.id.tv_prog_adv_menu_day_name);
		
		mSchedColorBlockArray[0] = new ScheduleColorBlock(new ScheduleBlock(0, CAMERA_TYPE, mDefaultInstruction),
													((ImageView) findViewById(R.id.tv_prog_color_block1)),
													(LinearLayout)findViewById(R.id.ll_prog_block1),
													(TextView) findViewById(R.id.tv_prog_block_legend1));
		
		mSchedColorBlockArray[1] = new ScheduleColorBlock(new ScheduleBlock(1, CAMERA_TYPE, mDefaultInstruction),
													((ImageView) findViewById(R.id.tv_prog_color_block2)),
													(LinearLayout)findViewById(R.id.ll_prog_block2),
													(TextView) findViewById(R.id.tv_prog_block_legend2));
		
		mSchedColorBlockArray[2] = new ScheduleColorBlock(new ScheduleBlock(2, CAMERA_TYPE, mDefaultInstruction),
													((ImageView) findViewById(R.id.tv_prog_color_block3)),
													(LinearLayout)findViewById(R.id.ll_prog_block3),
													(TextView) findViewById(R.id.tv_prog_block_legend3));
		
		mSchedColorBlockArray[3] = new ScheduleColorBlock(new ScheduleBlock(3, CAMERA_TYPE, mDefaultInstruction),
													((ImageView) findViewById(R.id.tv_prog_color_block4)),
													(LinearLayout)findViewById(R.id.ll_prog_block4),
													(TextView) findViewById(R.id.tv_prog_block_legend4));
		
		mSchedColorBlockArray[4] = new ScheduleColorBlock(new ScheduleBlock(4, CAMERA_TYPE, mDefaultInstruction),
													((ImageView) findViewById(R.id.tv_prog_color_block5)),
													(LinearLayout)findViewById(R.id.ll_prog_block5),
													(TextView) findViewById(R.id.tv_prog_block_legend5));
		
		mSchedColorBlockArray[5] = new ScheduleColorBlock(new ScheduleBlock(5, CAMERA_TYPE, mDefaultInstruction),
													((ImageView) findViewById(R.id.tv_prog_color_block6)),
													(LinearLayout)findViewById(R.id.ll_prog_block6),
													(TextView) findViewById(R.id.tv_prog_block_legend6));
		
		mTVstartTime.setBackgroundResource(R.drawable.tv_stroke_selector);
		mTVendTime.setBackgroundResource(R.drawable.tv_stroke_selector);
		
	}
	
	/**
	 * Wires every control. Load, Plus, Less and the six block boxes change which blocks are in use
	 * and which is selected. The two time fields open the pickers. Save persists and sends the
	 * schedule, and Cancel closes with RESULT_CANCELED.
	 */
	private void setButtonsActions() {
		
		//Button Load
		Button bLastProgram = (Button) findViewById(R.id.b_load_last_program);
		// Restores the blocks from the LastProgramBlock row that Save wrote for CAMERA_TYPE. If
		// there is no row, moveToFirst is false and the editor is left unchanged. Any exception is
		// only printed, and the cursor is closed in finally.
		bLastProgram.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Cursor cursor = null;
				try {
					int progType = CAMERA_TYPE;
					String[] fromDBValues = new String[] {
							"block1Command", "block1Init", "block1Finish",
							"block2Command", "block2Init", "block2Finish",
							"block3Command", "block3Init", "block3Finish",
							"block4Command", "block4Init", "block4Finish",
							"block5Command", "block5Init", "block5Finish",
							"block6Command", "block6Init", "block6Finish"};
							
					// The column order matters: block n's command, init and finish sit at indexes
					// 3n, 3n+1 and 3n+2 of the cursor.
					cursor = mApplication.getDb().query("LastProgramBlock", fromDBValues,
									"programType=" + progType , null, null, null, "1 ASC");
					
					if(cursor.moveToFirst() == false)
						return;
					
					int i;
						//each block has 3 columns: command, init, finish
						for(i=0; i<6; i++) {
							// Save writes -1 in all three columns of an undefined block, so the
							// first negative command ends the run of blocks and i becomes the
							// number loaded. For example, with two saved blocks, i is 2 and blocks
							// 2 to 5 are disabled below.
							if(cursor.getInt(i*3) < 0) {
								break;
							}
							//Update block color, enable block, ...
							mSchedColorBlockArray[i].getScheduleBlock().setValuesFromDB(cursor.getInt(i*3),
																						cursor.getInt(i*3 + 1),
																						cursor.getInt(i*3 + 2));
					
							mChkBlockList[i].setEnabled(true);
							mSchedColorBlockArray[i].setDefined(true);
							updateInstructionText(mSchedColorBlockArray[i]);
						}
						
						//Disable other blocks
						for(int k=i; k<6; k++) {
							mChkBlockList[k].setChecked(false);
							mChkBlockList[k].setEnabled(false);
							mSchedColorBlockArray[k].setDefined(false);
						}
						
						//Update display time
						if (i == 0) {
							// Nothing was stored, so everything is cleared as after Less removes
							// block 0.
							mAllDisabled = true;
							//All undefined
							mTVstartTime.setEnabled(false);
							mTVstartTime.setText("");
							mTVendTime.setEnabled(false);
							mTVendTime.setText("");
							disableBlocks(false);
						}
						else {
							mAllDisabled = false;
							mTVstartTime.setEnabled(true);
							mTVendTime.setEnabled(true);
							mChkBlockList[0].setEnabled(true);
							// Block 0 is selected and its times copied to the fields and text; the
							// pickers are not updated here.
							setCheckedState(0);
							mStartHour = mSchedColorBlockArray[0].scheduleBlock.initHour;
							mStartMin = mSchedColorBlockArray[0].scheduleBlock.initMinute;
							mEndHour = mSchedColorBlockArray[0].scheduleBlock.finishHour;
							mEndMin = mSchedColorBlockArray[0].scheduleBlock.finishMinute;
							updateDisplay(mStartHour, mStartMin, mTVstartTime);
							updateDisplay(mEndHour, mEndMin, mTVendTime);
							updateInstructionText(mSchedColorBlockArray[0]);
						}
						drawBlockBar();
						
				} catch(Exception e) {
					e.printStackTrace();
				} finally {	
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}
			}
		});
		
		//Button Plus
		Button bPlus = (Button) findViewById(R.id.b_prog_adv_menu_plus);
		// Adds a block. With nothing in use it recreates block 0 at 00:00 to 01:00. Otherwise it
		// enables the first disabled box and starts the new block where the previous one ends,
		// lasting one hour. For example, a previous block ending 14:30 gives a new block from
		// 14:30 to 15:30.
		bPlus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mAllDisabled) {
					mChkBlockList[0].setEnabled(true);
					mChkBlockList[0].setChecked(true);
					mTVstartTime.setEnabled(true);
					mTVendTime.setEnabled(true);
					mSchedColorBlockArray[0].getScheduleBlock().setValues(mDefaultInstruction, 0, 0, 1, 0, true);
					updateDisplayAndTime(0, 0, 1, 0);
					updateInstructionText(mSchedColorBlockArray[0]);
					mSchedColorBlockArray[0].setDefined(true);
					drawBlockBar();
					mAllDisabled = false;
				}
				else if(!mAllEnabled) {
					for(int i=0; i<6; i++) {
						// Every box is unchecked on the way so only the new block ends up
						// selected. If no box is disabled, all boxes are left unchecked.
						mChkBlockList[i].setChecked(false);
						if(!mChkBlockList[i].isEnabled()) {
							mChkBlockList[i].setEnabled(true);
							mChkBlockList[i].setChecked(true);
							mSchedColorBlockArray[i].setDefined(true);
							//modify increased block time
							int initHour = mSchedColorBlockArray[i-1].scheduleBlock.finishHour;
							int initMin = mSchedColorBlockArray[i-1].scheduleBlock.finishMinute;
							
							// An hour after 23:xx or 24:00 would pass midnight, so the new block
							// is fixed at 23:00 to 24:00 and earlier blocks are pushed left until
							// one needs no change. For example, a previous block from 22:00 to
							// 24:00 is cut to 22:00 to 23:00.
							if(initHour == 23 || initHour == 24) {
								//push
								mSchedColorBlockArray[i].getScheduleBlock().setValues(mDefaultInstruction, 23, 0, 24, 0, true);
								
								for(int j=i-1; j>=0; j--){
									if(!moveToLeft(j))
										break;
								}
							}
							else {
								int incremTime = initHour + 1;
								mSchedColorBlockArray[i].getScheduleBlock().setValues(mDefaultInstruction, initHour, initMin, incremTime, initMin, true);
							}
							updateDisplayAndTime(mSchedColorBlockArray[i]);
							updateInstructionText(mSchedColorBlockArray[i]);
							drawBlockBar();
							// Block 5 is the last slot, so further presses of Plus do nothing
							// until Less clears mAllEnabled.
							if(i==5)
								mAllEnabled = true;
							return;
						}
					}
				}
			}
		});
		
		//Button less
		Button bLess = (Button) findViewById(R.id.b_prog_adv_menu_less);
		// Removes the highest block in use by disabling its box and marking it undefined. The
		// block before it becomes selected and its times are shown. Removing block 0 leaves
		// nothing in use and blanks both time fields.
		bLess.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!mAllDisabled) {
					mAllEnabled = false;
					for(int i=5; i>=0; i--) {
						if(mChkBlockList[i].isEnabled()) {
							mChkBlockList[i].setEnabled(false);
							mChkBlockList[i].setChecked(false);
							mSchedColorBlockArray[i].setDefined(false);
							// The bar is redrawn only when a block remains, since drawBlockBar
							// skips undefined blocks.
							if(i != 0) {
								updateDisplayAndTime(mSchedColorBlockArray[i-1]);
								updateInstructionText(mSchedColorBlockArray[i-1]);
								drawBlockBar();
								setCheckedState(i-1);
							}
							else {
								//All disabled
								mAllDisabled = true;
		    					mTVstartTime.setEnabled(false);
		    					mTVstartTime.setText("");
		    					mTVendTime.setEnabled(false);
		    					mTVendTime.setText("");
							}
							return;
						}
					}	
				}
			}
		});
		
		// The six box handlers differ only in index. Clicking an unchecked box selects that block
		// and loads its times into the fields and pickers; a box that is already checked keeps its
		// state. Disabled boxes do not get clicks.
		mChkBlockList[0].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				ScheduleColorBlock selectedBlock;
				
				selectedBlock = mSchedColorBlockArray[0];
				
				if(!mChkBlockList[0].isChecked()) {
					setCheckedState(0);
					updateDisplayAndTime(selectedBlock);
					updateInstructionText(selectedBlock);
				}
			}
		});
		mChkBlockList[1].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				ScheduleColorBlock selectedBlock;
				
				selectedBlock = mSchedColorBlockArray[1];
				
				if(!mChkBlockList[1].isChecked()) {
					setCheckedState(1);
					updateDisplayAndTime(selectedBlock);
					updateInstructionText(selectedBlock);
				}
			}
		});
		mChkBlockList[2].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				ScheduleColorBlock selectedBlock;
				
				selectedBlock = mSchedColorBlockArray[2];
				
				if(!mChkBlockList[2].isChecked()) {
					setCheckedState(2);
					updateDisplayAndTime(selectedBlock);
					updateInstructionText(selectedBlock);
				}
			}
		});
		mChkBlockList[3].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				ScheduleColorBlock selectedBlock;
				
				selectedBlock = mSchedColorBlockArray[3];
				
				if(!mChkBlockList[3].isChecked()) {
					setCheckedState(3);
					updateDisplayAndTime(selectedBlock);
					updateInstructionText(selectedBlock);
				}
			}
		});
		mChkBlockList[4].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				ScheduleColorBlock selectedBlock;
				
				selectedBlock = mSchedColorBlockArray[4];
				
				if(!mChkBlockList[4].isChecked()) {
					setCheckedState(4);
					updateDisplayAndTime(selectedBlock);
					updateInstructionText(selectedBlock);
				}
			}
		});
		mChkBlockList[5].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				ScheduleColorBlock selectedBlock;
				
				selectedBlock = mSchedColorBlockArray[5];
				
				if(!mChkBlockList[5].isChecked()) {
					setCheckedState(5);
					updateDisplayAndTime(selectedBlock);
					updateInstructionText(selectedBlock);
				}
			}
		});
		
		//Listener setting the start time
		mTVstartTime.setOnClickListener(new View.OnClickListener() {

			// Opens the cached start picker, whose time is kept in line with the selected block by
			// updateDisplayAndTime and the listeners.
			public void onClick(View v) {
				showDialog(START_TIME_DIALOG_ID);
			}
		});
		
		//Listener setting the end time
		mTVendTime.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDialog(END_TIME_DIALOG_ID);
			}
		});
		
		//Button Save
		Button bSave = (Button) findViewById(R.id.b_prog_adv_save);
		// Replaces the single LastProgramBlock row for CAMERA_TYPE, then starts sending the
		// schedule to the camera. The database work runs on the UI thread, and the stored row is
		// kept even if the camera later rejects the schedule.
		bSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				String sInsert = "INSERT INTO LastProgramBlock ("; 
				// Column list of 18 block values plus programType, in the same order the Load
				// button reads them back.
				sInsert += "block1Command, block1Init, block1Finish, ";
				sInsert += "block2Command, block2Init, block2Finish, ";
				sInsert += "block3Command, block3Init, block3Finish, ";
				sInsert += "block4Command, block4Init, block4Finish, ";
				sInsert += "block5Command, block5Init, block5Finish, ";
				sInsert += "block6Command, block6Init, block6Finish, ";
				sInsert += "programType) values (";
				
				mApplication.getDb().delete("LastProgramBlock", "programType=" + CAMERA_TYPE, null);
				
				String sfields = "";
				for(ScheduleColorBlock scb : mSchedColorBlockArray) {
					// A comma goes before every block's triple except the one whose getId() is 0,
					// keeping the values separated.
					if(scb.getId() != 0)
						sfields += ",";
					if(scb.isDefined()) {
						// The command column is always written as 1 for a defined block. Its init
						// and finish come from ScheduleBlock and are handed back to
						// setValuesFromDB by Load.
						sfields += "1,";
						sfields += (scb.getScheduleBlock().getInitTime()) + ",";
						sfields += (scb.getScheduleBlock().getFinishTime());
					}
					else {
						sfields += "-1,-1,-1";
					}
				}
				
				// For example, two defined blocks give
				// "1,a,b,1,c,d,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1," followed by CAMERA_TYPE and
				// the closing bracket.
				sfields += "," + CAMERA_TYPE + ")";
				sInsert += sfields;
				
				mApplication.getDb().execSQL(sInsert);
				
				//Set alarm Schedule
				new SetAlarmScheduleTask().execute(new Void[0]);
			}
		});
		
		//Button Cancel
		Button bCancel = (Button) findViewById(R.id.b_cancel_camera_program);
		// Closes without saving or sending anything.
		bCancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
								
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}
	
	/**
	 * Keeps exactly one box checked, which is what getCurrentBlockID relies on.
	 */
	private void setCheckedState(int pos) {
		
		for(int i=0; i<6; i++) {
			mChkBlockList[i].setChecked(false);
		}
		mChkBlockList[pos].setChecked(true);
	}
	
	/**
	 * Loads the stored blocks of the single selected day into the editor. It returns false when
	 * the day row is missing or its first block is empty, and true after drawing.
	 */
	private boolean setCurrentState() {
		
		int command = 0, initHour = 0, finishHour = 0;
		
		CameraProgramDay programDay = mApplication.getDbHelper().getCameraProgramDay(mCameraProgram.getId(), mSelectedDays.get(0));
		
		if(programDay == null) {
			return false;
		}
		
		int j = -1;
		boolean breakFlag = false;
		// Blocks are read in order until one has init >= finish, which marks the end of the used
		// blocks. Afterwards j equals the number loaded: 6 if all pass, or the index of the first
		// empty one.
		while(++j<6 && !breakFlag) {
		
			switch(j) {
				case 0:
					// Despite the local names, these values are minutes from midnight as
					// SetAlarmScheduleTask stores them. For example, init 480 and finish 600 mean
					// 08:00 to 10:00, while 0 and 0 stop the loop.
					command = programDay.block1Command;
					initHour = programDay.block1Init;
					finishHour = programDay.block1Finish;
					if(initHour >= finishHour) {breakFlag = true;}
					break;
				case 1:
					command = programDay.block2Command;
					initHour = programDay.block2Init;
					finishHour = programDay.block2Finish;
					if(initHour >= finishHour) {breakFlag = true;}
					break;
				case 2:
					command = programDay.block3Command;
					initHour = programDay.block3Init;
					finishHour = programDay.block3Finish;
					if(initHour >= finishHour) {breakFlag = true;}
					break;
				case 3:
					command = programDay.block4Command;
					initHour = programDay.block4Init;
					finishHour = programDay.block4Finish;
					if(initHour >= finishHour) {breakFlag = true;}
					break;
				case 4:
					command = programDay.block5Command;
					initHour = programDay.block5Init;
					finishHour = programDay.block5Finish;
					if(initHour >= finishHour) {breakFlag = true;}
					break;
				case 5:
					command = programDay.block6Command;
					initHour = programDay.block6Init;
					finishHour = programDay.block6Finish;
					if(initHour >= finishHour) {breakFlag = true;}
					break;
				default:
					breakFlag = true;
					break;
			}
			
			if(!breakFlag) {
				mSchedColorBlockArray[j].getScheduleBlock().setValuesFromDB(command, initHour, finishHour);
				updateInstructionText(mSchedColorBlockArray[j]);
			}
			else {
				break;
			}
		}
		
		// j of 0 means even block 1 was empty, so the editor keeps its current state.
		if (j == 0) { //no block
			return false;
		}
		else {			
			//Update display time
			mChkBlockList[0].setChecked(true);
			
			mStartHour = mSchedColorBlockArray[0].scheduleBlock.initHour;
			mStartMin = mSchedColorBlockArray[0].scheduleBlock.initMinute;
			mEndHour = mSchedColorBlockArray[0].scheduleBlock.finishHour;
			mEndMin = mSchedColorBlockArray[0].scheduleBlock.finishMinute;
			
			updateDisplay(mStartHour, mStartMin, mTVstartTime);
			updateDisplay(mEndHour, mEndMin, mTVendTime);
			updateInstructionText(mSchedColorBlockArray[0]);
			
			drawBlockBar();
			
			// Blocks from j on are marked unused so Plus can add them later.
			for(; j<6; j++) {
				mChkBlockList[j].setChecked(false);
				mChkBlockList[j].setEnabled(false);
				mSchedColorBlockArray[j].setDefined(false);
			}
		}
		return true;
	}
	
	private void setDefaultInstruction() {
		mDefaultInstruction = 1;
	}
	
	private void setValuesToDraw() {
		// The bar is treated as 275 dp wide. At density 2 it is 550 px, so an hour is 22.92 px and
		// a minute 0.382 px. The 2 dp stroke becomes (int)(4.5), which is 4 px.
		float scale = getResources().getDisplayMetrics().density;
		mStrokeMargin_px = (int)(2 * scale + 0.5f); // 2dp
		float barWidth_in_px = (int)(275.0f * scale);
		mHourWidth = barWidth_in_px / 24.0f;
		m1MinuteWidth = barWidth_in_px / 24.0f / 60.0f;
	}
	
	// updates the time we display in the TextViews and in the time pickers
    private void updateDisplayAndTime(int initHour, int initMin, int finishHour, int finishMin) {
    	
		updateDisplay(initHour, initMin, mTVstartTime);
		updateDisplay(finishHour, finishMin, mTVendTime);
		
		// Requires the pickers to exist, so this is only used after onCreate has built them.
		mTPD_startTime.updateTime(initHour, initMin);
		
		// 24:00 stays "24:00" in the text, but the picker gets 00:00 because it has no hour 24.
		if(finishHour >= 24)
			finishHour = 0;
		mTPD_endTime.updateTime(finishHour, finishMin);
    }
    
	// updates the time we display in the TextViews and in the time pickers
    private void updateDisplayAndTime(ScheduleColorBlock sBlock) {
    	
		// Shows the block's times in both fields and moves both pickers to them.
		updateDisplayAndTime(sBlock.scheduleBlock.initHour, sBlock.scheduleBlock.initMinute,
				sBlock.scheduleBlock.finishHour, sBlock.scheduleBlock.finishMinute);
    }

    // updates the time we display in the TextView
    private static void updateDisplay(int hour, int min, TextView tv) {
    	
        // For example, hour 8 and minute 5 are shown as "08:05".
        tv.setText(
            new StringBuilder()
                    .append(pad(hour)).append(":")
                    .append(pad(min)));
    }
    
    /**
     * Adds a leading zero to values 0 to 9, so 7 becomes "07" and 12 stays "12".
     */
    private static String pad(int c) {
        return (c >= 10) ? String.valueOf(c) : "0" + String.valueOf(c);
    }
    
    /**
     * The legend shows getTextualInstruction(0) of the block's ScheduleBlock.
     */
    private static void updateInstructionText(ScheduleColorBlock scBlock) {
    	String inst = scBlock.getScheduleBlock().getTextualInstruction(0);
    	scBlock.getLegendText().setText(inst);
    }
    
    // the start time is not valid if it is not a multiple of 15 minutes, not before the end time
    // or leaves no room for the previous blocks
    private TimePickerDialog15By15.OnTimeSetListener mStartTimeSetListener =
        new TimePickerDialog15By15.OnTimeSetListener() {
            // On any rejection the picker is put back to the block's current start before the
            // error dialog shows, so reopening it starts from the valid value.
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            	
            	int currentBlockID = getCurrentBlockID();
            	//if not multiple of 15 --> show dialog, set last valid time selected
            	if(minute != 0 && minute != 15 && minute != 30 && minute != 45) {
            		int initMinute = mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute;
            		mTPD_startTime.updateTime(mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour,
            										initMinute);
            		showDialog(DIALOG_WRONG_TIME);
            	}
            	else if((mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour < hourOfDay) ||
            			(mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour == hourOfDay &&
            					mSchedColorBlockArray[currentBlockID].scheduleBlock.finishMinute <= minute)) {
            		// The start must be earlier than the block's own finish. For example, with a
            		// finish of 10:00, a chosen 10:00 fails because finishMinute <= minute.
            		mTPD_startTime.updateTime(mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour,
            									mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute);
            														
            		showDialog(DIALOG_WRONG_TIME);
            	}
            	else {
            		// Each earlier block needs at least 15 minutes before this start. For example,
            		// for block index 2, 00:15 gives (0*60+15)/15 = 1, which is less than 2 and
            		// rejected; 00:30 gives 2 and is accepted.
            		int numPrevBlocks = (hourOfDay * 60 + minute) / 15;
            		if(numPrevBlocks < currentBlockID) {
            			mTPD_startTime.updateTime(mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour,
								mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute);
						
            			showDialog(DIALOG_WRONG_TIME);
            		}
            		else {
		            	// After the new start is stored, earlier blocks are pushed left one by one
		            	// until one already ends early enough.
		            	mSchedColorBlockArray[currentBlockID].scheduleBlock.setInitTime(hourOfDay, minute);
		                mStartHour = hourOfDay;
		                mStartMin = minute;
		                for(int i=currentBlockID-1; i>=0; i--) {
		                	if(!moveToLeft(i))
		                		break;
		                }
		                updateDisplay(mStartHour, mStartMin, mTVstartTime);
		                drawBlockBar();
            		}
            	}
            }
        };
        
    // the end time is not valid if it is not a multiple of 15 minutes, not after the start time
    // or leaves no room for the following blocks
    private TimePickerDialog15By15.OnTimeSetListener mEndTimeSetListener =
        new TimePickerDialog15By15.OnTimeSetListener() {
            // Mirrors the start listener for the block's finish. An accepted finish pushes later
            // defined blocks right, and any rejection puts the picker back to the stored finish
            // before the error dialog.
            public void onTimeSet(TimePicker view, int finishHourOfDay, int minute) {
            	
            	int currentBlockID = getCurrentBlockID();
            	
            	//if not multiple of 15 --> show dialog, set last valid time selected
            	if(minute != 0 && minute != 15 && minute != 30 && minute != 45) {
            		int finishMinute = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishMinute;
            		mTPD_endTime.updateTime(mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour,
					finishMinute);
            		showDialog(DIALOG_WRONG_TIME);
            	}
            	else {
            		
            		// The picker cannot show 24:00, so a chosen 00:00 is read as the end of the
            		// day.
            		if(finishHourOfDay == 0 && minute == 0)
            			finishHourOfDay = 24;
            		
            		// The finish must be later than the block's start. For example, with a start
            		// of 09:30, a chosen 09:30 is rejected.
            		if((mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour > finishHourOfDay) ||
            			(mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour == finishHourOfDay &&
            						mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute >= minute)) {
            			int finishHour = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour;
            			int finishMin = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishMinute;
            			// The picker cannot show hour 24, so a stored finish of 24:00 is put back
            			// as 00:00.
            			if(finishHour == 24)
            				finishHour = 0;
            			
            			mTPD_endTime.updateTime(finishHour, finishMin);
            			showDialog(DIALOG_WRONG_TIME);
            		}
            		else {
            			int totalBlocks = getNumberOfDefinedBlocks();
            			int numFollowingBlocks = totalBlocks - (currentBlockID+1);
            			// Each following block needs at least 15 minutes before 24:00. For
            			// example, with 3 defined blocks and block 0 current, 2 blocks follow. A
            			// finish of 23:45 leaves (24-23)*60-45 = 15 minutes, which fits 1 block,
            			// so it is rejected; 23:30 leaves 30 minutes, which fits 2, and is
            			// accepted.
            			int minutesToEndFollowing = (24 - finishHourOfDay) * 60 - minute;
            			int numFollowingBlocksEndingBefore24 = minutesToEndFollowing / 15;
            			if(numFollowingBlocks > numFollowingBlocksEndingBefore24) {
                			int finishHour = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour;
                			int finishMin = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishMinute;
                    		if(finishHour == 24)
                    			finishHour = 0;
                    		
                			mTPD_endTime.updateTime(finishHour, finishMin);
                			showDialog(DIALOG_WRONG_TIME);
            			}
            			else {
			            	mSchedColorBlockArray[currentBlockID].scheduleBlock.setFinishTime(finishHourOfDay, minute);
				            mEndHour = finishHourOfDay;
				            mEndMin = minute;
				            // Only defined blocks are pushed, and pushing stops at the first block
				            // whose start was already late enough.
				            for(int i=currentBlockID+1; i<totalBlocks; i++) {
				            	if(!moveToRigth(i))
				            		break;
				            }
				            updateDisplay(mEndHour, mEndMin, mTVendTime);
				            drawBlockBar();
            			}
            		}
            	}
            }
        };
        
		/**
		 * Runs on the main thread through IncomingHandler. Code 20 comes from CheckPassTask once a
		 * password works and resends the schedule. Constants.FINISH comes from a successful
		 * SetAlarmScheduleTask and closes the screen unless it is already finishing.
		 */
		private void handleMessage(Message msg) {
						
			switch (msg.what) {
				
				//The password can be used --go and set alarm schedule
				case 20:
					//Set Schedule
					new SetAlarmScheduleTask().execute(new Void[0]);
					break;
					
			//Schedule stored --close the screen
			case Constants.FINISH:
				if(!isFinishing())
					finish();
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Tests a password by asking the camera for its parameters with Camera.DEFAULT_USER. The
	 * integer argument is the message code sent back on success. Failures come back through
	 * publishProgress as dialog ids, and doInBackground always returns null.
	 */
	private class CheckPassTask extends AsyncTask<Integer, Integer, Integer> {
		
	    /**
	     * Created when the task is constructed, which happens on the UI thread in
	     * askForCameraPassword.
	     */
	    private ProgressDialog dialog = new ProgressDialog(ProgAdvancedMenu.this);
	    private String pwd;
	    
	    
		/**
		 * The progress dialog can't be cancelled, so the user waits for the camera reply.
		 */
		@Override
	    protected void onPreExecute() {
	      this.dialog.setMessage(getString(R.string.progress_connecting_with_camera));
	      this.dialog.setCancelable(false);
	      this.dialog.setIndeterminate(true);
	      this.dialog.show();
	      super.onPreExecute();
	    }
		
		/**
		 * Runs off the main thread, so every dialog is requested through publishProgress and shown
		 * in onProgressUpdate.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
	    
			DefaultCameraConnection  dcc = new DefaultCameraConnection(Camera.DEFAULT_USER, pwd);
		    String addr = DefaultCameraConnection.getConnectionAddress(mApplication.getConnection(), mCamera);
		    // A null address from getConnectionAddress is treated the same as a camera that does
		    // not answer.
		    if(addr == null) {
		    	publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
		    }
		    else {
				//Ask the camera for its parameters to check the password
	    		HttpResponse rp = dcc.getParamsCGI(addr, mCamera.getPort());
	    		if(rp == null) {
	    			publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
	    		}
	    		else {

	    			// HTTP 200 means the password works. HTTP 401 prompts again, and any other
	    			// status shows the generic camera error.
	    			int status = rp.getStatusLine().getStatusCode();
	    			if(status == HttpStatus.SC_OK) {
		    			//The password is correct and the user will not be asked any more
   						if(pwd != null) {
   							mCamera.setPwd(pwd);
   							//Update camera in the DB
   							ContentValues cv = new ContentValues();
   							cv.put("pwd", pwd);
   							// The password is saved in the camera's database row and on mCamera,
   							// so later connections use it. The handler message is sent straight
   							// from this background thread.
   							mApplication.getDbHelper().update(mCamera, cv);
   							//The password can be used --perform proper action
   							mInHandler.obtainMessage(params[0]).sendToTarget();
   						}
	    			}
	    			else if(status == HttpStatus.SC_UNAUTHORIZED) {
	    				//Not a valid password
	    				publishProgress(DIALOG_REQUEST_PWD);
	    			}
	    			else {
	    				publishProgress(DIALOG_CAMERA_ERROR);
	    			}
	    		}
		    }
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {

			// A repeated 401 reopens the password prompt, so the user can keep retrying or cancel.
			if(values[0] == DIALOG_REQUEST_PWD) {
				//Ask user for the camera pwd
				askForCameraPassword();
			}
			else {
	    		//Show dialog indicating what is wrong
	    		showDialog(values[0]);
			}
			super.onProgressUpdate(values);
		}
		
		/**
		 * Closes the progress dialog. A dismiss after the activity's window is gone can throw
		 * IllegalArgumentException, which is only logged.
		 */
		@Override
		protected void onPostExecute(Integer what) {
            try
            {
                if (dialog.isShowing())
                {
                    dialog.dismiss();
                }
            }
            catch (IllegalArgumentException e)
            {
                Log.e(LOG_TAG, "CheckPassTask", e);
            }
            // Never true here, because doInBackground returns null; the success message was
            // already sent from doInBackground.
            if (what != null) {
            	mInHandler.sendEmptyMessage(what);
            }
			super.onPostExecute(what);
		}

		public void setPwd(String pwd) {
			this.pwd = pwd;
		}
	}
	
	// Sends the alarm schedule of the whole week to the camera and, on success,
	// stores the program in the local DB.
	private class SetAlarmScheduleTask extends AsyncTask<Void, Integer, Integer> {
	    
	    /**
	     * Built on the UI thread, where the task is created by Save or handleMessage.
	     */
	    private ProgressDialog dialog = new ProgressDialog(ProgAdvancedMenu.this);
		
		@Override
	    protected void onPreExecute() {
	      this.dialog.setMessage(getString(R.string.progress_setting_camera));
	      this.dialog.setCancelable(false);
	      this.dialog.setIndeterminate(true);
	      this.dialog.show();
	      super.onPreExecute();
	    }
		
		/**
		 * Builds all seven days. Selected days take the editor's blocks, unselected days with a
		 * stored row resend that row, and other days go empty. The result is sent in one
		 * setAlarmCGI call, and on HTTP 200 the database is updated and Constants.FINISH returned.
		 * Every failure returns null after publishing a dialog id.
		 */
		@Override
		protected Integer doInBackground(Void... params) {

			//we are updating previous Program --> choose Command = 1 (mDefaultInstruction)
			CameraProgramDay camProgDay;
			
			//Get previous program (if it exists)
			CameraProgram cProgram = mApplication.getDbHelper().getCameraProgram(mCamera.getIpAddress());
			
			//Get number of blocks currently activated, this is done just to get the number, which
			//will be used for all selected days
			int activatedBlocks = 0;
			
			// Counts defined blocks from the start up to the first undefined one. That count
			// applies to every selected day.
			for(ScheduleColorBlock scb : mSchedColorBlockArray) {
				if(scb.scheduleBlock != null && scb.scheduleBlock.isDefined())
					activatedBlocks++;
				else
					break;
			}

			// Each of these arrays is replaced by the result of CameraProgram.decodeDay in the
			// switch below.
			char mondaysByteArray[] = new char[96];
			char tuesdaysByteArray[] = new char[96];
			char wednesdaysByteArray[] = new char[96];
			char thursdaysByteArray[] = new char[96];
			char fridaysByteArray[] = new char[96];
			char saturdaysByteArray[] = new char[96];
			char sundaysByteArray[] = new char[96];
			
			//Create new lists
			List<CameraProgramDay> camProgDayList = new ArrayList<CameraProgramDay>();
			
		    
			// i follows the same numbering as getDayString, with 0 for Monday and 6 for Sunday.
			// Status ends as 1 for a selected day with blocks, 2 for a resent stored day, and 0
			// otherwise, including a selected day with no blocks.
			for(int i = 0; i < 7; i++) {
				boolean dayIsSelected = false;
				//Check if day is selected --> then ActivatedBlocks must be added
				for(int day : mSelectedDays) {
					if(day == i) {
						dayIsSelected = true;
						break;
					}
				}
				
				//Get desired day, update /delete day and update the Program
				CameraProgramDay camProgDayDB = null;
				
				if(cProgram != null) {
					// Finds the stored row for day i, if any, among the program's days.
					List<CameraProgramDay> cpDayList = mApplication.getDbHelper().getCameraProgramDays(cProgram.getId());
		    		for(CameraProgramDay cpd : cpDayList) {
		    			if(cpd.day == i) {
		    				camProgDayDB = cpd;
		    				break;
		    			}
		    		}
				}
				
				// A new object for each day. Commands always get the default instruction, and only
				// the init and finish values differ between cases.
				camProgDay = new CameraProgramDay();
				if(cProgram != null)
					camProgDay.associatedProgram = cProgram.id;
				camProgDay.day = i;
				camProgDay.status = 0;
				camProgDay.block1Command = mDefaultInstruction;
				camProgDay.block2Command = mDefaultInstruction;
				camProgDay.block3Command = mDefaultInstruction;
				camProgDay.block4Command = mDefaultInstruction;
				camProgDay.block5Command = mDefaultInstruction;
				camProgDay.block6Command = mDefaultInstruction;
				
				if(dayIsSelected) {
					//Set blocks to camProgDay
					if(activatedBlocks > 0) {
						ScheduleBlock sb;
						
						for(int k=0; k<activatedBlocks; k++) {
							sb = mSchedColorBlockArray[k].getScheduleBlock();
							switch(k) {
								case 0:
									// Stored as minutes from midnight. For example, 08:30 is 510
									// and a 24:00 finish is 1440; setCurrentState reads these
									// back.
									camProgDay.block1Init = sb.initHour*60 + sb.initMinute;
									camProgDay.block1Finish = sb.finishHour*60 + sb.finishMinute;
									break;
								case 1:
									camProgDay.block2Init =  sb.initHour*60 + sb.initMinute;
									camProgDay.block2Finish = sb.finishHour*60 + sb.finishMinute;
									break;
								case 2:
									camProgDay.block3Init = sb.initHour*60 + sb.initMinute;
									camProgDay.block3Finish = sb.finishHour*60 + sb.finishMinute;
									break;
								case 3:
									camProgDay.block4Init = sb.initHour*60 + sb.initMinute;
									camProgDay.block4Finish = sb.finishHour*60 + sb.finishMinute;
									break;
								case 4:
									camProgDay.block5Init = sb.initHour*60 + sb.initMinute;
									camProgDay.block5Finish = sb.finishHour*60 + sb.finishMinute;
									break;
								default:
									camProgDay.block6Init =  sb.initHour*60 + sb.initMinute;
									camProgDay.block6Finish = sb.finishHour*60 + sb.finishMinute;
									break;
							}
						}
						//status 1: day to be stored in the local DB
						camProgDay.status = 1;
					}
				}
				else {
					//Get previous day parameters and send them again to the camera
					if(camProgDayDB != null) {
						//Get camProgDay current parameters
						camProgDay.block1Init = camProgDayDB.block1Init;
						camProgDay.block1Finish = camProgDayDB.block1Finish;
						camProgDay.block2Init = camProgDayDB.block2Init;
						camProgDay.block2Finish = camProgDayDB.block2Finish;
						camProgDay.block3Init = camProgDayDB.block3Init;
						camProgDay.block3Finish = camProgDayDB.block3Finish;
						camProgDay.block4Init = camProgDayDB.block4Init;
						camProgDay.block4Finish = camProgDayDB.block4Finish;
						camProgDay.block5Init = camProgDayDB.block5Init;
						camProgDay.block5Finish = camProgDayDB.block5Finish;
						camProgDay.block6Init = camProgDayDB.block6Init;
						camProgDay.block6Finish =  camProgDayDB.block6Finish;
						// Status 2 rows are sent to the camera but not written back to the
						// database below.
						camProgDay.status = 2;
					}
				}
				
				switch(i) {
					case 0:
						// The day's blocks are turned by decodeDay into the array later split into
						// the three values sent for that day.
						mondaysByteArray = CameraProgram.decodeDay(camProgDay);
						break;
					case 1:
						tuesdaysByteArray = CameraProgram.decodeDay(camProgDay);
						break;
					case 2:
						wednesdaysByteArray = CameraProgram.decodeDay(camProgDay);
						break;
					case 3:
						thursdaysByteArray = CameraProgram.decodeDay(camProgDay);
						break;
					case 4:
						fridaysByteArray = CameraProgram.decodeDay(camProgDay);
						break;
					case 5:
						saturdaysByteArray = CameraProgram.decodeDay(camProgDay);
						break;
					case 6:
						sundaysByteArray = CameraProgram.decodeDay(camProgDay);
						break;
					default:
						break;
				}
				
				//Add camProgDay to the list
				camProgDayList.add(camProgDay);
			}
				
			
		    CameraConnection cameraConnection;
		    
		    //Set Alarm Schedule for the 7 days
		    try {
		    	// If the camera's host cannot be resolved, nothing is sent and no database change
		    	// is made.
		    	cameraConnection = CameraConnection.createConnection(mCamera, mApplication.getConnection());
		    } catch(UnknownHostException e) {
		    	publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
				return null;
		    }
		    
		    int data1Sun1, data2Sun1, data3Sun1, data1Mon1, data2Mon1, data3Mon1, data1Tue1, data2Tue1, data3Tue1,
    				data1Wed1, data2Wed1, data3Wed1, data1Thu1, data2Thu1, data3Thu1, data1Fri1, data2Fri1, data3Fri1,
    				data1Sat1, data2Sat1, data3Sat1;

		    // Each day contributes three values, taken from its decoded array by getFirstByte,
		    // getSecondByte and getThirdByte, and passed in the Sunday-to-Saturday order of
		    // setAlarmCGI.
		    data1Sun1 = CameraProgram.getFirstByte(sundaysByteArray);
		    data2Sun1 = CameraProgram.getSecondByte(sundaysByteArray);
		    data3Sun1 = CameraProgram.getThirdByte(sundaysByteArray);
		    
		    data1Mon1 = CameraProgram.getFirstByte(mondaysByteArray);
		    data2Mon1 = CameraProgram.getSecondByte(mondaysByteArray);
		    data3Mon1 = CameraProgram.getThirdByte(mondaysByteArray);
		    
		    data1Tue1 = CameraProgram.getFirstByte(tuesdaysByteArray);
		    data2Tue1 = CameraProgram.getSecondByte(tuesdaysByteArray);
		    data3Tue1 = CameraProgram.getThirdByte(tuesdaysByteArray);
		    
		    data1Wed1 = CameraProgram.getFirstByte(wednesdaysByteArray);
		    data2Wed1 = CameraProgram.getSecondByte(wednesdaysByteArray);
		    data3Wed1 = CameraProgram.getThirdByte(wednesdaysByteArray);
		    
		    data1Thu1 = CameraProgram.getFirstByte(thursdaysByteArray);
		    data2Thu1 = CameraProgram.getSecondByte(thursdaysByteArray);
		    data3Thu1 = CameraProgram.getThirdByte(thursdaysByteArray);
		    
		    data1Fri1 = CameraProgram.getFirstByte(fridaysByteArray);
		    data2Fri1 = CameraProgram.getSecondByte(fridaysByteArray);
		    data3Fri1 = CameraProgram.getThirdByte(fridaysByteArray);
		    
		    data1Sat1 = CameraProgram.getFirstByte(saturdaysByteArray);
		    data2Sat1 = CameraProgram.getSecondByte(saturdaysByteArray);
		    data3Sat1 = CameraProgram.getThirdByte(saturdaysByteArray);
			
		    // The schedule is enabled only if at least one of the 21 values is non-zero; a week
		    // with no blocks at all is sent as disabled.
		    int scheduleStatus = 0; //default: schedule disabled
		    if (data1Sun1 != 0 || data2Sun1 != 0 || data3Sun1 != 0 ||
		    		   data1Mon1 != 0 || data2Mon1 != 0 || data3Mon1 != 0 ||
		    		   data1Tue1 != 0 || data2Tue1 != 0 || data3Tue1 != 0 ||
		    		   data1Wed1 != 0 || data2Wed1 != 0 || data3Wed1 != 0 ||
		    		   data1Thu1 != 0 || data2Thu1 != 0 || data3Thu1 != 0 ||
		    		   data1Fri1 != 0 || data2Fri1 != 0 || data3Fri1 != 0 ||
		    		   data1Sat1 != 0 || data2Sat1 != 0 || data3Sat1 != 0) {
		    	
		    	scheduleStatus = 1;
		    }
			
			// Also sends the camera's current state and the sensitivity the application keeps for
			// this IP address.
			HttpResponse rp = cameraConnection.setAlarmCGI(
					mCamera.getState(),
					mApplication.getCameraSensitivity(mCamera.getIpAddress()),
					scheduleStatus,
					data1Sun1, data2Sun1, data3Sun1,
					data1Mon1, data2Mon1, data3Mon1,
					data1Tue1, data2Tue1, data3Tue1,
					data1Wed1, data2Wed1, data3Wed1,
					data1Thu1, data2Thu1, data3Thu1,
					data1Fri1, data2Fri1, data3Fri1,
					data1Sat1, data2Sat1, data3Sat1
					);
			
			if(rp == null) {
				publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
				return null;
    		}
			
			//All added to the camera, update local DB
			DataBaseHelper dbHelper = mApplication.getDbHelper();
    		// The database is touched only after the camera accepted the schedule, so a failed
    		// send leaves the stored program unchanged.
    		if(rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	    		try
                {
                    // The body's content is not used; it is read through and any IOException
                    // ignored, since the status has already decided success.
                    EntityUtils.toString(rp.getEntity());
                }
                catch (IOException ignored)
                {
                }
        	    
    			// With no blocks in use, the stored rows of the selected days are deleted. This
    			// uses mCameraProgram as loaded in initialState.
    			if(activatedBlocks == 0) {
            		if(mCameraProgram != null) {
            			//All selected days must be eliminated from the DB
            			for(Integer day : mSelectedDays){
            				dbHelper.deleteCameraProgramDay(mCameraProgram.getId(), day);
            			}
            		}
        		}
        		
        		//Add or update program to DB
        		if(cProgram != null) {
        			// A program that has just been sent is marked ACTIVE in memory and in the
        			// database.
        			if(cProgram.getStatus() != Constants.PROGRAM_STATUS.ACTIVE) {
        				cProgram.setStatus(Constants.PROGRAM_STATUS.ACTIVE);
        				ContentValues cv = new ContentValues();
        				cv.put("status", CameraProgram.getStatusAsInt(Constants.PROGRAM_STATUS.ACTIVE));
        				dbHelper.update(cProgram, cv);
        			}
            		// Only status 1 days are persisted: a row is updated if it exists and inserted
            		// when update reports no row changed.
            		for(CameraProgramDay day : camProgDayList) {
            			if(day.status == 1) {
	            			if(dbHelper.update(day) <= 0)
	            				dbHelper.insert(day);
            			}
            		}
        		}
        		else {
        			long progId = mApplication.getDbHelper().insert(
        					new CameraProgram(0L, Constants.PROGRAM_STATUS.ACTIVE, mCamera.getIpAddress()));
        			// The new program's id is written into each status 1 day before it is
        			// inserted, linking the days to it.
        			for(CameraProgramDay day : camProgDayList) {
            			if(day.status == 1) {
	            			day.associatedProgram = progId;
	            			dbHelper.insert(day);
            			}
            		}
            	}
    			//Close the screen
            	return Constants.FINISH;
    		}
    		else {//Error
    			// A 401 prompts for the password, and a working password reruns this task through
    			// message 20.
    			if(rp.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					publishProgress(DIALOG_REQUEST_PWD);
    			}
    			else {
    				publishProgress(DIALOG_CAMERA_ERROR);
    			}
    			
    			return null;
    		}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {

			// Routes dialog ids as in CheckPassTask: a password request opens the prompt, and
			// anything else goes through showDialog.
			if(values[0] == DIALOG_REQUEST_PWD) {
				//Ask user for the camera pwd
				askForCameraPassword();
			}
			else {
	    		//Show dialog indicating what is wrong
	    		showDialog(values[0]);
			}
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Integer whatID) {
			
            try
            {
                // A dismiss after the activity's window is gone can throw
                // IllegalArgumentException, which is only logged.
                if (dialog.isShowing())
                {
                    dialog.dismiss();
                }
            }
            catch (IllegalArgumentException e)
            {
                Log.e(LOG_TAG, "SetAlarmScheduleTask", e);
            }
            if (whatID != null) {
            	// Only a successful send returns a value, Constants.FINISH, which makes
            	// handleMessage close the screen.
            	mInHandler.sendEmptyMessage(whatID);
            }
			super.onPostExecute(whatID);
		}
	}
	
	/**
	 * Static with a weak reference so pending messages don't keep a destroyed activity in memory.
	 * Messages that arrive after it has been collected are dropped.
	 */
	static class IncomingHandler extends Handler {
		
		private final WeakReference<ProgAdvancedMenu> mActivity; 
		IncomingHandler(ProgAdvancedMenu activity) {
			mActivity = new WeakReference<ProgAdvancedMenu>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			ProgAdvancedMenu activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
}
