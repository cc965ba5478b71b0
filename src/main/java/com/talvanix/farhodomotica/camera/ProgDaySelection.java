/*
 * Lets the user pick which weekdays of a camera's schedule to edit, then opens ProgAdvancedMenu
 * with the chosen day indices (0 = Monday … 6 = Sunday) under "Days" and the camera under
 * "Camera". The list shows each day's program status from the database. Three exclusive modes
 * decide how a pick becomes the next screen: in one-day mode, tapping a row opens that day. In
 * multiple-days mode, checkboxes and a proceed button are shown. All-days mode either opens all
 * seven days or ticks all of them. Selection is kept per day in a seven-slot array in the adapter.
 * The activity needs a Camera extra in its starting intent.
 */
package com.talvanix.farhodomotica.camera;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.NexhoApplication;
import com.talvanix.farhodomotica.R;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.dbentities.Camera;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera program day selection activity
 *
 */
public class ProgDaySelection extends ListActivity {

	
	private final static String LOG_TAG="ProgDaySelection";
	private NexhoApplication mApplication=null;
	/**
	 * Read from the "Camera" extra in onCreate and passed on unchanged to ProgAdvancedMenu.
	 */
	private Camera mCamera;
	
	private CheckedTextView mChkOneDay;
	private CheckedTextView mChkMultipleDays;
	private CheckedTextView mChkAllDay;
	private Button mBproceed;
	/**
	 * True while one-day mode is active; decides whether all-days opens the next screen at once or
	 * only ticks every day.
	 */
	private boolean prevStateOneDayButton;
	private TextView mTVcameraName;

	private ArrayList<ItemHolder> mOptions=null;
	private DayListAdapter mAdapter;
	/**
	 * Scroll position saved in onPause and restored in onResume so the list does not jump back to
	 * the top.
	 */
	private int mCurrentPosition=0;
	private int mTopOffset=0;
	
	public class DayListAdapter extends ArrayAdapter<ItemHolder> {
		
		private ArrayList<ItemHolder> items;
		/**
		 * One flag per weekday indexed by dayID; this, and not the recycled row views, holds which
		 * days are ticked.
		 */
		private boolean[] itemSelection;

		public DayListAdapter(Context context, int textViewResourceId,
				ArrayList<ItemHolder> objects) {
			super(context, textViewResourceId, objects);
			this.items=objects;
			this.itemSelection=new boolean[7];
		}
		
		/**
		 * Packs the selected days into a bit mask with bit n for day n; for example, Monday and
		 * Wednesday give 1 + 4 = 5.
		 */
		public int getBinaryDays() {
			int num=0;
			
			List<Integer> selectedDays=getSelectedDays();
			for(Integer d : selectedDays) {
				num+=Math.pow(2, d);
			}
			
			return num;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public ItemHolder getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public int getItemsLength() {
			return (itemSelection==null) ? 0 : itemSelection.length;
		}
		
		public void set(int position, boolean selected) {
			itemSelection[position]=selected;
		}
		
		public boolean[] getItemSelection() {
			return itemSelection;
		}
		
		/**
		 * Ticks or clears every day and redraws the rows so the checkboxes follow.
		 */
		public void setItemSelection(boolean allSelected) {
			for(int i=0;i<mAdapter.getItemsLength();i++)
				mAdapter.set(i, allSelected);
			
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			// Inflates a row only when no recycled view is given; recycled rows get rebound below.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.programs_day_selection_row, null);
			}

			ItemHolder holder = items.get(position);
			
			if (holder != null) {
				TextView tvDay = (TextView) v.findViewById(R.id.tv_prog_day_name);
				TextView tvSatus = (TextView) v.findViewById(R.id.tv_prog_day_status);
				
				if((tvDay != null) && (tvSatus != null)){
					
					tvDay.setText(holder.itemDay);					
					tvSatus.setText(CameraProgram.getProgramStatusAsString(ProgDaySelection.this, holder.ps));
				}
				
				// The checkbox and arrow are looked up again on every bind because a recycled row
				// may have belonged to another day.
				holder.cb=(CheckBox)v.findViewById(R.id.chk_prog_day);
				holder.ivSelectArrow=(ImageView)v.findViewById(R.id.iv_item_select_arrow);
				// The tick comes from itemSelection so a recycled row does not keep another day's
				// tick.
				holder.cb.setChecked(itemSelection[position]);
				
				// In one-day mode rows show an arrow, since a tap goes straight to the next
				// screen; other modes show the checkbox.
				if(mChkOneDay.isChecked()) {
					holder.cb.setVisibility(View.INVISIBLE);
					holder.ivSelectArrow.setVisibility(View.VISIBLE);
				}else{
					holder.ivSelectArrow.setVisibility(View.INVISIBLE);
					holder.cb.setVisibility(View.VISIBLE);
				}					
			}			
			
			return v;
		}		
	}
	
