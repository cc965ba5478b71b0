/*
 * Shows an alert dialog holding a time picker whose minute is snapped to quarter hours, with the
 * chosen time formatted in the title. The constructor fills the picker and attaches a listener
 * that sends each picker change through updateDisplay. updateDisplay rounds the minute, carries to
 * the next hour where needed and refreshes the title through updateTitle. The accept button hands
 * the picker's hour and minute to the caller's OnTimeSetListener, and the picker's values are kept
 * across a saved and restored instance state.
 */
package com.talvanix.farhodomotica.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.talvanix.farhodomotica.R;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * A time dialog.
 * Incremented by 15 minutes
 */
public class TimePickerDialog15By15 extends AlertDialog implements 
		DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener {

  /**
   * The callback interface used to indicate the user is done filling in
   * the time (they clicked on the accept button).
   */
  public interface OnTimeSetListener {
    /**
     * Receives the picker's current hour and minute when the accept button is pressed.
     */
    void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }
  /**
   * Bundle keys under which onSaveInstanceState stores the picker's hour, minute and 24-hour flag,
   * for onRestoreInstanceState to read back.
   */
  private static final String HOUR = "hour";
  private static final String MINUTE = "minute";
  private static final String IS_24_HOUR = "is24hour";

  private final TimePicker mTimePicker;
  private final OnTimeSetListener mCallback;
  private final DateFormat mDateFormat;
  /**
   * One calendar reused by updateTitle; only its hour and minute are set, so its other fields keep
   * the values from when the dialog was built.
   */
  private final Calendar mCalendar;

  /**
   * Start values, kept after an hour of 24 or more has been turned into 0.
   */
  int mInitialHourOfDay;
  int mInitialMinute;
  boolean mIs24HourView;

  /**
   * @param context Parent.
   * @param callBack How parent is notified.
   * @param hourOfDay The initial hour.
   * @param minute The initial minute.
   * @param is24HourView Whether this is a 24 hour view, or AM/PM.
   */
  public TimePickerDialog15By15(Context context,
		  OnTimeSetListener callBack, int hourOfDay, int minute,
		  boolean is24HourView) {
    // Delegates to the other constructor with the platform's dialog theme.
    this(context, 
    android.R.style.Theme_Dialog, 
    callBack, 
    hourOfDay, minute, is24HourView);
  }
  
  /**
   * @param context Parent.
   * @param theme The theme to apply to this dialog.
   * @param callBack How parent is notified.
   * @param hourOfDay The initial hour.
   * @param minute The initial minute.
   * @param is24HourView Whether this is a 24 hour view, or AM/PM.
   */
  public TimePickerDialog15By15(Context context, int theme,
		  OnTimeSetListener callBack,
		  int hourOfDay, int minute, boolean is24HourView) {
    super(context, theme);
        
    // An hour of 24 or more becomes midnight, e.g. 24 or 30 both start the picker at 0.
    if (hourOfDay >= 24){ hourOfDay = 0; }
    mCallback = callBack;
    mInitialHourOfDay = hourOfDay;
    mInitialMinute = minute;
    mIs24HourView = is24HourView;

    mDateFormat = 
      android.text.format.DateFormat.getTimeFormat(context);
    mCalendar = Calendar.getInstance();

    updateTitle(mInitialHourOfDay, mInitialMinute);

    // Only the accept button has a listener; cancel passes null, so onClick runs only for accept.
    setButton(BUTTON_POSITIVE, 
    		context.getText(R.string.accept), this);
    setButton(BUTTON_NEGATIVE, 
    		context.getText(R.string.cancel_alertbox), 
    		(DialogInterface.OnClickListener) null);
    setIcon(R.drawable.ic_dialog_time);

    LayoutInflater inflater =
      (LayoutInflater) context.
    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.time_picker_dialog, null);
    setView(view);
    // The picker is looked up in the inflated layout, so that layout must contain a TimePicker
    // with this id.
    mTimePicker = (TimePicker) view.findViewById(R.id.timePicker);

    // initialize state
    mTimePicker.setCurrentHour(mInitialHourOfDay);
    mTimePicker.setCurrentMinute(mInitialMinute);
    mTimePicker.setIs24HourView(mIs24HourView);
    // Instance field initializers run before this body, so StartTimeChangedListener is already set
    // here; it, not this dialog's own onTimeChanged, receives the picker's changes.
    mTimePicker.setOnTimeChangedListener(StartTimeChangedListener);
  }

  public void onClick(DialogInterface dialog, int which) {
    if (mCallback != null) {
      // Clearing focus first lets a value still being typed into the picker be taken in before the
      // hour and minute are read.
      mTimePicker.clearFocus();
      mCallback.onTimeSet(mTimePicker,
      mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
    }
  }

  /**
   * Refreshes only the title, turning an hour of 24 or more into 0; it does not snap the minute.
   */
  public void onTimeChanged(TimePicker view,
		  int hourOfDay, int minute) {
    if (hourOfDay >= 24){ hourOfDay = 0; }
    updateTitle(hourOfDay, minute);
  }
  
  /**
   * An hour of 24 or more becomes 0 and the minute is passed to the picker as given.
   */
  public void updateTime(int hourOfDay, int minutOfHour) {
    if (hourOfDay >= 24){ hourOfDay = 0; }
    mTimePicker.setCurrentHour(hourOfDay);
    mTimePicker.setCurrentMinute(minutOfHour);
  }

  /**
   * Formats with the time format taken from the context, so the title follows the device's 12- or
   * 24-hour setting rather than mIs24HourView.
   */
  private void updateTitle(int hour, int minute) {
    if (hour >= 24){ hour = 0; }
    mCalendar.set(Calendar.HOUR_OF_DAY, hour);
    mCalendar.set(Calendar.MINUTE, minute);
    setTitle(mDateFormat.format(mCalendar.getTime()));
  }

  @Override
  public Bundle onSaveInstanceState() {
    Bundle state = super.onSaveInstanceState();
    state.putInt(HOUR, mTimePicker.getCurrentHour());
    state.putInt(MINUTE, mTimePicker.getCurrentMinute());
    state.putBoolean(IS_24_HOUR, 
    		mTimePicker.is24HourView());
    return state;
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    // The saved hour came from the picker itself, so it is not clamped; reattaching the snapping
    // listener keeps quarter-hour snapping after a restore.
    super.onRestoreInstanceState(savedInstanceState);
    int hour = savedInstanceState.getInt(HOUR);
    int minute = savedInstanceState.getInt(MINUTE);
    mTimePicker.setCurrentHour(hour);
    mTimePicker.setCurrentMinute(minute);
    mTimePicker.setIs24HourView(savedInstanceState.getBoolean(IS_24_HOUR));
    mTimePicker.setOnTimeChangedListener(StartTimeChangedListener);
    updateTitle(hour, minute);
  }

  /**
   * Active listener: each change the picker reports goes through updateDisplay to be snapped.
   */
  private TimePicker.OnTimeChangedListener StartTimeChangedListener = 
	    new TimePicker.OnTimeChangedListener() {
      public void onTimeChanged (TimePicker view, int hourOfDay, int minute) {
        updateDisplay(view, hourOfDay, minute);
      }
  };
    
  /**
   * Swapped in by updateDisplay while it sets the picker, so its own setter calls do not run
   * updateDisplay again.
   */
  private TimePicker.OnTimeChangedListener NullTimeChangedListener = 
	    new TimePicker.OnTimeChangedListener() {
	      public void onTimeChanged (TimePicker view, int hourOfDay, int minute) {
	    	// Ignores changes while the minute is being snapped
	      }
  };
  
  /**
   * Maps the picker's one-minute steps onto quarter hours: a value one step past a quarter moves
   * on to the next quarter in that direction, e.g. 1 becomes 15, 14 becomes 0, 16 becomes 30 and
   * 44 becomes 30. Other values round to the nearest quarter, e.g. 9 becomes 15 and 25 becomes 30.
   * Minutes 0, 15, 30 and 45 reach the final branch and stay as they are.
   */
  private void updateDisplay(TimePicker timePicker, int hourOfDay, int minute) {
    int TimeMinute = 0;
    
    if ((minute == 1)) {
      TimeMinute = 15;
    } else if ((minute >= 2) && (minute <= 7)) {
      TimeMinute = 0;
    } else if ((minute >= 8) && (minute <= 13)) {
      TimeMinute = 15;
    } else if ((minute == 14)) {
      TimeMinute = 0;
    } else if ((minute == 16)) {
      TimeMinute = 30;
    } else if ((minute >= 17) && (minute <= 22)) {
      TimeMinute = 15;
    } else if ((minute >= 23) && (minute <= 28)) {
      TimeMinute = 30;
    } else if ((minute == 29)) {
      TimeMinute = 15;
    } else if ((minute == 31)) {
      TimeMinute = 45;
    } else if ((minute >= 32) && (minute <= 37)) {
      TimeMinute = 30;
    } else if ((minute >= 37) && (minute <= 43)) {
      TimeMinute = 45;
    } else if ((minute == 44)) {
      TimeMinute = 30;
    } else if ((minute == 46)) {
      TimeMinute = 0;
      hourOfDay = (hourOfDay + 1) % 24; // up from 45: the next hour
    } else if ((minute >= 47) && (minute <= 52)) {
      TimeMinute = 45;
    } else if ((minute >= 53) && (minute <= 58)) {
      // Rounding up from the last quarter also carries the hour, e.g. hour 10 with minute 55
      // becomes 11:00, and hour 23 wraps to 0 through the modulo.
      TimeMinute = 0;
      hourOfDay = (hourOfDay + 1) % 24;
    } else if ((minute == 59)) {
      // Minute 59 maps back to 45, with the hour left as the picker reported it.
      TimeMinute = 45;
    } else {
      TimeMinute = minute;
    }
    
    // The setters below can report a change; with the null listener attached, setting the snapped
    // values does not call this method again.
    timePicker.setOnTimeChangedListener(NullTimeChangedListener);
    timePicker.setCurrentMinute(TimeMinute);
    timePicker.setCurrentHour(hourOfDay);
    updateTitle(hourOfDay, TimeMinute);
    // Restores the snapping listener for the user's next change.
    timePicker.setOnTimeChangedListener(StartTimeChangedListener);
  }
  
}
