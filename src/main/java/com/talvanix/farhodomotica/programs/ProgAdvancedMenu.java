/*
 * Lets the user lay out up to six consecutive time blocks for one day of a zone's schedule, each
 * with a start, an end and an instruction, and hands them back to the calling activity. onCreate
 * reads the module type, day and zone from the intent. setup then wires the views and listeners
 * and fills the blocks from the saved day row in the database or from defaults, and the two time
 * picker dialogs are built last from the resulting start and end values. The parallel arrays
 * mChkBlockList and mSchedColorBlockArray are indexed by block number, and the single checked box
 * marks the block that the pickers, the instruction editor and the text views act on. drawBlockBar
 * repaints the coloured bar from the block times after each change, and start and end edits push
 * neighbouring blocks through moveToLeft and moveToRigth. The plus and minus buttons grow or
 * shrink the list from its end, and save writes the layout to LastProgramBlock before finishing
 * with the defined blocks as result extras.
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
import com.talvanix.farhodomotica.utils.Prefs;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

public class ProgAdvancedMenu extends Activity
{
    static private final String LOG_TAG = "ProgAdvancedMenu";
    /**
     * Set in onCreate before anything else runs; every database query, insert and delete in this
     * activity goes through its getDb().
     */
    private NexhoApplication mApplication = null;
    private Button mBloadLastProgram;
    /**
     * Six selector boxes, one per block in order; an enabled box marks a block in use, and the
     * lowest checked one is the current block returned by getCurrentBlockID.
     */
    private CheckedTextView[] mChkBlockList = new CheckedTextView[6];
    private Button mBplus;
    private Button mBless;
    private TextView mTVdayName;
    private TextView mTVstartTime;
    private TextView mTVendTime;
    private TextView mTVinstruction;
    private TextView mTVheatingLeyend;
    /**
     * Shown only for the climate module type; setup makes it invisible for every other type.
     */
    private LinearLayout mLLdefaultLegend;
    private Button mBsave;

    // datos de configuración interna
    private int mUnits;
    /**
     * Id of the zone's program row, filled by checkInitialState and then used by setCurrentState
     * to find the day row, so checkInitialState has to run first.
     */
    private int mProgramID;
    /**
     * Taken from the intent extra "zones"; when it is null, setup skips the database entirely and
     * starts from defaultInitialState.
     */
    private Zone mZone;

    // type of module being programmed
    private int mModuleType;
    /**
     * One builder shared by every invalid-time warning; each caller sets the title and message
     * just before show, and the OK button only closes the dialog.
     */
    private AlertDialog.Builder mAlertBox;

    /**
     * Top and bottom margin of each coloured block image in pixels, about 2dp, computed in
     * setValuesToDraw.
     */
    private int mStrokeMargin_px;
    /**
     * Pixels per hour and per minute on the block bar; both come from the same bar width, so 60
     * minutes take exactly one hour's width.
     */
    private float mHourWidth;
    private float m1MinuteWidth;

    /**
     * Instruction given to newly created blocks; setDefaultInstruction must set it before
     * referenceViews builds the ScheduleBlock objects with it.
     */
    private int mDefaultInstruction;

    // for maping date time dialog between Calendar and TimePickerDialog
    private static final int START_TIME_DIALOG_ID = 0;
    /**
     * Ids passed to showDialog by the time text views and matched in onCreateDialog.
     */
    private static final int END_TIME_DIALOG_ID = 1;

    /**
     * Built once in onCreate and handed out by onCreateDialog; updateDisplayAndTime and the time
     * listeners call updateTime on them, so each opening shows the current block's values.
     */
    private TimePickerDialog mTPD_startTime;
    private TimePickerDialog mTPD_endTime;

    /**
     * Parallel to mChkBlockList: index i holds block i's times and instruction together with its
     * bar image, row layout and legend text.
     */
    private ScheduleColorBlock[] mSchedColorBlockArray = new ScheduleColorBlock[6];

    /**
     * mAllDisabled is true when no block is in use and mAllEnabled when all six are; the plus,
     * minus and load-last-program buttons test and update them.
     */
    private boolean mAllDisabled;
    private boolean mAllEnabled;

    /**
     * Start and end of the block shown in the time text views; they also seed the picker dialogs
     * built in onCreate, where an end hour of 24 has to become 0.
     */
    private int mStartHour;
    private int mStartMin;
    private int mEndHour;
    private int mEndMin;

    /**
     * Holds -5 when the intent carries no day; a negative day skips the database checks and the
     * day name.
     */
    private int mDay; // 0 Monday .. 6 Sunday

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView; the title layout is
        // installed only after getExtras has set mModuleType, which the title text depends on.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.programs_advanced_menu);

        mApplication = (NexhoApplication) getApplication();

        createAlertBox();

        // seleccionamos el modo de programa y recuperamos los extra
        getExtras();
        // cambiamos el tittle de la app en función del valor obtenido
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView title = (TextView) findViewById(R.id.textTitle);
        Zone.setModuleTypeString(mModuleType, title);

        // ejecuta una serie de acciones para iniciar la interfaz
        setup();

        // The pickers are created after setup so that they open on the values setup loaded or
        // defaulted; the final true selects 24-hour mode.
        mTPD_startTime = new TimePickerDialog(ProgAdvancedMenu.this, mStartTimeSetListener, mStartHour,
                mStartMin, true);
        // For the blind module the end picker always opens at 23:59, whatever end value setup left
        // in the fields.
        if (mModuleType == Constants.PERSIANAS_CODE)
        {
            mEndHour = 23;
            mEndMin = 59;
        }
        // TimePickerDialog cannot show 24:00, so a whole-day end opens the picker at 00:00; the
        // end listener turns a picked 00:00 back into 24.
        if (mEndHour == 24)
        {
            mEndHour = 0;
            mEndMin = 0;
        }
        mTPD_endTime = new TimePickerDialog(ProgAdvancedMenu.this, mEndTimeSetListener, mEndHour, mEndMin, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 is the instruction editor started from mTVinstruction. Its result is
        // written into whichever block is checked now, and a missing "Instruction" extra (-1)
        // leaves the block unchanged.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 1)
            {
                int currentBlockID = getCurrentBlockID();
                int instruction = data.getIntExtra("Instruction", -1);
                if (instruction == -1) return;
                // set values to the current instruction block
                mSchedColorBlockArray[currentBlockID].getScheduleBlock().instruction = instruction;
                // update instruction text view
                updateInstructionText(mSchedColorBlockArray[currentBlockID]);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // showDialog caches the dialog returned for each id, so these prebuilt pickers are reused
        // on every later opening; any other id gets null.
        switch (id)
        {
            case START_TIME_DIALOG_ID :
                return mTPD_startTime;

            case END_TIME_DIALOG_ID :
                return mTPD_endTime;

            default:
                break;
        }
        return null;
    }

    /**
     * Decides whether a saved program for this zone, module type and day can be loaded, deleting
     * rows that cannot be. It returns true only when the program row has a non-zero status and
     * then, for lighting, Program.isTimetableAssociation is false, or for other types a day row
     * exists. A zero status deletes the program rows and this day's row, and a missing day row
     * deletes the program rows. An exception is printed and the value reached so far is returned.
     */
    private boolean checkInitialState()
    {
        boolean toReturn = false;
        String table;
        String where;
        Cursor cursor = null;

        //comprobamos entradas sin ninguna en programDayDB o datos sin coordinación entre su estado y otras entradas
        if(mDay < 0) return toReturn;

        final int ZONE_ID = mZone.getCode();

        // Load modules keep their programs in ProgramLoad keyed by associatedZoneLoad; every other
        // module type uses Program keyed by associatedZone.
        if (mModuleType == Constants.CARGAS_CODE)
        {
            table = "ProgramLoad";
            where = "programType="
                    + mModuleType
                    + " AND associatedZoneLoad="
                    + ZONE_ID;
        }
        else
        {
            table = "Program";
            where = "programType="
                    + mModuleType
                    + " AND associatedZone="
                    + ZONE_ID;
        }
        try
        {
            String[] columns = {"id", "status"};
            // Ordering by "1 ASC" sorts on the first selected column, id, so the row with the
            // lowest id is read first.
            cursor = mApplication.getDb().query(table, columns, where, null, null, null, "1 ASC");

            // Only the first program row is examined; with no row at all the method returns false
            // and setup falls back to defaults.
            if (cursor.moveToFirst())
            {
                mProgramID = cursor.getInt(0);
                boolean status = cursor.getInt(1) != 0 ;
                // A program with status 0 is removed: first its program rows, then this day's row,
                // which is found through the id read before the delete.
                if(!status)
                {
                    mApplication.getDb().delete(table, where, null);
                    if (mModuleType == Constants.CARGAS_CODE)
                    {
                        table = "ProgramLoadDayDB";
                        where = "associatedProgramLoad="
                                + mProgramID
                                + " AND dayOfWeek="
                                + mDay;
                    }
                    else
                    {
                        table = "ProgramDayDB";
                        where = "associatedProgram="
                                + mProgramID
                                + " AND dayOfWeek="
                                + mDay;
                    }
                    mApplication.getDb().delete(table, where, null);
                    toReturn = false;
                }
                // Comprobamos que el programa es válido para un program normal
                else if (mModuleType == Constants.ILUMINACION_CODE)
                {
                    // Lighting programs are accepted without looking for a day row; only a
                    // timetable association for this day makes the method return false.
                    boolean timetableAssociation = Program.isTimetableAssociation(mApplication.getDb(), mProgramID, mDay);
                    if(timetableAssociation) toReturn = false;
                    else toReturn = true;
                }
                else
                {
                    if (mModuleType == Constants.CARGAS_CODE)
                    {
                        table = "ProgramLoadDayDB";
                        where = "associatedProgramLoad="
                                + mProgramID
                                + " AND dayOfWeek="
                                + mDay;
                    }
                    else
                    {
                        table = "ProgramDayDB";
                        where = "associatedProgram="
                                + mProgramID
                                + " AND dayOfWeek="
                                + mDay;
                    }

                    // The first cursor is closed here because the variable is reused, and the
                    // finally block only closes the last cursor it holds.
                    cursor.close();
                    cursor = mApplication.getDb().query(table, null, where, null, null, null, null);
                    if(cursor.moveToFirst())
                    {
                        toReturn = true;
                    }
                    else
                    {
                        // With no row for this day, the program row is deleted as well, so the
                        // next opening of this screen starts clean.
                        toReturn = false;
                        //borramos el erróneo que encontramos
                        mApplication.getDb().delete(table, where, null);

                        if (mModuleType == Constants.CARGAS_CODE)
                        {
                            table = "ProgramLoad";
                            where = "programType="
                                    + mModuleType
                                    + " AND associatedZoneLoad="
                                    + ZONE_ID;
                        }
                        else
                        {
                            table = "Program";
                            where = "programType="
                                    + mModuleType
                                    + " AND associatedZone="
                                    + ZONE_ID;
                        }
                        mApplication.getDb().delete(table, where, null);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closes whichever cursor is current, also after an exception.
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return toReturn;
    }

    private void createAlertBox()
    {
        // Not cancelable, so the only way out is the OK button, whose listener adds nothing beyond
        // the default dismiss.
        mAlertBox = new AlertDialog.Builder(ProgAdvancedMenu.this);
        mAlertBox.setCancelable(false);
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // nothing to do.
            }
        });
    }

    /**
     * Resets the screen to a single block 0 starting at 00:00. Other types end it at 01:00, while
     * blinds keep the end already in mEndHour and mEndMin, which setup sets to 24:00. Blocks 1 to
     * 5 are marked undefined, and their boxes are unchecked and disabled. The picker dialogs are
     * not touched here because onCreate builds them afterwards from these fields.
     */
    private void defaultInitialState()
    {
        // set start/end time text view without modifying dialog start/end mTP mTPD_startTime
        if(mModuleType == Constants.PERSIANAS_CODE)
        {
            //define the corrent start and finish values.
            mStartHour = 0;
            mStartMin = 0;
            updateDisplay(mStartHour, mStartMin, mTVstartTime);
            updateDisplay(mEndHour, mEndMin, mTVendTime);

        }
        else
        {
            mStartHour = 0;
            mStartMin = 0;
            updateDisplay(mStartHour, mStartMin, mTVstartTime);
            //define the corrent start and finish values.
            mEndHour = 1;
            mEndMin = 0;
            updateDisplay(mEndHour, mEndMin, mTVendTime);
        }

        // disable the rest color blocks
        mSchedColorBlockArray[1].setDefined(false);
        mSchedColorBlockArray[2].setDefined(false);
        mSchedColorBlockArray[3].setDefined(false);
        mSchedColorBlockArray[4].setDefined(false);
        mSchedColorBlockArray[5].setDefined(false);
        // enable/check the first block
        mSchedColorBlockArray[0].getScheduleBlock().setValues(mStartHour, mStartMin, mEndHour, mEndMin, true);
        updateInstructionText(mSchedColorBlockArray[0]);
        // draw the first block
        drawBlockBar();
        // disable & reset the rest enabling blocks
        disableBlocks(true);
    }

    // enables and checks the first block (or disables it), disables the rest
    void disableBlocks(boolean firstEnabled)
    {
        // Boxes 1 to 5 are always unchecked and disabled; only box 0 follows the argument.
        if (firstEnabled)
        {
            mChkBlockList[0].setEnabled(true);
            mChkBlockList[0].setChecked(true);
        }
        else
        {
            mChkBlockList[0].setEnabled(false);
            mChkBlockList[0].setChecked(false);
        }

        for (int i = 1; i < 6; i++)
        {
            mChkBlockList[i].setChecked(false);
            mChkBlockList[i].setEnabled(false);
        }
    }

    /**
     * Sizes each defined block's image on the bar: the left margin is its start time in pixels
     * plus one, and the width is its duration in pixels. Example at density 2 (550 px bar): a
     * block 08:30-10:15 gives 2 h and -15 min, corrected to 1 h 45 min, so the width is (int)40.10
     * = 40 px and the start is (int)194.79 = 194, giving a margin of 195.
     */
    private void drawBlockBar()
    {
        boolean lastDefinedBlock = true;

        // Blocks are visited from last to first. The first defined one met, the last block in use,
        // gets the exact width, and every earlier block gets one extra pixel. Undefined blocks are
        // skipped, so their images keep whatever layout they had.
        for (int i = 5; i >= 0; i--)
        {
            if (mSchedColorBlockArray[i].isDefined())
            {
                int totalHours = mSchedColorBlockArray[i].getScheduleBlock().finishHour
                        - mSchedColorBlockArray[i].getScheduleBlock().initHour;
                int totalMinTime = mSchedColorBlockArray[i].getScheduleBlock().finishMinute
                        - mSchedColorBlockArray[i].getScheduleBlock().initMinute;
                // A negative minute difference borrows an hour, e.g. 10:15 minus 08:30 becomes 1 h
                // 45 min instead of 2 h and -15 min.
                if (totalMinTime < 0)
                {
                    totalHours--;
                    totalMinTime += 60;
                }
                float fInitPos = mSchedColorBlockArray[i].getScheduleBlock().initHour * mHourWidth
                        + mSchedColorBlockArray[i].getScheduleBlock().initMinute * m1MinuteWidth;
                int initPos = (int) fInitPos;

                if (lastDefinedBlock)
                {
                    // repintamos el block bar
                    RelativeLayout.LayoutParams blockControlWidth = new RelativeLayout.LayoutParams(
                            (int) (totalHours * mHourWidth + totalMinTime * m1MinuteWidth),
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    blockControlWidth.setMargins(initPos + 1, mStrokeMargin_px, 0, mStrokeMargin_px);
                    mSchedColorBlockArray[i].getColorImageView().setLayoutParams(blockControlWidth);
                    lastDefinedBlock = false;
                }
                else
                {
                    // repintamos el block bar
                    RelativeLayout.LayoutParams blockControlWidth = new RelativeLayout.LayoutParams(
                            (int) (totalHours * mHourWidth + totalMinTime * m1MinuteWidth) + 1,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    blockControlWidth.setMargins(initPos + 1, mStrokeMargin_px, 0, mStrokeMargin_px);
                    mSchedColorBlockArray[i].getColorImageView().setLayoutParams(blockControlWidth);
                }
            }
        }
    }

    /**
     * Maps 0 to 5 onto Monday to Saturday; 6 and any other value fall through to Sunday.
     */
    private String getDayString(int id)
    {
        String piece = null;
        switch (id)
        {
            case 0 :
                piece = getString(R.string.monday);
                break;
            case 1 :
                piece = getString(R.string.tuesday);
                break;
            case 2 :
                piece = getString(R.string.wednesday);
                break;
            case 3 :
                piece = getString(R.string.thursday);
                break;
            case 4 :
                piece = getString(R.string.friday);
                break;
            case 5 :
                piece = getString(R.string.saturday);
                break;
            default :
                piece = getString(R.string.sunday);
        }
        return piece;
    }

    private void getExtras()
    {
        // A module type of -1 or a day of -5 means the extra was missing, and either one calls
        // finish.
        Intent i = getIntent();
        mModuleType = i.getIntExtra("ModuleType", -1);
        mDay = i.getIntExtra("Day", -5);
        mZone = (Zone) i.getSerializableExtra("zones");
        if (mModuleType == -1 || mDay == -5) finish();
    }

    // return in between [0..5]
    private int getCurrentBlockID()
    {
        // Returns the lowest checked index, and 0 when no box is checked, as after the minus
        // button has removed every block.
        for (int i = 0; i < 6; i++)
        {
            if (mChkBlockList[i].isChecked()) return i;
        }
        return 0;
    }

    /**
     * Counts defined blocks from index 0 up to the first undefined one, so defined blocks after a
     * gap are not counted; e.g. blocks 0, 1 and 3 defined give 2.
     */
    private int getNumberOfDefinedBlocks()
    {
        int i;
        for (i = 0; i < 6; i++)
        {
            if (!mSchedColorBlockArray[i].isDefined()) break;
        }
        return i;
    }

    /**
     * Adjusts block blockID against block blockID+1, so blockID must be 0 to 4. When
     * ScheduleBlock.timeDiff(next start, this finish) is negative, this finish is set to the next
     * start. If timeDiff(next start, this start) is then zero or less, setMinimumInitTime is
     * applied to this block. It returns false when nothing was changed, which callers use to stop
     * walking back through earlier blocks.
     */
    private boolean moveToLeft(int blockID)
    {
        boolean toReturn = true;
        int initHourNextBlock = mSchedColorBlockArray[blockID + 1].getScheduleBlock().initHour;
        int initMinNextBlock = mSchedColorBlockArray[blockID + 1].getScheduleBlock().initMinute;

        if (ScheduleBlock.timeDiff(initHourNextBlock,
                initMinNextBlock,
                mSchedColorBlockArray[blockID].getScheduleBlock().finishHour,
                mSchedColorBlockArray[blockID].getScheduleBlock().finishMinute) < 0)
        {
            mSchedColorBlockArray[blockID].getScheduleBlock().setFinishTime(initHourNextBlock, initMinNextBlock);

            if (ScheduleBlock.timeDiff(initHourNextBlock,
                    initMinNextBlock,
                    mSchedColorBlockArray[blockID].getScheduleBlock().initHour,
                    mSchedColorBlockArray[blockID].getScheduleBlock().initMinute) <= 0)
            {
                mSchedColorBlockArray[blockID].getScheduleBlock().setMinimumInitTime();
            }
        }
        else
        {
            toReturn = false;
        }
        return toReturn;
    }

    /**
     * Adjusts block blockID against block blockID-1, so blockID must be 1 to 5. When
     * timeDiff(previous finish, this start) is positive, this start is set to the previous finish.
     * If timeDiff(previous finish, this finish) is then zero or more, setMinimumFinishTime is
     * applied. It returns false when nothing changed, which stops the forward walk in the end time
     * listener.
     */
    private boolean moveToRigth(int blockID)
    {
        boolean toReturn = true;
        int finishHourCurrentBlock = mSchedColorBlockArray[blockID - 1].getScheduleBlock().finishHour;
        int finishMinCurrentBlock = mSchedColorBlockArray[blockID - 1].getScheduleBlock().finishMinute;

        if (ScheduleBlock.timeDiff(finishHourCurrentBlock,
                finishMinCurrentBlock,
                mSchedColorBlockArray[blockID].getScheduleBlock().initHour,
                mSchedColorBlockArray[blockID].getScheduleBlock().initMinute) > 0)
        {
            mSchedColorBlockArray[blockID].getScheduleBlock().setInitTime(finishHourCurrentBlock, finishMinCurrentBlock);

            if (ScheduleBlock.timeDiff(finishHourCurrentBlock,
                    finishMinCurrentBlock,
                    mSchedColorBlockArray[blockID].getScheduleBlock().finishHour,
                    mSchedColorBlockArray[blockID].getScheduleBlock().finishMinute) >= 0)
            {
                mSchedColorBlockArray[blockID].getScheduleBlock().setMinimumFinishTime();
            }
        }
        else
        {
            toReturn = false;
        }
        return toReturn;
    }

    private void referenceViews()
    {
        // Has to run after setDefaultInstruction, because each ScheduleBlock is built here with
        // its index, mModuleType and mDefaultInstruction; the six blocks pair that data with their
        // bar image, row layout and legend text.
        mBloadLastProgram = (Button) findViewById(R.id.b_load_last_program);
        mChkBlockList[0] = (CheckedTextView) findViewById(R.id.chktv1);
        mChkBlockList[1] = (CheckedTextView) findViewById(R.id.chktv2);
        mChkBlockList[2] = (CheckedTextView) findViewById(R.id.chktv3);
        mChkBlockList[3] = (CheckedTextView) findViewById(R.id.chktv4);
        mChkBlockList[4] = (CheckedTextView) findViewById(R.id.chktv5);
        mChkBlockList[5] = (CheckedTextView) findViewById(R.id.chktv6);
        mBplus = (Button) findViewById(R.id.b_prog_adv_menu_plus);
        mBless = (Button) findViewById(R.id.b_prog_adv_menu_less);
        mTVdayName = (TextView) findViewById(R.id.tv_prog_adv_menu_day_name);
        mTVstartTime = (TextView) findViewById(R.id.tv_prog_adv_start_time);
        mTVendTime = (TextView) findViewById(R.id.tv_prog_adv_end_time);
        mTVinstruction = (TextView) findViewById(R.id.tv_prog_adv_instruction);
        mTVheatingLeyend = (TextView) findViewById(R.id.tv_temp_def_value);
        mLLdefaultLegend = (LinearLayout) findViewById(R.id.ll_prog_adv_bottom_default_legend);
        mBsave = (Button) findViewById(R.id.b_prog_adv_save);

        // colour blocks
        mSchedColorBlockArray[0] = new ScheduleColorBlock(new ScheduleBlock(0, mModuleType, mDefaultInstruction),
                (ImageView) findViewById(R.id.tv_prog_color_block1),
                (LinearLayout) findViewById(R.id.ll_prog_block1),
                (TextView) findViewById(R.id.tv_prog_block_legend1));
        mSchedColorBlockArray[1] = new ScheduleColorBlock(new ScheduleBlock(1, mModuleType, mDefaultInstruction),
                (ImageView) findViewById(R.id.tv_prog_color_block2),
                (LinearLayout) findViewById(R.id.ll_prog_block2),
                (TextView) findViewById(R.id.tv_prog_block_legend2));
        mSchedColorBlockArray[2] = new ScheduleColorBlock(new ScheduleBlock(2, mModuleType, mDefaultInstruction),
                (ImageView) findViewById(R.id.tv_prog_color_block3),
                (LinearLayout) findViewById(R.id.ll_prog_block3),
                (TextView) findViewById(R.id.tv_prog_block_legend3));
        mSchedColorBlockArray[3] = new ScheduleColorBlock(new ScheduleBlock(3, mModuleType, mDefaultInstruction),
                (ImageView) findViewById(R.id.tv_prog_color_block4),
                (LinearLayout) findViewById(R.id.ll_prog_block4),
                (TextView) findViewById(R.id.tv_prog_block_legend4));
        mSchedColorBlockArray[4] = new ScheduleColorBlock(new ScheduleBlock(4, mModuleType, mDefaultInstruction),
                (ImageView) findViewById(R.id.tv_prog_color_block5),
                (LinearLayout) findViewById(R.id.ll_prog_block5),
                (TextView) findViewById(R.id.tv_prog_block_legend5));
        mSchedColorBlockArray[5] = new ScheduleColorBlock(new ScheduleBlock(5, mModuleType, mDefaultInstruction),
                (ImageView) findViewById(R.id.tv_prog_color_block6),
                (LinearLayout) findViewById(R.id.ll_prog_block6),
                (TextView) findViewById(R.id.tv_prog_block_legend6));

        // put the press feedback effect to the start, end and instruction work
        // text view
        mTVstartTime.setBackgroundResource(R.drawable.tv_stroke_selector);
        mTVendTime.setBackgroundResource(R.drawable.tv_stroke_selector);
        mTVinstruction.setBackgroundResource(R.drawable.tv_stroke_selector);
    }

    private void setButtonsActions()
    {
        // Replaces the current layout with the one last saved for this module type in
        // LastProgramBlock, the row that the save button writes.
        mBloadLastProgram.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Cursor cursor = null;
                try
                {
                    String[] columns = {"block1Command", "block1Init", "block1Finish", "block2Command", "block2Init",
                            "block2Finish", "block3Command", "block3Init", "block3Finish", "block4Command",
                            "block4Init", "block4Finish", "block5Command", "block5Init", "block5Finish",
                            "block6Command", "block6Init", "block6Finish"};
                    cursor = mApplication.getDb().query("LastProgramBlock", columns,
                            "programType=" + mModuleType, null, null, null, "1 ASC");

                    if (cursor.moveToFirst())
                    {
                        int i;

                        //verificamos que la carga es correcta evitando un bloque de [00-00]
                        if(mModuleType == Constants.ILUMINACION_CODE)
                        {
                            // For lighting, a stored first block starting at 0 and ending at 1440
                            // or 0 is refused and nothing is loaded; 1440 equals 24 × 60.
                            int block1Init = cursor.getInt(1);
                            int block1Finish = cursor.getInt(2);
                            if(block1Init == 0 && (block1Finish == 1440 || block1Finish == 0)) return;
                        }

                        // processing block list
                        for (i = 0; i < 6; i++)
                        {
                            // Each block takes three columns, command, start and finish, so block
                            // i reads columns 3i to 3i+2; e.g. block 3 (i=2) reads columns 6, 7
                            // and 8. A negative command, which save writes for undefined blocks,
                            // ends the list.
                            int command = cursor.getInt(i * 3);
                            if (command < 0) break;
                            // set block values recovered from db
                            mSchedColorBlockArray[i].getScheduleBlock().setValuesFromDB(command,
                                    cursor.getInt(i * 3 + 1),
                                    cursor.getInt(i * 3 + 2));
                            // update block state and text leyend based on
                            // values recovered
                            mChkBlockList[i].setEnabled(true);
                            // Loaded blocks are enabled and marked defined here, while
                            // setCurrentState only fills their values.
                            mSchedColorBlockArray[i].setDefined(true);
                            updateInstructionText(mSchedColorBlockArray[i]);
                        }

                        // Every slot from the first unread index on is cleared, so no block from
                        // the previous layout survives the load.
                        for (int k = i; k < 6; k++)
                        {
                            mChkBlockList[k].setChecked(false);
                            mChkBlockList[k].setEnabled(false);
                            mSchedColorBlockArray[k].setDefined(false);
                        }
                        // With no block loaded, the screen enters the all-disabled state, the same
                        // one the minus button reaches after removing block 0.
                        if (i == 0)
                        {
                            mAllDisabled = true;
                            mTVstartTime.setEnabled(false);
                            mTVstartTime.setText("");
                            mTVendTime.setEnabled(false);
                            mTVendTime.setText("");
                            mTVinstruction.setEnabled(false);
                            mTVinstruction.setText("");
                            disableBlocks(false);
                        }
                        else
                        {
                            // check the first block -> sinc values and
                            // show in TextViews the first block values.
                            mAllDisabled = false;
                            // All six blocks loaded means the plus button has nothing left to add.
                            mAllEnabled = (i == 6);
                            mTVstartTime.setEnabled(true);
                            mTVendTime.setEnabled(true);
                            mTVinstruction.setEnabled(true);
                            mChkBlockList[0].setEnabled(true);
                            // Block 0 becomes the current block, and the shown times and picker
                            // seed values are taken from it.
                            setCheckedState(0); // the rest to false
                            // set start/end time text view without modifying
                            // dialog start/end times
                            mStartHour = mSchedColorBlockArray[0].getScheduleBlock().initHour;
                            mStartMin = mSchedColorBlockArray[0].getScheduleBlock().initMinute;
                            mEndHour = mSchedColorBlockArray[0].getScheduleBlock().finishHour;
                            mEndMin = mSchedColorBlockArray[0].getScheduleBlock().finishMinute;
                            updateDisplay(mStartHour, mStartMin, mTVstartTime);
                            updateDisplay(mEndHour, mEndMin, mTVendTime);
                            updateInstructionText(mSchedColorBlockArray[0]);
                        }
                        drawBlockBar();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (cursor != null && !cursor.isClosed()) cursor.close();
                }
            }
        });

        // Adds the next block. From the all-disabled state it revives block 0 with default times.
        // Otherwise it enables the first disabled box, gives its block default times after the
        // previous block and makes it current. Once all six are enabled it does nothing.
        mBplus.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (mAllDisabled)
                {
                    mChkBlockList[0].setEnabled(true);
                    mChkBlockList[0].setChecked(true);
                    mTVstartTime.setEnabled(true);
                    mTVendTime.setEnabled(true);
                    mTVinstruction.setEnabled(true);

                    // default values to start
                    if (mModuleType == Constants.PERSIANAS_CODE)
                    {
                        // Blinds start again with one block covering the whole day, 00:00-24:00;
                        // other types start with 00:00-01:00.
                        mSchedColorBlockArray[0].getScheduleBlock().setValues(mDefaultInstruction,
                                0,
                                0,
                                24,
                                0,
                                true);
                        // updateDisplayAndTime opens the end picker at 00:00 for this 24:00 end.
                        updateDisplayAndTime(0, 0, 24, 0);
                        updateInstructionText(mSchedColorBlockArray[0]);
                    }
                    else
                    {
                        mSchedColorBlockArray[0].getScheduleBlock().setValues(mDefaultInstruction,
                                0,
                                0,
                                1,
                                0,
                                true);
                        updateDisplayAndTime(0, 0, 1, 0);
                        updateInstructionText(mSchedColorBlockArray[0]);
                    }
                    mSchedColorBlockArray[0].setDefined(true);
                    drawBlockBar();
                    mAllDisabled = false;
                }
                else if ( ! mAllEnabled)
                {
                    // Boxes up to the first disabled one are unchecked; the loop returns right
                    // after enabling and checking that box, so the new block becomes the current
                    // one.
                    for (int i = 0; i < 6; i++)
                    {
                        // clear checked state
                        mChkBlockList[i].setChecked(false);
                        if (!mChkBlockList[i].isEnabled())
                        {
                            mChkBlockList[i].setEnabled(true);
                            mChkBlockList[i].setChecked(true);
                            mSchedColorBlockArray[i].setDefined(true);

                            // A new blind block takes 23:00-24:00, and moveToLeft then walks back
                            // from the previous block until one needs no change.
                            if (mModuleType == Constants.PERSIANAS_CODE)
                            {
                                mSchedColorBlockArray[i].getScheduleBlock().setValues(mDefaultInstruction,
                                        23,
                                        0,
                                        24,
                                        0,
                                        true);
                                // push back the rest of working blocks, if it is needed

                                for (int j = i - 1; j >= 0; j--)
                                {
                                    if (!moveToLeft(j)) break;
                                }
                            }
                            else
                            {
                                // Other types start the new block where the previous one ends and
                                // make it one hour long, e.g. a previous end of 14:30 gives
                                // 14:30-15:30. If that end is in hour 23 or 24, the new block is
                                // 23:00-24:00 instead, followed by the same walk back through
                                // moveToLeft.
                                int initHour = mSchedColorBlockArray[i - 1].getScheduleBlock().finishHour;
                                int initMin = mSchedColorBlockArray[i - 1].getScheduleBlock().finishMinute;
                                if (initHour == 23 || initHour == 24)
                                {
                                    mSchedColorBlockArray[i].getScheduleBlock().setValues(mDefaultInstruction,
                                            23,
                                            0,
                                            24,
                                            0,
                                            true);

                                    // push back the rest of working blocks, if it is needed
                                    for (int j = i - 1; j >= 0; j--)
                                    {
                                        if (!moveToLeft(j)) break;
                                    }
                                }
                                else
                                {
                                    mSchedColorBlockArray[i].getScheduleBlock().setValues(mDefaultInstruction,
                                            initHour,
                                            initMin,
                                            initHour + 1,
                                            initMin,
                                            true);
                                }
                            }
                            updateDisplayAndTime(mSchedColorBlockArray[i]);
                            updateInstructionText(mSchedColorBlockArray[i]);
                            drawBlockBar();
                            // Adding index 5 fills the last slot, after which the plus button
                            // stops adding.
                            if (i == 5) mAllEnabled = true;
                            return;
                        }
                    }
                }
            }
        });

        // Removes the highest enabled block. For blinds, the block before it is stretched to end
        // at 24:00, and that block becomes current. Removing block 0 instead clears and disables
        // the time and instruction views.
        mBless.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (!mAllDisabled)
                {
                    mAllEnabled = false;
                    // Scanning from index 5 down finds the last block in use; the return stops the
                    // scan after exactly one block has been removed.
                    for (int i = 5; i >= 0; i--)
                    {
                        if (mChkBlockList[i].isEnabled())
                        {
                            mChkBlockList[i].setEnabled(false);
                            mChkBlockList[i].setChecked(false);
                            mSchedColorBlockArray[i].setDefined(false);

                            if ( i != 0 )
                            {
                                if (mModuleType == Constants.PERSIANAS_CODE)
                                {
                                    mSchedColorBlockArray[i-1].getScheduleBlock().setFinishTime(
                                            24, 0);
                                }

                                // The previous block's times and instruction are shown, and its
                                // box is checked, so later edits apply to it.
                                updateDisplayAndTime(mSchedColorBlockArray[i-1]);
                                updateInstructionText(mSchedColorBlockArray[i-1]);
                                drawBlockBar();
                                setCheckedState(i-1);
                            }
                            else{
                                // disable and clear the time and instruction fields
                                mAllDisabled = true;
                                mTVstartTime.setEnabled(false);
                                mTVstartTime.setText("");
                                mTVendTime.setEnabled(false);
                                mTVendTime.setText("");
                                mTVinstruction.setEnabled(false);
                                mTVinstruction.setText("");
                            }

                            return;
                        }
                    }
                }
            }
        });

        // actions check-in/checked blocks
        mChkBlockList[0].setOnClickListener(new View.OnClickListener()
        {
            // Clicking a box that is not yet checked makes its block current. It then copies the
            // block's times into the text views and picker dialogs and its instruction into the
            // instruction view. The other five boxes below work the same way with their own index.
            public void onClick(View v)
            {
                // get current sColorBlock
                ScheduleColorBlock selectedBlock = mSchedColorBlockArray[0];
                // only when the clicked block is not the active one
                if ( ! mChkBlockList[0].isChecked())
                {
                    // setCheckedState runs first, so getCurrentBlockID points at this block when a
                    // picker or the instruction editor is opened next.
                    setCheckedState(0);
                    updateDisplayAndTime(selectedBlock);
                    updateInstructionText(selectedBlock);
                }
            }
        });
        mChkBlockList[1].setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // get current sColorBlock
                ScheduleColorBlock selectedBlock = mSchedColorBlockArray[1];
                // only when the clicked block is not the active one
                if ( ! mChkBlockList[1].isChecked())
                {
                    setCheckedState(1);
                    updateDisplayAndTime(selectedBlock);
                    updateInstructionText(selectedBlock);
                }
            }
        });
        mChkBlockList[2].setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // get current sColorBlock
                ScheduleColorBlock selectedBlock = mSchedColorBlockArray[2];
                // only when the clicked block is not the active one
                if ( ! mChkBlockList[2].isChecked())
                {
                    setCheckedState(2);
                    updateDisplayAndTime(selectedBlock);
                    updateInstructionText(selectedBlock);
                }
            }
        });
        mChkBlockList[3].setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // get current sColorBlock
                ScheduleColorBlock selectedBlock = mSchedColorBlockArray[3];
                // only when the clicked block is not the active one
                if ( ! mChkBlockList[3].isChecked())
                {
                    setCheckedState(3);
                    updateDisplayAndTime(selectedBlock);
                    updateInstructionText(selectedBlock);
                }
            }
        });
        mChkBlockList[4].setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // get current sColorBlock
                ScheduleColorBlock selectedBlock = mSchedColorBlockArray[4];
                // only when the clicked block is not the active one
                if ( ! mChkBlockList[4].isChecked())
                {
                    setCheckedState(4);
                    updateDisplayAndTime(selectedBlock);
                    updateInstructionText(selectedBlock);
                }
            }
        });
        mChkBlockList[5].setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // get current sColorBlock
                ScheduleColorBlock selectedBlock = mSchedColorBlockArray[5];
                // only when the clicked block is not the active one
                if ( ! mChkBlockList[5].isChecked())
                {
                    setCheckedState(5);
                    updateDisplayAndTime(selectedBlock);
                    updateInstructionText(selectedBlock);
                }
            }
        });

        // actions TV clicked
        mTVstartTime.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Shows the prebuilt start picker from onCreateDialog; its time was last set by
                // updateDisplayAndTime or by a listener reset.
                showDialog(START_TIME_DIALOG_ID);
            }
        });

        mTVendTime.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                showDialog(END_TIME_DIALOG_ID);
            }
        });

        mTVinstruction.setOnClickListener(new View.OnClickListener()
        {
            // Opens the editor for the current block's instruction. Climate and load modules have
            // their own editors, while every other type uses the percentage editor, which also
            // receives the module type. The answer comes back in onActivityResult under request
            // code 1.
            public void onClick(View view)
            {
                Intent i;

                switch (mModuleType)
                {
                    case Constants.CLIMATIZACION_CODE :
                        i = new Intent(ProgAdvancedMenu.this, ProgAdvancedMenuTemp.class);
                        break;

                    case Constants.CARGAS_CODE :
                        i = new Intent(ProgAdvancedMenu.this, ProgAdvancedMenuLoad.class);
                        break;

                    default :
                        i = new Intent(ProgAdvancedMenu.this, ProgAdvancedMenuPercentage.class);
                        i.putExtra("ModuleType", mModuleType);
                        break;
                }

                // The editor is handed the current block's present instruction value.
                i.putExtra("Instruction", mSchedColorBlockArray[getCurrentBlockID()].getScheduleBlock()
                        .instruction);

                startActivityForResult(i, 1);
            }
        });

        // Overwrites the single LastProgramBlock row for this module type with the current layout,
        // then returns the defined blocks to the caller and closes.
        mBsave.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                String insertFields = "INSERT INTO LastProgramBlock (block1Command, block1Init, block1Finish, "
                        + "block2Command, block2Init, block2Finish, "
                        + "block3Command, block3Init, block3Finish, "
                        + "block4Command, block4Init, block4Finish, "
                        + "block5Command, block5Init, block5Finish, "
                        + "block6Command, block6Init, block6Finish, " + "programType) values (";
                String insertValues = "";

                //eliminamos los datos que pudiese tener en esa soporte
                mApplication.getDb().delete("LastProgramBlock", "programType=" + mModuleType, null);

                // Each block adds command, start and finish, or -1,-1,-1 when undefined, which the
                // load button reads back as the end of the list. A comma goes before every block
                // except the one whose getId() returns 0. With six blocks this yields 18 values,
                // followed by programType.
                for (ScheduleColorBlock scb : mSchedColorBlockArray)
                {
                    if (scb.getId() != 0) insertValues += ",";

                    if (scb.isDefined())
                    {
                        insertValues += scb.getScheduleBlock().instruction + ",";
                        insertValues += scb.getScheduleBlock().getInitTime() + ",";
                        insertValues += scb.getScheduleBlock().getFinishTime();
                    }
                    else
                    {
                        insertValues += "-1,-1,-1";
                    }
                }

                insertValues += "," + mModuleType + ")";

                String insert = insertFields + insertValues;
                mApplication.getDb().execSQL(insert);

                // creamos los extra para enviarlos
                Intent intent = new Intent();

                // Only the leading run of defined blocks is returned, keyed by
                // Constants.blockName[i]; the loop stops at the first undefined block.
                for (int i = 0; i < 6; i++)
                {
                    if (mSchedColorBlockArray[i].isDefined())
                    {
                        intent.putExtra(Constants.blockName[i], mSchedColorBlockArray[i].getScheduleBlock());
                    }
                    else
                    {
                        break;
                    }
                }

                setResult(RESULT_OK, intent);
                finish(); //terminamos y vallemos al anterior
            }
        });

    }

    private void setCheckedState(int pos)
    {
        // Keeps exactly one box checked, the one at pos, which getCurrentBlockID then returns.
        for (int i = 0; i < 6; i++)
        {
            mChkBlockList[i].setChecked(false);
        }

        mChkBlockList[pos].setChecked(true);
    }

    // return true if It was a valid saved program.
    private boolean setCurrentState()
    {
        // Loads the saved blocks for mDay from the program's day row, using mProgramID as set by
        // checkInitialState. Blocks are read until a negative command, as in the load button, and
        // reading none returns false so that setup falls back to defaults. On success, block 0
        // becomes current, its times are shown, and boxes from the first unread index on are
        // cleared and disabled. An exception is printed and gives false.
        String table;
        String where;
        if (mModuleType == Constants.CARGAS_CODE)
        {
            table = "ProgramLoadDayDB";
            where = "dayOfWeek=" + mDay + " AND associatedProgramLoad=" + mProgramID;
        }
        else
        {
            table = "ProgramDayDB";
            where = "dayOfWeek=" + mDay + " AND associatedProgram=" + mProgramID;
        }

        Cursor cursor = null;
        try
        {
            String[] columns = {"block1Command", "block1Init", "block1Finish", "block2Command", "block2Init",
                    "block2Finish", "block3Command", "block3Init", "block3Finish", "block4Command",
                    "block4Init", "block4Finish", "block5Command", "block5Init", "block5Finish",
                    "block6Command", "block6Init", "block6Finish"};
            // Ordering by "1 ASC" sorts on the first selected column, so the lowest block1Command
            // row comes first.
            cursor = mApplication.getDb().query(table, columns, where, null, null, null, "1 ASC");

            if (cursor.moveToFirst())
            {
                int i;
                for (i = 0; i < 6; i++)
                {
                    int command = cursor.getInt(i * 3);
                    if (command < 0) break;

                    // create schedule block depending on the first int
                    mSchedColorBlockArray[i].getScheduleBlock().setValuesFromDB(command,
                            cursor.getInt(i * 3 + 1),
                            cursor.getInt(i * 3 + 2));
                    updateInstructionText(mSchedColorBlockArray[i]);
                }
                // Returning here leaves the views as they are for defaultInitialState to reset.
                if (i == 0) return false;

                mChkBlockList[0].setChecked(true);
                // set start/end time text view without modifying dialog
                // start/end times
                mStartHour = mSchedColorBlockArray[0].getScheduleBlock().initHour;
                mStartMin = mSchedColorBlockArray[0].getScheduleBlock().initMinute;
                mEndHour = mSchedColorBlockArray[0].getScheduleBlock().finishHour;
                mEndMin = mSchedColorBlockArray[0].getScheduleBlock().finishMinute;
                updateDisplay(mStartHour, mStartMin, mTVstartTime);
                updateDisplay(mEndHour, mEndMin, mTVendTime);
                updateInstructionText(mSchedColorBlockArray[0]);
                drawBlockBar();
                // deshabilitar el resto
                for (int k = i; k < 6; k++)
                {
                    mChkBlockList[k].setChecked(false);
                    mChkBlockList[k].setEnabled(false);
                    mSchedColorBlockArray[k].setDefined(false);
                }
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return false;
    }

    private void setDefaultInstruction()
    {
        // Climate blocks default to 41 when the heating units are one of the two Fahrenheit
        // settings and to 5 otherwise, matching the legend that setup writes. Lighting and every
        // unlisted type use 2, and blinds use 5.
        switch (mModuleType)
        {
            case Constants.CLIMATIZACION_CODE :
                if (mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT)
                {
                    // default temperature for freeze is 41 F
                    mDefaultInstruction = 41;
                }
                else
                {
                    // default temperature for heat is 5 Grades
                    mDefaultInstruction = 5;
                }
                break;

            case Constants.ILUMINACION_CODE :
                mDefaultInstruction = 2;
                break;

            case Constants.PERSIANAS_CODE :
                mDefaultInstruction = 5;
                break;

            default :
                mDefaultInstruction = 2;
        }
    }

    private void setValuesToDraw()
    {
        // Converts a fixed 275dp bar width to pixels with the display density, then divides it by
        // 24 hours and by 1440 minutes. At density 2 this gives a 550 px bar, 22.92 px per hour,
        // 0.382 px per minute and a stroke margin of (int)4.5 = 4 px.
        float scale = getResources().getDisplayMetrics().density;
        mStrokeMargin_px = (int) (2.0f * scale + 0.5f);
        // The width is cast to int before being stored as a float, so the fraction of a pixel is
        // dropped before the division.
        float barWidth_in_px = (int) (275.0f * scale);
        mHourWidth = barWidth_in_px / 24;
        m1MinuteWidth = barWidth_in_px / 24 / 60;
    }

    /**
     * Shows a block's times in the text views and moves both picker dialogs to them. The end
     * picker gets 0 for an hour of 24 or more because it cannot show 24, e.g. 23:00-24:00 opens
     * the end picker at 00:00.
     */
    private void updateDisplayAndTime(int initHour, int initMin, int finishHour, int finishMin)
    {
        updateDisplay(initHour, initMin, mTVstartTime);
        updateDisplay(finishHour, finishMin, mTVendTime);
        mTPD_startTime.updateTime(initHour, initMin);
        int i = (finishHour >= 24) ? 0 : finishHour;
        mTPD_endTime.updateTime(i, finishMin);
    }

    private void updateDisplayAndTime(ScheduleColorBlock sBlock)
    {
        // Reads the four times from the block and forwards them to the form above.
        updateDisplayAndTime(sBlock.getScheduleBlock().initHour,
                sBlock.getScheduleBlock().initMinute,
                sBlock.getScheduleBlock().finishHour,
                sBlock.getScheduleBlock().finishMinute);
    }

    private void updateDisplay(int hour, int min, TextView tv)
    {
        // Writes hh:mm with pad, e.g. 9 and 5 give 09:05; an end hour of 24 is shown as 24:00,
        // unlike in the end picker.
        tv.setText(new StringBuilder().append(pad(hour)).append(":").append(pad(min)));
    }

    private static String pad(int c)
    {
        // Adds a leading zero below 10, e.g. 7 becomes "07", and leaves 10 to 59 unchanged.
        return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
    }

    private TimePickerDialog.OnTimeSetListener mStartTimeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        // Handles a new start time for the current block. The quarter-hour test (minutes since
        // midnight / 15 >= block index) keeps at least one 15-minute slot for each earlier block.
        // For example, for block 3, 00:44 gives 2 and is refused, while 00:45 gives 3 and is
        // accepted.
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            // ID of the current block
            int currentBlockID = getCurrentBlockID();
            // Blinds only apply the quarter-hour test. An accepted start moves the block and walks
            // back through moveToLeft, and where a block needs no change its finish is still set
            // to the next block's start. A refused time resets the picker to the block's start and
            // shows the alert.
            if (mModuleType == Constants.PERSIANAS_CODE)
            {
                if (((hourOfDay * 60 + minute) / 15) >= currentBlockID)
                {
                    mSchedColorBlockArray[currentBlockID].getScheduleBlock().setInitTime(hourOfDay, minute);
                    // update startTextView
                    mStartHour = hourOfDay;
                    mStartMin = minute;
                    // push back the rest of working blocks, if it is needed
                    for (int i = currentBlockID - 1; i >= 0; i--)
                    {
                        if (!moveToLeft(i))
                        {
                            mSchedColorBlockArray[i].getScheduleBlock().setFinishTime(
                                    mSchedColorBlockArray[i + 1].getScheduleBlock().initHour,
                                    mSchedColorBlockArray[i + 1].getScheduleBlock().initMinute);
                            break;

                        }
                    }
                    updateDisplay(mStartHour, mStartMin, mTVstartTime);
                    drawBlockBar();
                }
                else
                {
                    // reset end display /picker back to defaults with previous
                    // valid settings
                    mTPD_startTime.updateTime(
                            mSchedColorBlockArray[currentBlockID].getScheduleBlock().initHour,
                            mSchedColorBlockArray[currentBlockID].getScheduleBlock().initMinute);

                    mAlertBox.setTitle(R.string.time_error);
                    mAlertBox.setMessage(R.string.time_not_valid);
                    mAlertBox.show();
                }
            }
            else
            {
                // Other types refuse a start at or after the block's own finish, e.g. 10:00 for a
                // block ending at 10:00, and then a start failing the quarter-hour test. Both
                // reset the start picker and show the alert.
                if (mSchedColorBlockArray[currentBlockID].getScheduleBlock().finishHour < hourOfDay
                        || (mSchedColorBlockArray[currentBlockID].getScheduleBlock().finishHour == hourOfDay && mSchedColorBlockArray[currentBlockID].getScheduleBlock().finishMinute <= minute))
                {
                    // reset end display /picker back to defaults with previous
                    // valid settings
                    mTPD_startTime.updateTime(
                            mSchedColorBlockArray[currentBlockID].getScheduleBlock().initHour,
                            mSchedColorBlockArray[currentBlockID].getScheduleBlock().initMinute);
                    mAlertBox.setTitle(R.string.time_error);
                    mAlertBox.setMessage(R.string.time_not_valid);
                    mAlertBox.show();
                }
                else if ((hourOfDay * 60 + minute) / 15 < currentBlockID)
                {
                    // reset end display /picker back to defaults with previous
                    // valid settings
                    mTPD_startTime.updateTime(
                            mSchedColorBlockArray[currentBlockID].getScheduleBlock().initHour,
                            mSchedColorBlockArray[currentBlockID].getScheduleBlock().initMinute);
                    mAlertBox.setTitle(R.string.time_error);
                    mAlertBox.setMessage(R.string.time_not_valid);
                    mAlertBox.show();
                }
                else
                {
                    mSchedColorBlockArray[currentBlockID].getScheduleBlock().setInitTime(hourOfDay, minute);

                    // push back the rest of working blocks, if it is needed
                    mStartHour = hourOfDay;
                    mStartMin = minute;
                    // Here the walk back stops at the first block for which moveToLeft changes
                    // nothing, and that block's finish is left as it was.
                    for (int i = currentBlockID - 1; i >= 0; i--)
                    {
                        if (!moveToLeft(i)) break;
                    }
                    updateDisplay(mStartHour, mStartMin, mTVstartTime);
                    drawBlockBar();
                }
            }
        }
    };

    private TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        // Handles a new end time for the current block; a picked 00:00 means the end of the day
        // and is stored as 24:00.
        public void onTimeSet(TimePicker view, int finishHourOfDay, int minute)
        {
            // ID of the current block [0..5]
            int currentBlockID = getCurrentBlockID();

            if (finishHourOfDay == 0 && minute == 0)
                finishHourOfDay = 24;

            // An end at or before the block's start is refused, e.g. 08:00 for a block starting at
            // 08:00; the picker is reset to the previous end, with 24 passed as 0.
            if (mSchedColorBlockArray[currentBlockID].getScheduleBlock().initHour > finishHourOfDay
                    || (mSchedColorBlockArray[currentBlockID].getScheduleBlock().initHour == finishHourOfDay && mSchedColorBlockArray[currentBlockID]
                    .getScheduleBlock().initMinute >= minute))
            {
                // reset end display /picker back to defaults with previous
                // valid settings

                int prevFinishHour = mSchedColorBlockArray[currentBlockID].getScheduleBlock().finishHour;
                int prevFinishMin = mSchedColorBlockArray[currentBlockID].getScheduleBlock().finishMinute;

                if (prevFinishHour == 24) prevFinishHour = 0;

                mTPD_endTime.updateTime(prevFinishHour, prevFinishMin);
                mAlertBox.setTitle(R.string.time_error);
                mAlertBox.setMessage(R.string.time_not_valid);
                mAlertBox.show();
            }
            else
            {
                // check if is possible really - see number of active blocks
                int numOfDefinedBlocks = getNumberOfDefinedBlocks();
                // The time left after the new end, counted in whole quarter hours, must cover each
                // defined block after the current one. With three defined blocks and block 0
                // current, 23:40 leaves (60 - 40) / 15 = 1 slot for 2 blocks and is refused, while
                // 23:30 leaves 2 and is accepted.
                if ((((24 - finishHourOfDay) * 60 - minute) / 15) < (numOfDefinedBlocks - (currentBlockID + 1)))
                {
                    // reset end display /picker back to defaults with previous
                    // valid settings
                    int prevFinishHour = mSchedColorBlockArray[currentBlockID].getScheduleBlock().finishHour;
                    int prevFinishMin = mSchedColorBlockArray[currentBlockID].getScheduleBlock().finishMinute;

                    if (prevFinishHour == 24) prevFinishHour = 0;

                    mTPD_endTime.updateTime(prevFinishHour, prevFinishMin);

                    mAlertBox.setTitle(R.string.time_error);
                    mAlertBox.setMessage(R.string.time_not_valid);
                    mAlertBox.show();
                }
                else
                {
                    mSchedColorBlockArray[currentBlockID].getScheduleBlock().setFinishTime(finishHourOfDay, minute);

                    // push forward the rest of working blocks, if it is needed
                    mEndHour = finishHourOfDay;
                    mEndMin = minute;
                    // An accepted end pushes the following defined blocks through moveToRigth,
                    // stopping at the first block that needs no change.
                    for (int i = currentBlockID + 1; i < numOfDefinedBlocks; i++)
                    {
                        if (!moveToRigth(i)) break;
                    }

                    updateDisplay(mEndHour, mEndMin, mTVendTime);
                    drawBlockBar();
                }
            }
        }
    };

    /*
     * Inicializamos todo lo necesario para dibujar los textos de la leyenda, a su vez si hay una entrada en la BBDD lo
     * recupera y enseña con forme a estos datos
     */
    private void setup()
    {
        // mUnits is only read for climate modules; for other types it keeps its default 0 when
        // passed to getTextualInstruction.
        if (mModuleType == Constants.CLIMATIZACION_CODE)
            mUnits = Prefs
                    .get(ProgAdvancedMenu.this)
                    .getInt("heating_units", -1);

        // The order matters: the units feed the default instruction, referenceViews builds the
        // blocks with that instruction, and drawBlockBar needs the sizes from setValuesToDraw.
        setDefaultInstruction();
        referenceViews();
        setValuesToDraw();

        // si es modo program ocultamos la linea correspondiente a end
        if (Constants.PERSIANAS_CODE == mModuleType)
        {
            // Blinds have no end row; their default block runs to 24:00, and defaultInitialState
            // reads this end from mEndHour and mEndMin.
            findViewById(R.id.ll_prog_end_hour).setVisibility(View.GONE);
            // inicializamos los controles a los valores pro defecto
            mEndHour = 24;
            mEndMin = 0;
        }

        if (mModuleType != Constants.CLIMATIZACION_CODE)
        {
            // hide bottom legend text - default value
            mLLdefaultLegend.setVisibility(View.INVISIBLE);
        }
        else
        {
            // write default leyend temperature level
            int temp = 5;
            // The legend repeats the climate default instruction: 5 °C, or 41 °F for either
            // Fahrenheit unit setting.
            String measureUnit = " \u00baC";
            if (mUnits == Constants.HEATING_CL_FAHRENHEIT || mUnits == Constants.HEATING_XP_FAHRENHEIT)
            {
                temp = 41;
                measureUnit = " \u00baF";
            }
            mTVheatingLeyend.setText(temp + measureUnit);
        }

        //listeners
        setButtonsActions();

        // A negative day, such as the -5 fallback, sets no day name.
        if (mDay >= 0)
        {
            String piece = getDayString(mDay);
            mTVdayName.setText(piece);
        }

        //sin zona se usa el estado por defecto
        if (mZone == null)
        {
            defaultInitialState();
        }
        else
        {
            //comprobamos si hay un programa previo guardado o borramos para evitar errores futuros (si el fallo es por programDayDB)
            if ( !checkInitialState() )
            {
                // checkInitialState has to run before setCurrentState because it sets mProgramID.
                // Defaults are used when it rejects the program, or when the day row holds no
                // block.
                defaultInitialState();
            }
            else if ( !setCurrentState() )
            {
                defaultInitialState();
            }
        }

    }

    private void updateInstructionText(ScheduleColorBlock scBlock)
    {
        // Renders the instruction with mUnits and writes it to the block's legend and to the
        // shared instruction view, so when several blocks are updated, the current block has to be
        // updated last.
        ScheduleBlock sb = scBlock.getScheduleBlock();
        String inst = sb.getTextualInstruction(mUnits);

        // change green ball bar
        scBlock.getLegendText().setText(inst);
        // change fist colour block
        mTVinstruction.setText(inst);
    }

}