	public class ItemHolder {
		public String itemDay;
		public int dayID;
		public Constants.PROGRAM_STATUS ps;
		public CheckBox cb;
		ImageView ivSelectArrow;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature must be requested before setContentView; the title layout is
		// set afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);        
	    setContentView(R.layout.programs_day_selection);
	    
	    mApplication=(NexhoApplication)getApplication();	    
	    
	    getExtras();
	    
	    //change Title bar layout
	 	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);	 
	 	 
	 	//Set Title text with Module Name   
	 	TextView title = (TextView)findViewById(R.id.textTitle);	 	
	 	Zone.setModuleTypeString(Constants.CAMERA_CODE, title);	 	
	 	
	    referenceViews();
	    mTVcameraName.setText(mCamera.getName());
	    setButtonsActions();
	    
	    mOptions = new ArrayList<ItemHolder>();
	    
	    // The adapter is built on an empty list and filled by initOptionsList through add.
	    mAdapter = new DayListAdapter(this,R.layout.programs_day_selection_row, mOptions);
		setListAdapter(mAdapter);
		
	    initOptionsList();
	}
	
	@Override
	protected void onStart() {
		// Resets to one-day mode each time the screen becomes visible; earlier day ticks stay in
		// the adapter.
		initialState();
		
		super.onStart();
	}	
	
	@Override
	protected void onResume() {
		//Restore scroll position
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		
		super.onResume();
	}	
	
	@Override
	protected void onPause() {
		//Saving scroll position
		mCurrentPosition=getListView().getFirstVisiblePosition();
		// The first visible row's top gives the pixel offset within that row, so the exact scroll
		// position comes back.
		View view=getListView().getChildAt(0);
		mTopOffset=(view!=null)?view.getTop():0;
		
		super.onPause();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	
		ItemHolder itemChoice=(ItemHolder)l.getItemAtPosition(position);
		// The row's checkbox is toggled and recorded even in one-day mode, where it is hidden.
		CheckBox chktvZoneName=(CheckBox)v.findViewById(R.id.chk_prog_day);
		chktvZoneName.toggle();
		
		mAdapter.set(position, chktvZoneName.isChecked());
		
		// In one-day mode the tapped day alone is sent on, and this screen closes.
		if(mChkOneDay.isChecked()) {
			ArrayList<Integer> list=new ArrayList<Integer>();
			list.add(itemChoice.dayID);
			
			Intent i=new Intent(this,ProgAdvancedMenu.class);
			i.putExtra("Days",list);
			i.putExtra("Camera",mCamera);
			startActivity(i);
			finish();
		}
	}
	
	private void getExtras() {
		mCamera=(Camera)getIntent().getSerializableExtra("Camera");
	}
	
	private List<Integer> getProgrammedDays() {
		List<Integer> days=mApplication.getDbHelper().getProgrammedDaysForCamera(mCamera);
		
		return days;
	}
	
	/**
	 * Returns the indices of ticked days in ascending order; it is empty when none are ticked,
	 * never null.
	 */
	private ArrayList<Integer> getSelectedDays() {
		boolean[] selectedItems=mAdapter.getItemSelection();
		ArrayList<Integer> selectedDays;
		
		if(selectedItems!=null) {
			selectedDays=new ArrayList<Integer>();
			int length=selectedItems.length;
			
			for(int i=0;i<length;i++) {
				if(selectedItems[i]==true) 
					selectedDays.add(i);
			}
		}else{
			selectedDays=new ArrayList<Integer>();
		}
		
		return selectedDays;
	}
	
	private void initialState() {
		// Starts in one-day mode with the proceed button hidden, since single taps go straight on.
		mChkOneDay.setChecked(true);
		prevStateOneDayButton=true;
		mChkMultipleDays.setChecked(false);
		mChkAllDay.setChecked(false);
		mBproceed.setVisibility(View.GONE);
		mAdapter.notifyDataSetChanged();
	}
	
	private void initOptionsList() {
		try {
			
			// Builds a new list; the rows reach the adapter's own list through mAdapter.add
			// further down.
			mOptions = new ArrayList<ItemHolder>();
			
			ItemHolder ih0 = new ItemHolder();
			ItemHolder ih1 = new ItemHolder();
			ItemHolder ih2 = new ItemHolder();
			ItemHolder ih3 = new ItemHolder();
			ItemHolder ih4 = new ItemHolder();
			ItemHolder ih5 = new ItemHolder();
			ItemHolder ih6 = new ItemHolder();
		
			// Every day starts as not programmed; only days found in the database get the camera
			// program's status.
			Constants.PROGRAM_STATUS status=Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
			ih0.itemDay=getString(R.string.monday);
			ih0.ps=status;
			ih0.dayID=0;
			
			ih1.itemDay=getString(R.string.tuesday);
			ih1.ps=status;
			ih1.dayID=1;
			
			ih2.itemDay=getString(R.string.wednesday);
			ih2.ps=status;
			ih2.dayID=2;
			
			ih3.itemDay=getString(R.string.thursday);
			ih3.ps=status;
			ih3.dayID=3;
			
			ih4.itemDay=getString(R.string.friday);
			ih4.ps=status;
			ih4.dayID=4;
			
			ih5.itemDay=getString(R.string.saturday);
			ih5.ps=status;
			ih5.dayID=5;
			
			ih6.itemDay=getString(R.string.sunday);
			ih6.ps=status;
			ih6.dayID=6;
			
			this.mOptions.add(ih0);
			this.mOptions.add(ih1);
			this.mOptions.add(ih2);
			this.mOptions.add(ih3);
			this.mOptions.add(ih4);
			this.mOptions.add(ih5);
			this.mOptions.add(ih6);
			
		//retrieve the current status of the program

			status=mApplication.getDbHelper().getCameraProgram(mCamera.getIpAddress()).status;
			
			//retrieve the previously programmed scheduling days and set the status in the UI
			List<Integer> daysList=getProgrammedDays();
			
			if(daysList!=null && !daysList.isEmpty()) {
				// Each stored day is used as an index into the seven rows, so it has to lie
				// between 0 and 6.
				for(int i : daysList){					
					this.mOptions.get(i).ps=status;
				}
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		int size=mOptions.size();

		if(mOptions != null && size > 0){
			// Adds the rows through the adapter so they land in the list it was built with.
			for(int i=0;i<size;i++)
				mAdapter.add(mOptions.get(i));
		}
		
		mAdapter.notifyDataSetChanged();		
	}

	private void referenceViews(){
		mChkOneDay=(CheckedTextView)findViewById(R.id.prog_one_day);
		mChkMultipleDays=(CheckedTextView)findViewById(R.id.prog_multiple_days);
		mChkAllDay=(CheckedTextView)findViewById(R.id.prog_all_days);
		mBproceed=(Button)findViewById(R.id.b_prog_day_proceed);
		mTVcameraName=(TextView)findViewById(R.id.tv_prog_day_zones_name);		
	}
	
	private void setButtonsActions(){
		
		mChkOneDay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				// Acts only when switching into one-day mode; it clears every tick and hides the
				// proceed button.
				if(!mChkOneDay.isChecked()) {
					mChkOneDay.toggle();
					mBproceed.setVisibility(View.GONE);
					prevStateOneDayButton=true;
					mChkMultipleDays.setChecked(false);
					mChkAllDay.setChecked(false);
					mAdapter.setItemSelection(false);
					mAdapter.notifyDataSetChanged();
				}				
			}
		});
		
		mChkMultipleDays.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				// Switches to multiple-days mode and shows the proceed button; ticks already made
				// are kept.
				if(!mChkMultipleDays.isChecked()) {
					mChkMultipleDays.toggle();
					mBproceed.setVisibility(View.VISIBLE);
					mChkOneDay.setChecked(false);
					mChkAllDay.setChecked(false);
					prevStateOneDayButton=false;
					mAdapter.notifyDataSetChanged();
				}				
			}
		});
		
		mChkAllDay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// From one-day mode this sends all seven days (0 to 6) on at once; from
				// multiple-days mode it only ticks every day and waits for proceed.
				if(prevStateOneDayButton) {
					mAdapter.setItemSelection(true);
					
					Intent i=new Intent(ProgDaySelection.this,ProgAdvancedMenu.class);
					ArrayList<Integer> daylist=new ArrayList<Integer>();
					daylist.add(0);
					daylist.add(1);
					daylist.add(2);
					daylist.add(3);
					daylist.add(4);
					daylist.add(5);
					daylist.add(6);
					i.putExtra("Days",daylist);
					i.putExtra("Camera",mCamera);
					startActivity(i);
					finish();
				}else{
					mChkAllDay.setChecked(true);
					mAdapter.setItemSelection(true);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		
		mBproceed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				ArrayList<Integer> selectedDays=getSelectedDays();
				
				// Nothing happens until at least one day is ticked.
				if(selectedDays!=null && !selectedDays.isEmpty()) {
					Intent i=new Intent(ProgDaySelection.this,ProgAdvancedMenu.class);
					i.putIntegerArrayListExtra("Days",selectedDays);
					i.putExtra("Camera",mCamera);
					startActivity(i);
					finish();
				}								
			}
		});
	}
}
