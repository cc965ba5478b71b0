/*
 * Edits up to five consecutive time blocks for one day of a timetable program tied to a zone, each
 * with a start time, a finish time and an instruction. onCreate reads the day and zone from the
 * intent and loads the stored blocks from ProgramDayDB only when an enabled program for this
 * module type and zone has a timetable association for that day; otherwise it starts with no
 * blocks. mChkBlockList and mSchedColorBlockArray are indexed in parallel: an enabled selector
 * marks a block that exists, and the checked one is the block that the time pickers and
 * instruction screen edit. Time changes push neighbouring blocks so that they stay in order and
 * each keeps at least 15 minutes. Save writes the blocks into LastProgramBlock and returns the
 * defined blocks in the result intent.
 */
package com.talvanix.farhodomotica.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talvanix.farhodomotica.NexhoApplication;
import com.talvanix.farhodomotica.R;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

public class ProgAssocTimetableAdvancedMenu extends Activity {
	
	private static final String LOG_TAG = "ProgAssocTimetableAdvancedMenu";
	
	/**
	 * Ids passed to showDialog by the start and end time fields and mapped back to the prebuilt
	 * pickers in onCreateDialog.
	 */
	private static final int START_TIME_DIALOG_ID = 0;
	private static final int END_TIME_DIALOG_ID = 1;
	private NexhoApplication mApplication = null;

	
	private Button mBloadLastProgram;
	/**
	 * One selector per block. Enabled means the block exists. setCheckedState leaves a single one
	 * checked, and getCurrentBlockID reads that choice back.
	 */
	private CheckedTextView[] mChkBlockList = new CheckedTextView[5];
	
	private Button mBplus;
	private Button mBless;
	private TextView mTVdayName;
	private TextView mTVstartTime;
	private TextView mTVendTime;
	private TextView mTVinstruction;
	private Button mBsave;
	
	/**
	 * Must be assigned before referenceViews runs, because each ScheduleBlock is constructed with
	 * this value as its instruction.
	 */
	private int mDefaultInstruction;

	/**
	 * Times of the selected block as shown in the fields. mEndHour can be 24 to mean the end of
	 * the day, which the pickers cannot show.
	 */
	private int mStartHour;
	private int mStartMin;
	private int mEndHour;
	private int mEndMin;
	
	private Zone mZone;

	/**
	 * -5 when the intent carries no "Day" extra. Any negative value skips the database load and
	 * leaves the screen empty.
	 */
	private int mDay;
	/**
	 * Set by checkInitialState and used as the associatedProgram key in setCurrentState.
	 */
	private int mProgramID;
	
	/**
	 * Block data and views, indexed like mChkBlockList. getNumberOfDefinedBlocks and the save
	 * intent treat the defined blocks as a prefix starting at index 0.
	 */
	private ScheduleColorBlock[] mSchedColorBlockArray = new ScheduleColorBlock[5];
	/**
	 * A single builder reused for every time error. Each show() call builds a new dialog from it.
	 */
	private AlertDialog.Builder mAlertBox;
	private TimePickerDialog mTPD_startTime;
	private TimePickerDialog mTPD_endTime;
	
	/**
	 * Pixel geometry computed by setValuesToDraw and used by drawBlockBar to turn times into
	 * widths and left margins.
	 */
	private int mStrokeMargin_px;
	private float mHourWidth;
	private float m1MinuteWidth;
	
	/**
	 * Set when no block is enabled; the information fields are then disabled.
	 */
	private boolean mAllDisabled;
	/** Set when all five blocks are enabled. */
	private boolean mAllEnabled;
	/**
	 * It is not read from the intent. It keys every database query and the title text.
	 */
	private int mModuleType = Constants.ILUMINACION_CODE;
	
	/** Callback received when the user "picks" a time in the dialog */
    private TimePickerDialog.OnTimeSetListener mStartTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() 
    {
        // A new start is accepted only if it is strictly before the block's finish and leaves 15
        // minutes for each earlier block. Otherwise the picker is reset to the stored start and an
        // alert is shown. On success the earlier blocks are pushed left as far as needed.
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
        {
        	int currentBlockID = getCurrentBlockID();
        	// Together with the next test, this rejects any start at or after the finish. For
        	// example, with a finish of 10:30, picking 10:30 fails because the hours match and the
        	// minutes are not greater.
        	if(mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour >= hourOfDay)
        	{
        		if((mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour != hourOfDay) ||
        			(mSchedColorBlockArray[currentBlockID].scheduleBlock.finishMinute > minute))
        		{
        			/* Check, if there is not enough space for the previous blocks,
        			 * every block needs at least 15 minutes.
        			 */
        			int previousBlockfinishTimeMin = hourOfDay * 60 + minute;
        			
        			// Each of the currentBlockID earlier blocks needs a 15-minute slot before the
        			// new start. For example, for block index 2 a start of 0:20 gives 20 / 15 = 1,
        			// which is less than 2, so it is rejected. A start of 0:30 gives 2 and is
        			// accepted.
        			if(previousBlockfinishTimeMin / 15 < currentBlockID)
        			{
        				// We take the initial time for the current block because has not been modified
        				mTPD_startTime.updateTime(mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour, 
        								   		  mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute);
        					
        				mAlertBox.setTitle(R.string.time_error);
        				mAlertBox.setMessage(R.string.time_not_valid);
        				mAlertBox.show();
        			}
        			else
        			{
		        		// The block is updated before the loop, because moveToLeft compares each
		        		// earlier block with the start of the one after it.
		        		mSchedColorBlockArray[currentBlockID].scheduleBlock.setInitTime(hourOfDay, minute);
		            	mStartHour = hourOfDay;
		            	mStartMin = minute;

		            	// Check if previous blocks should be moved to left, in some conditions they should
		            	for(int i = currentBlockID - 1; i >= 0; i--)
		            	{
		            		if(!moveToLeft(i))
		            		{	
		            			// We don't have to check it any more
		            			break;
		            		}
		            	}
		            	
		            	updateDisplay(mStartHour, mStartMin, mTVstartTime);
		            	drawBlockBar();
        			}
        		}
        		else
        		{
    				// We take the initial time for the current block because has not been modified
    				mTPD_startTime.updateTime(mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour, 
    								   		  mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute);
    					
    				mAlertBox.setTitle(R.string.time_error);
    				mAlertBox.setMessage(R.string.time_not_valid);
    				mAlertBox.show();
        		}
        	}
        	else
        	{
				// We take the initial time for the current block because has not been modified
				mTPD_startTime.updateTime(mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour, 
								   		  mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute);
				
				mAlertBox.setTitle(R.string.time_error);
				mAlertBox.setMessage(R.string.time_not_valid);
				mAlertBox.show();
        	}
        		
        }
    };
    
    /** Callback received when the user "picks" a time in the dialog */
    private TimePickerDialog.OnTimeSetListener mEndTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() 
    {
        // A new finish is accepted only if it is strictly after the block's start and leaves 15
        // minutes for each later defined block. On success the later blocks are pushed right. On
        // rejection the picker is reset to the stored finish, shown as 0:00 when that finish is
        // 24.
        public void onTimeSet(TimePicker view, int finishHourOfDay, int minute) 
        {
        	int currentBlockID = getCurrentBlockID();
        	// The picker cannot show 24:00, so a pick of 0:00 means the end of the day. Without
        	// this, the start check below would reject it for every block.
        	if((finishHourOfDay == 0) && (minute == 0))
        	{
        		finishHourOfDay = 24;
        	}
        	
        	if(mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour <= finishHourOfDay)
        	{
        		if((mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour != finishHourOfDay) ||
        			(mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute < minute))
        		{
        			/* Check, if there is not enough space for the next defined blocks,
        			 * every block needs at least 15 minutes.
        			 */
        			int nextBlocksMaxBlocks = getNumberOfDefinedBlocks();
        			// Minutes left after the new finish. For example, 22:45 gives (24 - 22) * 60 -
        			// 45 = 75, and 24:00 gives 0.
        			int timeDiffToEnd = (24 - finishHourOfDay) * 60 - minute;
        			
        			// With three defined blocks and block 0 being edited, the two later blocks
        			// need 30 minutes. A finish of 23:40 leaves 20, and 20 / 15 = 1 is less than
        			// 2, so it is rejected.
        			if(timeDiffToEnd / 15 < nextBlocksMaxBlocks - (currentBlockID + 1))
        			{
        				// We take the previous finish time for the current block because has not been modified
        				int hourToShow = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour;
        				int minutesToShow = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishMinute;
        				
        				// A stored finish of 24 is shown as 0:00, the only form of midnight the
        				// picker accepts.
        				if(hourToShow == 24)
        				{
        					hourToShow = 0;
        				}
        				mTPD_endTime.updateTime(hourToShow, minutesToShow);
        					
        				mAlertBox.setTitle(R.string.time_error);
        				mAlertBox.setMessage(R.string.time_not_valid);
        				mAlertBox.show();
        				
        			}
        			else
        			{
		        		mSchedColorBlockArray[currentBlockID].scheduleBlock.setFinishTime(finishHourOfDay, minute);
		            	mEndHour = finishHourOfDay;
		            	mEndMin = minute;
		            	// Only defined blocks are pushed. Because they form a prefix, the count is
		            	// also the end index of the loop.
		            	int maxNumberOfBlocks = getNumberOfDefinedBlocks();
		            	
		            	// Check if next blocks should be moved to right, in some conditions they should
		            	for(int i = currentBlockID + 1; i < maxNumberOfBlocks; i++)
		            	{
		            		// Each later block's start is compared with the finish of the block
		            		// before it. The loop stops at the first block that already starts
		            		// after that finish.
		            		if(!moveToRigth(i))
		            		{	
		            			// We don't have to check it any more
		            			break;
		            		}
		            	}
		            	
		            	updateDisplay(mEndHour, mEndMin, mTVendTime);
		            	drawBlockBar();
        			}
        		}
        		else
        		{
    				// We take the previous finish time for the current block because has not been modified
    				int hourToShow = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour;
    				int minutesToShow = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishMinute;
    				
    				if(hourToShow == 24)
    				{
    					hourToShow = 0;
    				}
    				mTPD_endTime.updateTime(hourToShow, minutesToShow);
    					
    				mAlertBox.setTitle(R.string.time_error);
    				mAlertBox.setMessage(R.string.time_not_valid);
    				mAlertBox.show();
        		}
        	}
        	else
        	{
				// We take the previous finish time for the current block because has not been modified
				int hourToShow = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour;
				int minutesToShow = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishMinute;
				
				if(hourToShow == 24)
				{
					hourToShow = 0;
				}
				mTPD_endTime.updateTime(hourToShow, minutesToShow);
					
				mAlertBox.setTitle(R.string.time_error);
				mAlertBox.setMessage(R.string.time_not_valid);
				mAlertBox.show();
        	}
        		
        }
    };
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        // Android requires custom title features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.programs_assoc_timetable_advanced_menu);
		mApplication = (NexhoApplication) getApplication();

		createAlertBox();
        
		// finish() only schedules the close, so the rest of onCreate still runs with mDay at -5
		// and reaches defaultInitialState.
		getExtras();
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
    	TextView title = (TextView)findViewById(R.id.textTitle);
    	Zone.setModuleTypeString(mModuleType, title);
    	
    	// Set default instruction for the associated timetable program
    	mDefaultInstruction = 2;
    	
		// We get references to all the generated XML views in the screen 
		referenceViews();
		
		// Special values needed to draw the colorable blocks
		setValuesToDraw();
		
		// Set action for buttons
		setButtonsActions();
		
		if(mDay >= 0)
		{
			mTVdayName.setText(getDayString(mDay));
		}
		
		// The stored day is shown only when a zone was passed, checkInitialState finds an enabled
		// program with a timetable association for the day, and setCurrentState finds at least one
		// block. Every other path falls back to an empty screen.
		if(mZone != null)
		{
			if(checkInitialState() == true)
			{
				if(!setCurrentState())
				{
					defaultInitialState();
				}
			}
			else
			{
				defaultInitialState();
			}
		}
		else
		{
			// Without a zone there is no stored program, so we set the initial state here
			defaultInitialState();
		}
		
		// The end hour 24 is shown as 0:00 in the time picker
		if(mEndHour == 24)
		{
			mEndHour = 0;
			mEndMin = 0;
		}
		// Create the time picker dialogs 
		mTPD_startTime = new TimePickerDialog(this, mStartTimeSetListener,
				mStartHour, mStartMin, true);
		mTPD_endTime = new TimePickerDialog(this, mEndTimeSetListener,
				mEndHour, mEndMin, true);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Request code 1 comes from the instruction field's click handler. The returned value
    	// replaces the instruction of the block that is checked now, and a missing extra (-1)
    	// leaves it unchanged.
    	if(resultCode == RESULT_OK)
		{    		
    		switch(requestCode)
        	{
        		case 1:
        		{
        			int currentblockID = getCurrentBlockID();
        			int instruction = data.getIntExtra("Instruction", -1);
        			
        			if(instruction == -1)
        			{
        				return;
        			}
        			
        			mSchedColorBlockArray[currentblockID].scheduleBlock.instruction = instruction;
        			updateInstructionText(mSchedColorBlockArray[currentblockID]);

        			break;
        		}
        	}
    	}
    	
        super.onActivityResult(requestCode, resultCode, data);
    }

    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        // Hands back the prebuilt pickers instead of new ones. Any other id returns null, so no
        // dialog is made.
        TimePickerDialog dialog = null;
        
        switch (id) 
        {
        	case START_TIME_DIALOG_ID:
        		dialog = mTPD_startTime;
        		break;
        	case END_TIME_DIALOG_ID:
        		dialog = mTPD_endTime;
                break;
        }
        return dialog;
    }
	
	/**
	 * Returns true only when the first Program row for this module type and zone has a non-zero
	 * status and Program.isTimetableAssociation accepts it for mDay. mProgramID is stored even
	 * when the status is zero. Query errors are printed and treated as false, and the cursor is
	 * closed in every case.
	 */
	private boolean checkInitialState() 
	{
		boolean validPreviousState = false;
		
		if(mDay < 0)
		{
			return false;	// Return error to display this screen with every info disabled
		}
				
		int zoneID = mZone.getCode();
		
		String table =  "Program";
		String where =  "programType=" + 
						mModuleType	+ " AND " +
					    "associatedZone=" + zoneID;
		Cursor cursor = null;
		
		try
		{
			String[] columns = new String[] { "id", "status"};
			cursor = mApplication.getDb().query(table, 
												columns, 
												where, 
												null, null, null, 
										"1 ASC");
			if(cursor.moveToFirst())
			{
				mProgramID = cursor.getInt(0);
				
				// Check the status, we have to make sure the program is enable
				if(cursor.getInt(1) != 0)
				{
					validPreviousState = Program.isTimetableAssociation(mApplication.getDb(), mProgramID, mDay);
				}
				
				if(validPreviousState == true)
				{
					return true;
				}
			}
		}
		catch(Exception e)
	       {
	           e.printStackTrace();
	       }
		finally
		{
			if(cursor != null)
			{
				if(!cursor.isClosed())
				{
					cursor.close();
				}
			}
		}
		
		return false;
		
	}

	/**
	 * The dialog cannot be dismissed with Back. The OK handler is empty because the positive
	 * button closes the dialog anyway.
	 */
	private void createAlertBox() 
	{
		mAlertBox = new AlertDialog.Builder(this);
		
		mAlertBox.setCancelable(false);
		mAlertBox.setPositiveButton(R.string.ok_alertbox,new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{	
			}		
		});
	}
	
	/**
	 * Resets the screen to "no blocks". The times are written and then the fields are blanked, so
	 * nothing shows. mAllDisabled tells the plus button to create block 0 first.
	 */
	private void defaultInitialState()
	{
		// Set the default start time to 0:00 and updates the corresponding TextView
		mStartHour = 0;
		mStartMin = 0;
		updateDisplay(mStartHour, mStartMin, mTVstartTime);
		// Set the default end time to 0:00 and updates the corresponding TextView
		mEndHour = 0;
		mEndMin = 0;
		updateDisplay(mEndHour, mEndMin, mTVendTime);

		mSchedColorBlockArray[0].setDefined(false);
		
		mSchedColorBlockArray[1].setDefined(false);
		mSchedColorBlockArray[2].setDefined(false);
		mSchedColorBlockArray[3].setDefined(false);
		mSchedColorBlockArray[4].setDefined(false);

		disableAllBlocks();
		
		mAllDisabled = true;
		
		mTVstartTime.setEnabled(false);
		mTVstartTime.setText("");
		mTVendTime.setEnabled(false);
		mTVendTime.setText("");
		mTVinstruction.setEnabled(false);
		mTVinstruction.setText("");
	}

	/**
	 * After this no selector is checked, so getCurrentBlockID falls back to 0.
	 */
	void disableAllBlocks() 
	{
		for(int i = 0; i < 5; i++)
		{
			mChkBlockList[i].setChecked(false);
			mChkBlockList[i].setEnabled(false);
		}
	}

	/**
	 * Sizes each defined block's image from its duration and places it by its start time, visiting
	 * blocks from last to first. The first block met keeps its exact width, and every earlier one
	 * is drawn one pixel wider. Undefined blocks are skipped and their views are left untouched.
	 */
	private void drawBlockBar() 
	{
		boolean lastDefinedBlock = true;
		int initHour;
		int initMinute;
		int finishHour;
		int finishMinute;
		int totalHours;
		int totalMinTime;
		int initPos;
		float fInitPos;
		
		// From last block to first block
		for(int i = 4; i >= 0; i--)
		{
			if((mSchedColorBlockArray[i].isDefined()))
			{
				finishHour = mSchedColorBlockArray[i].scheduleBlock.finishHour;
				initHour = mSchedColorBlockArray[i].scheduleBlock.initHour;
				totalHours = finishHour - initHour;
				
				finishMinute = mSchedColorBlockArray[i].scheduleBlock.finishMinute;
				initMinute = mSchedColorBlockArray[i].scheduleBlock.initMinute;
				
				// Borrows an hour when the finish minutes are smaller. For example, 8:45 to 10:15
				// gives 2 hours and -30 minutes, which becomes 1 hour and 30 minutes.
				totalMinTime = finishMinute - initMinute;
				if(totalMinTime < 0)
				{
					totalHours--;
					totalMinTime = 60 + totalMinTime;
				}
				
				// Start offset in pixels. For example, a start of 6:30 gives 6 hour widths plus 30
				// minute widths.
				fInitPos = mSchedColorBlockArray[i].scheduleBlock.initHour * mHourWidth;
				fInitPos = (fInitPos + mSchedColorBlockArray[i].scheduleBlock.initMinute * m1MinuteWidth);
				
				initPos = (int) fInitPos;
				
				RelativeLayout.LayoutParams blockControlWidth;

				if(lastDefinedBlock)
				{
					blockControlWidth = new RelativeLayout.LayoutParams((int) (totalHours * mHourWidth + totalMinTime * m1MinuteWidth) , 
																				      ViewGroup.LayoutParams.FILL_PARENT);
					
					// A block starting at 0:00 sits inside the stroke margin. Other blocks start
					// one pixel right of their time offset.
					if(initPos == 0)
					{
						blockControlWidth.setMargins(mStrokeMargin_px, mStrokeMargin_px, 0, mStrokeMargin_px);
					}
					else
					{
						blockControlWidth.setMargins(initPos + 1, mStrokeMargin_px, 0, mStrokeMargin_px);
					}
					mSchedColorBlockArray[i].getColorImageView().setLayoutParams(blockControlWidth);
					lastDefinedBlock = false;
				}
				else
				{
					blockControlWidth = new RelativeLayout.LayoutParams((int) (totalHours * mHourWidth + totalMinTime * m1MinuteWidth) + 1 , 
																				      ViewGroup.LayoutParams.FILL_PARENT);

					if(initPos == 0)
					{
						blockControlWidth.setMargins(mStrokeMargin_px, mStrokeMargin_px, 0, mStrokeMargin_px);
					}
					else
					{
						blockControlWidth.setMargins(initPos + 1, mStrokeMargin_px, 0, mStrokeMargin_px);
					}
					mSchedColorBlockArray[i].getColorImageView().setLayoutParams(blockControlWidth);
				}
				
			}

		}
	}

	/**
	 * 0 to 5 map to Monday through Saturday, and any other value maps to Sunday. onCreate calls it
	 * only for non-negative days.
	 */
	private String getDayString(int id) 
	{
		String day;
		
		switch(id)
		{
			case 0:{day = getString(R.string.monday); break;}
			case 1:{day = getString(R.string.tuesday); break;}
			case 2:{day = getString(R.string.wednesday); break;}
			case 3:{day = getString(R.string.thursday); break;}
			case 4:{day = getString(R.string.friday); break;}
			case 5:{day = getString(R.string.saturday); break;}
			default:{day = getString(R.string.sunday); break;}
		}
		
		return day;
	}

	/**
	 * A missing "Day" extra gives -5, which closes the activity. The zone may be null, in which
	 * case nothing is loaded.
	 */
	private void getExtras() 
	{
		Intent i = getIntent();
		mDay = i.getIntExtra("Day", -5);
		mZone = (Zone) i.getSerializableExtra("zones");

		// No day was passed
		if(mDay == -5)
		{
			finish();
		}
	}
		
	/**
	 * Returns the lowest checked index, or 0 when none is checked, so handlers then act on block
	 * 0.
	 */
	private int getCurrentBlockID() 
	{
		int blockNumber = 0;
		for(int i = 0; i < 5; i++)
		{
			if(mChkBlockList[i].isChecked())		
			{	
				blockNumber = i;
				break;
			}
		}
		return blockNumber;
	}
	
	
	/**
	 * Counts defined blocks from index 0 up to the first undefined one. For example, defined,
	 * defined, undefined, defined gives 2.
	 */
	private int getNumberOfDefinedBlocks() 
	{
		int i = 0;
		// From first to last 
		for( ; i < 5; i++)
		{
			if(mSchedColorBlockArray[i].isDefined() == false)
			{
				break;
			}
		}
		return i;
	}

	/**
	 * Needs blockID + 1 to be at most 4. When timeDiff of the next block's start against this
	 * block's finish is negative, the finish is pulled back to that start and the method returns
	 * true so the caller checks the block before. If the start is then no later than the new
	 * finish by timeDiff, setMinimumInitTime adjusts the start.
	 */
	private boolean moveToLeft(int blockID)
	{
		
		int initHourNextBlock = mSchedColorBlockArray[blockID + 1].scheduleBlock.initHour;
		int initMinNextBlock = mSchedColorBlockArray[blockID + 1].scheduleBlock.initMinute;
		
		if(ScheduleBlock.timeDiff( initHourNextBlock,
								   initMinNextBlock,
								   mSchedColorBlockArray[blockID].scheduleBlock.finishHour, 
								   mSchedColorBlockArray[blockID].scheduleBlock.finishMinute) < 0)
		{
			mSchedColorBlockArray[blockID].scheduleBlock.setFinishTime(initHourNextBlock, initMinNextBlock);
			// And we might update the initial block time condition
			if(ScheduleBlock.timeDiff( initHourNextBlock,
									   initMinNextBlock,
									   mSchedColorBlockArray[blockID].scheduleBlock.initHour, 
									   mSchedColorBlockArray[blockID].scheduleBlock.initMinute) <= 0)
			{
				mSchedColorBlockArray[blockID].scheduleBlock.setMinimumInitTime();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Needs blockID to be at least 1. When timeDiff of the previous block's finish against this
	 * block's start is positive, the start moves to that finish and the method returns true so the
	 * caller checks the next block. If the finish no longer follows it, setMinimumFinishTime
	 * adjusts the finish.
	 */
	private boolean moveToRigth(int blockID)
	{
		int finishHourCurrentBlock = mSchedColorBlockArray[blockID - 1].scheduleBlock.finishHour;
		int finishMinCurrentBlock = mSchedColorBlockArray[blockID - 1].scheduleBlock.finishMinute;
		
		
		if(ScheduleBlock.timeDiff( finishHourCurrentBlock,
								   finishMinCurrentBlock,
								   mSchedColorBlockArray[blockID].scheduleBlock.initHour, 
								   mSchedColorBlockArray[blockID].scheduleBlock.initMinute) > 0)
		{
			mSchedColorBlockArray[blockID].scheduleBlock.setInitTime(finishHourCurrentBlock, finishMinCurrentBlock);
			// And we might update the finish block time condition
			if(ScheduleBlock.timeDiff( finishHourCurrentBlock,
									   finishMinCurrentBlock,
									   mSchedColorBlockArray[blockID].scheduleBlock.finishHour, 
									   mSchedColorBlockArray[blockID].scheduleBlock.finishMinute) >= 0)
			{
				mSchedColorBlockArray[blockID].scheduleBlock.setMinimumFinishTime();
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Looks up all views and builds the five blocks with ids 1 to 5, mModuleType and
	 * mDefaultInstruction. Both values must already be set, and the later setup and the listeners
	 * rely on these references being non-null.
	 */
	private void referenceViews() 
	{
		mBloadLastProgram = (Button) findViewById(R.id.b_assoc_timetable_load_last_program);
		
		mChkBlockList[0] = (CheckedTextView)findViewById(R.id.chktv1_assoctime);
		mChkBlockList[1] = (CheckedTextView)findViewById(R.id.chktv2_assoctime);
		mChkBlockList[2] = (CheckedTextView)findViewById(R.id.chktv3_assoctime);
		mChkBlockList[3] = (CheckedTextView)findViewById(R.id.chktv4_assoctime);
		mChkBlockList[4] = (CheckedTextView)findViewById(R.id.chktv5_assoctime);
		
		mBplus = (Button) findViewById(R.id.b_prog_assoc_timetable_adv_menu_plus);
		mBless = (Button) findViewById(R.id.b_prog_assoc_timetable_adv_menu_less);
		mTVdayName = (TextView) findViewById(R.id.tv_assoc_timetable_prog_adv_menu_day_name);
		mTVstartTime = (TextView) findViewById(R.id.tv_prog_assoc_timetable_adv_start_time);
		mTVendTime = (TextView) findViewById(R.id.tv_prog_assoc_timetable_adv_end_time);
		mTVinstruction = (TextView) findViewById(R.id.tv_prog_assoc_timetable_adv_instruction);

		mBsave = (Button) findViewById(R.id.b_prog_assoc_timetable_adv_save);
		
		mSchedColorBlockArray[0] = new ScheduleColorBlock(
				new ScheduleBlock(1, mModuleType, mDefaultInstruction),
				(ImageView)findViewById(R.id.tv_prog_assoc_timetable_color_block1),
				(LinearLayout)findViewById(R.id.ll_prog_assoc_timetable_block1),
				(TextView)findViewById(R.id.tv_prog_assoc_timetable_block_legend1) );
		
		mSchedColorBlockArray[1] = new ScheduleColorBlock(
				new ScheduleBlock(2, mModuleType, mDefaultInstruction),
				(ImageView)findViewById(R.id.tv_prog_assoc_timetable_color_block2),
				(LinearLayout)findViewById(R.id.ll_prog_assoc_timetable_block2),
				(TextView)findViewById(R.id.tv_prog_assoc_timetable_block_legend2) );
		
		mSchedColorBlockArray[2] = new ScheduleColorBlock(
				new ScheduleBlock(3, mModuleType, mDefaultInstruction),
				(ImageView)findViewById(R.id.tv_prog_assoc_timetable_color_block3),
				(LinearLayout)findViewById(R.id.ll_prog_assoc_timetable_block3),
				(TextView)findViewById(R.id.tv_prog_assoc_timetable_block_legend3) );

		mSchedColorBlockArray[3] = new ScheduleColorBlock(
				new ScheduleBlock(4, mModuleType, mDefaultInstruction),
				(ImageView)findViewById(R.id.tv_prog_assoc_timetable_color_block4),
				(LinearLayout)findViewById(R.id.ll_prog_assoc_timetable_block4),
				(TextView)findViewById(R.id.tv_prog_assoc_timetable_block_legend4) );

		mSchedColorBlockArray[4] = new ScheduleColorBlock(
				new ScheduleBlock(5, mModuleType, mDefaultInstruction),
				(ImageView)findViewById(R.id.tv_prog_assoc_timetable_color_block5),
				(LinearLayout)findViewById(R.id.ll_prog_assoc_timetable_block5),
				(TextView)findViewById(R.id.tv_prog_assoc_timetable_block_legend5) );
		
		mTVstartTime.setBackgroundResource(R.drawable.tv_stroke_selector);
		mTVendTime.setBackgroundResource(R.drawable.tv_stroke_selector);
		mTVinstruction.setBackgroundResource(R.drawable.tv_stroke_selector);
	}
	
	/**
	 * Wires every control. The time fields go through showDialog, the instruction field goes
	 * through a result request, and the buttons change which blocks are enabled and defined.
	 */
	private void setButtonsActions() 
	{	
		/**
		 * Loads the last program saved in the table
		 */
		mBloadLastProgram.setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v) 
			{
				// We import the information contained in the table
				Cursor cursor = null;
				try
				{
					String[] columns = new String[] { 
												"block1Command", 
												"block1Init",
												"block1Finish",
												
												"block2Command",
												"block2Init",
												"block2Finish",

												"block3Command",
												"block3Init",
												"block3Finish",

												"block4Command",
												"block4Init",
												"block4Finish",

												"block5Command",
												"block5Init",
												"block5Finish",

												"block6Command",
												"block6Init",
												"block6Finish"
										};
					cursor = mApplication.getDb().query("LastProgramBlock", 
										columns, 
										"programType=" + mModuleType, 
										null, null, null, 
										"1 ASC");
					
					if(! cursor.moveToFirst())	// If there is no information in the blocks we return
					{
						return;
					}
					
					int initialTime = cursor.getInt(1);
					int finishTime = cursor.getInt(2);
					
					// The first stored entry has to cover the whole day
					if((initialTime != 0) || ((finishTime != 1440)  && (finishTime != 0)))
					{
						return;
					}

					int block;
					int i;
					// We have to program all the values.
					for(i = 0; i < 5; i++)
					{
						// Column triples start at index 3. For example, i = 0 reads columns 3, 4
						// and 5 (block2Command, Init and Finish) into array index 0.
						block = cursor.getInt((i + 1) * 3);
						if(block < 0)
						{
							break;
						}
						mSchedColorBlockArray[i].getScheduleBlock().setValuesFromDB(block,
								cursor.getInt((i + 1) * 3 + 1),
								cursor.getInt((i + 1) * 3 + 2));
						
						// We enable the block
						mChkBlockList[i].setEnabled(true);
						mSchedColorBlockArray[i].setDefined(true);
						
						updateInstructionText(mSchedColorBlockArray[i]);
					}
					
					// At the end every block remaining has to be disabled and initialized to false
					for(int k = i; k < 5; k++)
					{
						mChkBlockList[k].setChecked(false);
						mChkBlockList[k].setEnabled(false);
						mSchedColorBlockArray[k].setDefined(false);
					}
					
					if(i == 0)	// there was nothing stored in the table
					{
						mAllDisabled = true;
						mTVstartTime.setEnabled(false);
						mTVstartTime.setText("");
						mTVendTime.setEnabled(false);
						mTVendTime.setText("");
						mTVinstruction.setEnabled(false);
						mTVinstruction.setText("");
						disableAllBlocks();
					}
					else	// there was something stored in the table
					{
						// We enabled and set the first block
						mAllDisabled = false;
						// The plus button refuses new blocks only when all five were loaded.
						mAllEnabled = (i == 5);
						mTVstartTime.setEnabled(true);
						mTVendTime.setEnabled(true);
						mTVinstruction.setEnabled(true);
						mChkBlockList[0].setEnabled(true);
						mChkBlockList[0].setChecked(true);
						mStartHour = mSchedColorBlockArray[0].scheduleBlock.initHour;
						mStartMin = mSchedColorBlockArray[0].scheduleBlock.initMinute;
						mEndHour = mSchedColorBlockArray[0].scheduleBlock.finishHour;
						mEndMin = mSchedColorBlockArray[0].scheduleBlock.finishMinute;
						
						updateDisplay(mStartHour, mStartMin, mTVstartTime);
						updateDisplay(mEndHour, mEndMin, mTVendTime);
						updateInstructionText(mSchedColorBlockArray[0]);
					}
					
					drawBlockBar();
				}
				catch(Exception e)
		       	{
		            e.printStackTrace();
		        }
				finally
				{
					if(cursor != null)
					{
						if(!cursor.isClosed())
						{
							cursor.close();
						}
					}
				}	                     
			}
    	});
		
		/**
		 * Enables the next block
		 */
		mBplus.setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v) 
			{
				
				// With no blocks, block 0 is created with the default instruction from 0:00 to
				// 1:00 and selected.
				if(mAllDisabled)
				{
					mChkBlockList[0].setEnabled(true);
					mChkBlockList[0].setChecked(true);
					
					mTVstartTime.setEnabled(true);
					mTVendTime.setEnabled(true);
					mTVinstruction.setEnabled(true);
					
					mSchedColorBlockArray[0].getScheduleBlock().setValues(mDefaultInstruction, 0, 0, 1, 0, true);
					updateDisplayAndTime(0, 0, 1, 0);
					updateInstructionText(mSchedColorBlockArray[0]);
					mSchedColorBlockArray[0].setDefined(true);
					
					drawBlockBar();
					mAllDisabled = false;
				}
				else
				{
					// It is not possible to insert more blocks
					if(mAllEnabled)
					{
						return;
					}

					// Get only the next block to be enabled
					for(int i = 0; i < 5; i++)
					{
						mChkBlockList[i].setChecked(false);
						
						if(mChkBlockList[i].isEnabled() == false)
						{	
							mChkBlockList[i].setEnabled(true);
							mChkBlockList[i].setChecked(true);
							mSchedColorBlockArray[i].setDefined(true);
							
							int initHour = mSchedColorBlockArray[i-1].scheduleBlock.finishHour;
							int initMin = mSchedColorBlockArray[i-1].scheduleBlock.finishMinute;
							// A new block needs an hour after the previous finish. When that
							// finish is 23:xx or 24:00, the block is fixed at 23:00 to 24:00 and
							// earlier blocks are pushed left. For example, a previous finish of
							// 23:15 is pulled back to 23:00.
							if((initHour == 23) || (initHour == 24))
							{
								mSchedColorBlockArray[i].getScheduleBlock().setValues(
																	mDefaultInstruction,
																	23,
																	0,
																	24,
																	0, true);
								
								// Check if previous blocks should be moved to left, in some conditions they should
								for(int j = i - 1; j >= 0; j--)
								{
									if(!moveToLeft(j))
									{	
										// We don't have to check it any more
										break;
									}
								}
								
							}
							else
							{
								// For example, a previous finish of 22:30 gives a new block from
								// 22:30 to 23:30.
								mSchedColorBlockArray[i].getScheduleBlock().setValues(
										mDefaultInstruction,
										initHour,
										initMin,
										initHour+1,
										initMin, true);
								
							}
							
							updateDisplayAndTime(mSchedColorBlockArray[i]);
							updateInstructionText(mSchedColorBlockArray[i]);
							
							drawBlockBar();
							
							// Check if we got the maximum of blocks, if not, there are some left
							if(i == 4)
							{
								mAllEnabled = true;
							}
							
							break;
						}
					}
				}	                     
			}
    	});
		
		
		/**
		 * Disable the block enabled last in the text view
		 */
		mBless.setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v) 
			{
				// Removes the highest enabled block and selects the one before it. Removing block
				// 0 blanks the fields and returns to the empty state.
				if(mAllDisabled)
				{
					return;
				}
				
				mAllEnabled = false;
				
				// Get only the last enabled block to be disabled
				for(int i = 4; i >= 0; i--)
				{
					if(mChkBlockList[i].isEnabled())
					{
						// Disabling the block
						mChkBlockList[i].setEnabled(false);
						// The CheckedTextView and block defined is disabled
						mChkBlockList[i].setChecked(false);
						mSchedColorBlockArray[i].setDefined(false);
						
						// If there is some block return to the normal functionality
						if(i != 0)
						{
							updateDisplayAndTime(mSchedColorBlockArray[i-1]);
							updateInstructionText(mSchedColorBlockArray[i-1]);
							drawBlockBar();
							setCheckedState(i-1);
						}
						else 
						{
							mAllDisabled = true;	
							mTVstartTime.setEnabled(false);
							mTVstartTime.setText("");
							mTVendTime.setEnabled(false);
							mTVendTime.setText("");
							mTVinstruction.setEnabled(false);
							mTVinstruction.setText("");
						}
						
						break;
					}
				}
	                     
			}
    	});
		
		mChkBlockList[0].setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v) 
			{
				// Clicking the block that is already selected does nothing. Any other block
				// becomes the only selected one and loads its times and instruction.
				ScheduleColorBlock selectedBlock = mSchedColorBlockArray[0];
				
				if(!mChkBlockList[0].isChecked())
				{
					setCheckedState(0);
					updateDisplayAndTime(selectedBlock);
					updateInstructionText(selectedBlock);
				}
			}
		});
		
		mChkBlockList[1].setOnClickListener(new OnClickListener()
        	{
    			@Override
    			public void onClick(View v) 
    			{
    				ScheduleColorBlock selectedBlock = mSchedColorBlockArray[1];
    				
    				if(!mChkBlockList[1].isChecked())
    				{
    					setCheckedState(1);
    					updateDisplayAndTime(selectedBlock);
    					updateInstructionText(selectedBlock);
    				}
    			}
        	});
		
		mChkBlockList[2].setOnClickListener(new OnClickListener()
        	{
    			@Override
    			public void onClick(View v) 
    			{
    				ScheduleColorBlock selectedBlock = mSchedColorBlockArray[2];
    				
    				if(!mChkBlockList[2].isChecked())
    				{
    					setCheckedState(2);
    					updateDisplayAndTime(selectedBlock);
    					updateInstructionText(selectedBlock);
    				}
    			}
        	});
		
		mChkBlockList[3].setOnClickListener(new OnClickListener()
        	{
    			@Override
    			public void onClick(View v) 
    			{
    				ScheduleColorBlock selectedBlock = mSchedColorBlockArray[3];
    				
    				if(!mChkBlockList[3].isChecked())
    				{
    					setCheckedState(3);
    					updateDisplayAndTime(selectedBlock);
    					updateInstructionText(selectedBlock);
    				}
    			}
        	});
		
		mChkBlockList[4].setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v) 
			{
				ScheduleColorBlock selectedBlock = mSchedColorBlockArray[4];
				
				if(!mChkBlockList[4].isChecked())
				{
					setCheckedState(4);
					updateDisplayAndTime(selectedBlock);
					updateInstructionText(selectedBlock);
				}
			}
		});
		
		mTVstartTime.setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v) 
			{
				// The dialog comes from onCreateDialog and is the picker kept in sync by
				// updateDisplayAndTime.
				showDialog(START_TIME_DIALOG_ID);
			}
		});
		
		mTVendTime.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				showDialog(END_TIME_DIALOG_ID);
			}		
		});
		
		mTVinstruction.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The picked instruction returns through onActivityResult with request code 1 and
				// is applied to the block checked at that time.
				Intent i = new Intent(ProgAssocTimetableAdvancedMenu.this, ProgAdvancedMenuPercentage.class);
				i.putExtra("ModuleType", mModuleType);
				int currentBlockID = getCurrentBlockID();
				i.putExtra("Instruction", mSchedColorBlockArray[currentBlockID].scheduleBlock.instruction);
				startActivityForResult(i, 1);
			}		
		});

		mBsave.setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v) 
			{
				// The delete and the insert keep a single LastProgramBlock row per module type,
				// which the load button then reads.
				mApplication.getDb().delete("LastProgramBlock", 
											"programType=" + mModuleType, 
											null);
				
				String insertFields = "INSERT INTO LastProgramBlock" +
				" (" + 
				"block1Command, " + 
				"block1Init, " + 
				"block1Finish, " + 
				
				"block2Command, " +
				"block2Init, " +
				"block2Finish, " +
				
				"block3Command, " +
				"block3Init, " +
				"block3Finish, " +
				
				"block4Command, " +
				"block4Init, " +
				"block4Finish, " +
				
				"block5Command, " +
				"block5Init, " +
				"block5Finish, " +
				
				"block6Command, " +
				"block6Init, " +
				"block6Finish, " +
				
				"programType" +
				") values (";
				 
				
				// The first triple is always the full-day entry that the load button checks. Each
				// of the five blocks adds instruction, start and finish, or -1 three times when
				// undefined. With only block 1 defined this gives "-1,0,1440,instr,init,finish"
				// followed by twelve "-1" values and the module type, matching the 19 listed
				// columns.
				String insertValues = "-1,0,1440";
				
				for(ScheduleColorBlock scb : mSchedColorBlockArray)
				{
					if(scb.isDefined())
					{
						insertValues += "," + scb.scheduleBlock.instruction + ",";
						insertValues += scb.getScheduleBlock().getInitTime() + ",";
						insertValues += scb.getScheduleBlock().getFinishTime();
					}
					else
					{
						insertValues += ",-1,-1,-1";
					}
				}
				insertValues += "," + mModuleType;
				insertValues += ")";
				
				String insert = insertFields + insertValues;
				mApplication.getDb().execSQL(insert);
				
				
				// we add all selected blocks and send it with the intent
				Intent intent = new Intent();
				
				// Only the defined prefix is returned, keyed by Constants.blockName in block
				// order. The first undefined block ends the list.
				for(int i = 0; i < 5; i++)
				{
					if(mSchedColorBlockArray[i].isDefined())
					{
						intent.putExtra(Constants.blockName[i], 
								mSchedColorBlockArray[i].getScheduleBlock());
					}
					else
					{
						break;
					}
				}
				
				setResult(RESULT_OK, intent);
				finish();
			}
    	});
	}
	
	/**
	 * Unchecking every selector first keeps a single block selected, which getCurrentBlockID
	 * relies on.
	 */
	private void setCheckedState(int pos)
	{
		// We disable all the blocks selected, just one have to be set.
		for(int i = 0; i < 5; i++)
		{
			mChkBlockList[i].setChecked(false);
		}
		mChkBlockList[pos].setChecked(true);
	}

	/**
	 * Reads the ProgramDayDB row for mDay and mProgramID, skipping the first column triple. It
	 * fills blocks in order until a negative command is found, then selects block 0 and shows its
	 * times. It returns false when there is no row, no stored block or an error, so onCreate falls
	 * back to the empty screen.
	 */
	private boolean setCurrentState() 
	{
		String table =  "ProgramDayDB";
		String where =  "dayOfWeek=" + 
						mDay	+ " AND " +
					    "associatedProgram=" + mProgramID;
		Cursor cursor = null;
		
		try
		{
			String[] columns = new String[] { 
											"block1Command", 
											"block1Init",
											"block1Finish",
											
											"block2Command",
											"block2Init",
											"block2Finish",

											"block3Command",
											"block3Init",
											"block3Finish",

											"block4Command",
											"block4Init",
											"block4Finish",

											"block5Command",
											"block5Init",
											"block5Finish",

											"block6Command",
											"block6Init",
											"block6Finish"
									};
			cursor = mApplication.getDb().query(table, columns, where, 
										null, null, null,
										"1 ASC");
			if(cursor.moveToFirst())
			{
				// Skip the first block
				int block;
				int i = 1;
				
				for( ; i < 6; i++)
				{
					// i starts at 1, so triple i fills array index i - 1. For example, i = 1 reads
					// columns 3, 4 and 5 into block 0.
					block = cursor.getInt(i * 3);
					if(block < 0)
					{
						break;
					}
					mSchedColorBlockArray[i-1].getScheduleBlock().setValuesFromDB(
							block, 
							cursor.getInt(i * 3 + 1),
							cursor.getInt(i * 3 + 2));
					updateInstructionText(mSchedColorBlockArray[i-1]);
				}
				
				// No block stored for this day
				if(i == 1)
				{
					return false;
				}
				
				// We enabled and set the first block
				mChkBlockList[0].setChecked(true);
				mStartHour = mSchedColorBlockArray[0].scheduleBlock.initHour;
				mStartMin = mSchedColorBlockArray[0].scheduleBlock.initMinute;
				mEndHour = mSchedColorBlockArray[0].scheduleBlock.finishHour;
				mEndMin = mSchedColorBlockArray[0].scheduleBlock.finishMinute;
				
				updateDisplay(mStartHour, mStartMin, mTVstartTime);
				updateDisplay(mEndHour, mEndMin, mTVendTime);
				// updateInstructionText was also called for every loaded block. This last call
				// makes the shared field show block 0.
				updateInstructionText(mSchedColorBlockArray[0]);
				
				drawBlockBar();
				
				// At the end every block remaining has to be disabled and initialized to false
				for(int k = i - 1; k < 5; k++)
				{
					mChkBlockList[k].setChecked(false);
					mChkBlockList[k].setEnabled(false);
					mSchedColorBlockArray[k].setDefined(false);
				}
				return true;
			}
		}
		catch(Exception e)
	       {
	           e.printStackTrace();
	       }
		finally
		{
			if(cursor != null)
			{
				if(!cursor.isClosed())
				{
					cursor.close();
				}
			}
		}
		return false;
	}
	
	private void setValuesToDraw() 
	{
		// Converts dp to pixels. For example, a density of 2 gives a stroke of (int)(4 + 0.5) = 4
		// px, a 550 px bar, about 22.92 px per hour and about 0.38 px per minute.
		float scale = getResources().getDisplayMetrics().density;
		// Converts the images to pixels resolution
		mStrokeMargin_px =  (int)(2.0f*scale + 0.5f);
		
		// The bar width is truncated to whole pixels before the divisions. For example, a density
		// of 1.5 gives 412 px, not 412.5.
		float barWidth_in_px =  (int)(275.0f*scale);
		mHourWidth = barWidth_in_px / 24.0f;
		
		// Width of one minute: the hour width divided by the minutes in an hour
		m1MinuteWidth = (barWidth_in_px / 24.0f) / 60.0f;
		
	}
	
	/**
	 * Keeps the fields and the pickers in step with one block. The field can read 24:00, but the
	 * end picker gets 0:00. It needs the pickers created in onCreate, so it is only used from
	 * event handlers.
	 */
	private void updateDisplayAndTime(int initHour, int initMin, 
										int finishHour, int finishMin)
	{
		updateDisplay(initHour, initMin, mTVstartTime);
		updateDisplay(finishHour, finishMin, mTVendTime);
		mTPD_startTime.updateTime(initHour, initMin);
		// We convert the 24 hour format to 0 hour. The 24 hour is showed like this in the text view
		if(finishHour >= 24)
		{
			finishHour = 0;
		}
		mTPD_endTime.updateTime(finishHour, finishMin);
	}
	
	private void updateDisplayAndTime(ScheduleColorBlock sBlock) 
	{
			updateDisplayAndTime( sBlock.scheduleBlock.initHour, 
								  sBlock.scheduleBlock.initMinute, 
								  sBlock.scheduleBlock.finishHour,
								  sBlock.scheduleBlock.finishMinute);
	}

	private void updateDisplay(int hour, int min, TextView tv) 
	{
		// Formats hours and minutes as two-digit H:M text. For example, 9 and 5 give "09:05", and
		// 24 and 0 give "24:00".
		tv.setText(new StringBuilder().append(pad(hour)).append(":").append(
				pad(min)));
	}
	
	/**
	 * Pad the minute, hour, second to have 2 digits always, for instance 03
	 */
	private static String pad(int c) 
    {
        if (c >= 10)
        {
            return String.valueOf(c);
        }
        else
        { 
            return "0" + String.valueOf(c);
        }
    }

	/**
	 * Writes the same text to the block's legend and to the shared instruction field. The field
	 * ends up showing the last block passed, so callers pass the selected block last.
	 */
	private void updateInstructionText(ScheduleColorBlock scBlock) 
	{
		String inst = scBlock.getScheduleBlock().getTextualInstruction(0);
		scBlock.getLegendText().setText(inst);
		mTVinstruction.setText(inst);
	}
}
