package com.talvanix.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.DirectMessage;
import com.talvanix.farhodomotica.utils.Prefs;
import com.talvanix.farhodomotica.utils.Utils;
import com.talvanix.farhodomotica.utils.dbentities.Scene;
import com.talvanix.farhodomotica.utils.dbentities.SceneItem;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that allows to configure the particular actions of a scene.
 * It also allows to fasten the scene constructed.
 */
public class SceneItemsConfigurationMenu extends ListActivity {
	
	private static final String LOG_TAG = "SceneItemsConfigurationMenu";
	
	private NexhoApplication mApplication = null;
	
	private Button mBheating, mBlighing, mBblinds, mBothers, mBsave;
	private boolean mEditionFlag;											// True when an already stored scene is being edited.
	private Scene mScene;
	private int mSceneType;
	private int mHeatingUnits;
	private SceneItemAdapter mAdapter;
	private List<SceneItem> mSceneItemList = null;
	private Cursor mCursor;
	private SceneItem mSelectedSceneItem = null;							// Scene item selected to be removed.
	private AlertDialog.Builder mAlertBox, mConfirmationDialog;
	private TextView mTVtype;
	private EditText mETname;
	
	private IncomingHandler mInHandler;										// Variable referred to the IncomingHandler, used to notify when changes comes from other threads.
	
	/* Constants used at the onActivityResult() function */		
	private final int REQUEST_ZONE_SELECTION = 1;
	
	private int mCurrentPosition = 0;
	private int mTopOffset = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		/* Configure the screen */
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);				// Set custom title.		
		setContentView(R.layout.scene_edition);		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);		// Set custom title layout.
		((TextView) findViewById(R.id.textTitle)).setText(R.string.scenes_title);
		
		mApplication = (NexhoApplication) getApplication ();
		mInHandler = new IncomingHandler(this);
		
		createAlertBox();
		createDialog();
		
		// The extras must be read before the views are filled, since mEditionFlag, mScene and
		// mSceneType drive what is shown.
		getExtras();							// Get info from the intent bundle
		referenceViews();						// Reference and configure the views already locatedinto the layout.
		
		/* Show the information related with the scene or its appearence */
		if (mEditionFlag) {
			mTVtype.setText(getSceneTypeAsString(mScene.getType()));
			/* If it is a generic scene, the name is shown, editable */
			if (mScene.getType() == 0) {
				mETname.setText(mScene.getName(), TextView.BufferType.EDITABLE);
			} else {
				mETname.setText(mScene.getName());
				mETname.setVisibility(View.GONE);
			}				
		} else {
			mTVtype.setText(getSceneTypeAsString(mSceneType));
			/* If it is a generic scene, the name field is set editable */
			if (mSceneType != 0) {
				mETname.setVisibility(View.GONE);
			}
		}
		
		setButtonsActions();					// Configure the actions associated to the buttons.
		showSceneItems();						// Show a listView with the scene items.
		
		mHeatingUnits = Prefs.get(this).getInt("heating_units", -1);
	}
	
	
	/**
	 * Resumes the list status.
	 */
	@Override
	protected void onResume(){
		// Restores the position saved in onPause. Both values are 0 on first start, which means
		// the top of the list.
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		super.onResume();		
	}
	
	
	/**
	 * This method is executed just before the activity loses the focus. During this
	 * method the current position on the list is saved.
	 */
	@Override
	protected void onPause() {
		// Saves the first visible row and its pixel offset, so returning from the zone selection
		// restores the same scroll position.
		mCurrentPosition = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		mTopOffset = (view == null) ? 0 : view.getTop();
		super.onPause();		
	}
		
	
	@Override
	protected void onDestroy(){
		if (mCursor != null) {
			if (!mCursor.isClosed()) {
				mCursor.close();
			}
		}
		super.onDestroy();
	}
	
	
	/**
	 * Processes the result returned from the activity launched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((resultCode == Activity.RESULT_OK) &&
			(requestCode == REQUEST_ZONE_SELECTION)) {
			/* Obtaining the values */
			int instruction = data.getIntExtra("Instruction", -1);
			int modType = data.getIntExtra("ModuleType", -1);
			Zone zone = (Zone) data.getSerializableExtra("zones");
			if ((instruction == -1) || (zone == null) || (modType == -1)) {
				Log.e(LOG_TAG, "Error al obtener los valores del intent");
			}
			/* Update the values shown on the listView */
			SceneItem scIt = new SceneItem(
					0L, 
					instruction, 
					zone,
					modType);
			// The adapter holds this same list instance, so adding to it and notifying is enough
			// to refresh the view.
			mSceneItemList.add(scIt);
			mAdapter.notifyDataSetChanged();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}		
	}
	
	
	/**
	 * Allows to eliminate a scene item already added. Raises an
	 * alertbox to confirm the action required.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		/* Get the selected SceneItem */
		SceneItem sceneItemChoice = (SceneItem) l.getItemAtPosition(position);
		// Kept in a field because the dialog's positive button runs later and needs to know which
		// item to remove.
		mSelectedSceneItem = sceneItemChoice;
		mConfirmationDialog.show();
	}
	
	
	/* Initialize the alertbox used to show warnings and errors. */
	private void createAlertBox(){		
		mAlertBox = new AlertDialog.Builder(this);
		/* Initialize the related alertbox */
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					/*  Nothing to do */					
				}
			});
	}
	
	
	/* Set the confirmation dialog */
	private void createDialog() {		
		mConfirmationDialog = new AlertDialog.Builder(this);
		/* Initialize the related dialog */
		mConfirmationDialog.setTitle(R.string.delete);
		mConfirmationDialog.setMessage(R.string.want_to_delete);
		mConfirmationDialog.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				/* Nothing to do. Keep the item */					
			}
		});
		mConfirmationDialog.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				// Removes the item remembered by the last onListItemClick.
				mSceneItemList.remove(mSelectedSceneItem);
				mAdapter.notifyDataSetChanged();
								
			}
		});
	}	
	
	
	/** Get the information related to the scene for knowing if it is already created or it is a new one. */
	private void getExtras(){
		Intent i = getIntent();
		/* If true is an already scene stored, received via bundle */
		mEditionFlag = i.getBooleanExtra("EditionFlag", false);		
		/* Retrieve, if it is possible, the bundle with the object scene */
		mScene = (Scene) i.getSerializableExtra("Scene");
		// Editing requires a Scene extra. A new scene requires a ModuleType extra instead.
		if ((mScene == null) && (mEditionFlag)) { 
			finish();
		} else {
			// Get the type of scene selected.
			mSceneType = i.getIntExtra("ModuleType", -1);
			// When a Scene is supplied, its own type overrides the ModuleType extra.
			if ((mScene == null) && (mSceneType == -1)){
				finish();
			} else if (mScene != null) {
				// Set the actual type given the scene object
				mSceneType = mScene.getType();				
			}
		}		
	}
	
	
	/**
	 * Translate the scene integer code into the corresponding scene name.
	 * @param type
	 * @return The name of the scene.
	 */
	private String getSceneTypeAsString(int type) {
		switch (type) {
		/* Sensors */
		case Constants.PRESENCIA_CODE:
			return getString(R.string.sensor_presence);
		case Constants.INUNDACION_CODE:
			return getString(R.string.sensor_flooding);
		case Constants.INCENDIO_CODE:
			return getString(R.string.sensor_fire);
		case Constants.GAS_CODE:
			return getString(R.string.sensor_gas);
		/* Generic scenes */
		case Constants.GENERIC1:
			return getString(R.string.scene_generec1);
		case Constants.GENERIC2:
			return getString(R.string.scene_generec2);
		case Constants.GENERIC3:
			return getString(R.string.scene_generec3);
		case Constants.GENERIC4:
			return getString(R.string.scene_generec4);
		case Constants.GENERIC5:
			return getString(R.string.scene_generec5);
		case Constants.GENERIC6:
			return getString(R.string.scene_generec6);
		default:
			return getString(R.string.general);
		}
	}
	
	
	/* Get a reference to the different views that are inflated on the layout. */
	private void referenceViews(){
		mTVtype = (TextView) findViewById(R.id.tv_scene_edition_scene_type);
		mETname = (EditText) findViewById(R.id.et_scene_edition_mod_type);
		mBheating = (Button) findViewById(R.id.b_config_scene_heating);
		mBlighing = (Button) findViewById(R.id.b_config_scene_ligthing);
		mBblinds = (Button) findViewById(R.id.b_config_scene_blinds);
		mBothers = (Button) findViewById(R.id.b_config_scene_others);
		mBsave = (Button) findViewById(R.id.b_save_scene_edition);
	}
	
	
	/* Configure the actions that corresponds to every button */
	private void setButtonsActions(){
		/* Heating */
		mBheating.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				int currentNumber = 0;
				/* Calculate the number of actions of this type */
				for (SceneItem sItem : mSceneItemList) {
					if(sItem.getModType() == 199) {
						currentNumber++;
					}
				}
				/* If the maximum has been reached, the appropiate warning is shown */
				if (currentNumber >= 8) {
					mAlertBox.setTitle(R.string.maximum_reache_title);
					mAlertBox.setMessage(
							String.format(
									getResources().getString(R.string.maximum_of_mod_type),
									getString(R.string.temp)));
					mAlertBox.show();
				} else {
					/* We are not still at the maximum so we show the zone selection */
					Intent i = new Intent(SceneItemsConfigurationMenu.this, SceneItemsZoneSelectionList.class);
					// SceneType and ModuleType go to the zone selection. The result comes back
					// through onActivityResult as a new item.
					i.putExtra("SceneType", mSceneType);
					i.putExtra("ModuleType", 199);
					/* If we are going to edit a generic scene, the name it is also send */
					if (mSceneType == 0) {
						String name = mETname.getText().toString();
						i.putExtra("Name", name);
					}
					startActivityForResult(i, REQUEST_ZONE_SELECTION);
				}				
			}
		});
		/* Lightings */
		mBlighing.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View view) {
				int currentNumber = 0;
				/* Calculate the number of actions of this type */
				for (SceneItem sItem : mSceneItemList) {
					if(sItem.getModType() == 201) {
						currentNumber++;
					}
				}
				/* If the maximum has been reached, the appropiate warning is shown */
				if (currentNumber >= 8) {
					mAlertBox.setTitle(R.string.maximum_reache_title);
					mAlertBox.setMessage(
							String.format(
									getResources().getString(R.string.maximum_of_mod_type),
									getString(R.string.ligths)));
					mAlertBox.show();
				} else {
					/* We are not still at the maximum so we show the zone selection */
					Intent i = new Intent(SceneItemsConfigurationMenu.this, SceneItemsZoneSelectionList.class);
					i.putExtra("SceneType", mSceneType);
					i.putExtra("ModuleType", 201);
					/* If we are going to edit a generic scene, the name it is also send */
					if (mSceneType == 0) {
						String name = mETname.getText().toString();
						i.putExtra("Name", name);
					}
					startActivityForResult(i, REQUEST_ZONE_SELECTION);
				}				
			}
		});		
		/* Blinds */
		mBblinds.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View view) {
				int currentNumber = 0;
				/* Calculate the number of actions of this type */
				for (SceneItem sItem : mSceneItemList) {
					if(sItem.getModType() == 202) {
						currentNumber++;
					}
				}
				/* If the maximum has been reached, the appropiate warning is shown */
				if (currentNumber >= 8) {
					mAlertBox.setTitle(R.string.maximum_reache_title);
					mAlertBox.setMessage(
							String.format(
									getResources().getString(R.string.maximum_of_mod_type),
									getString(R.string.blinds)));
					mAlertBox.show();
				} else {
					/* We are not still at the maximum so we show the zone selection */
					Intent i = new Intent(SceneItemsConfigurationMenu.this, SceneItemsZoneSelectionList.class);
					i.putExtra("SceneType", mSceneType);
					i.putExtra("ModuleType", 202);
					/* If we are going to edit a generic scene, the name it is also send */
					if (mSceneType == 0) {
						String name = mETname.getText().toString();
						i.putExtra("Name", name);
					}
					startActivityForResult(i, REQUEST_ZONE_SELECTION);
				}				
			}
		});		
		/* Others */
		mBothers.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View view) {
				int currentNumber = 0;
				/* Calculate the number of actions of this type */
				for (SceneItem sItem : mSceneItemList) {
					if(sItem.getModType() == 200) {
						currentNumber++;
					}
				}
				/* If the maximum has been reached, the appropiate warning is shown */
				if (currentNumber >= 8) {
					mAlertBox.setTitle(R.string.maximum_reache_title);
					mAlertBox.setMessage(
							String.format(
									getResources().getString(R.string.maximum_of_mod_type),
									getString(R.string.others)));
					mAlertBox.show();
				} else {
					/* We are not still at the maximum so we show the zone selection */
					Intent i = new Intent(SceneItemsConfigurationMenu.this, SceneItemsZoneSelectionList.class);
					i.putExtra("SceneType", mSceneType);
					i.putExtra("ModuleType", 200);
					/* If we are going to edit a generic scene, the name it is also send */
					if (mSceneType == 0) {
						String name = mETname.getText().toString();
						i.putExtra("Name", name);
					}
					startActivityForResult(i, REQUEST_ZONE_SELECTION);
				}			
			}
		});		
		/* Save */
		mBsave.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View view) {
				/* Checks if the name has been set for generic scenes (mandatory) */
				if (mSceneType == 0) {
					// These characters are replaced by spaces before the empty check. The cleaned
					// text is written back so the stored name matches what is shown. Only a
					// zero-length name is rejected.
					String currentName = mETname.getText().toString().replace(',', ' ').replace('<', ' ').
														replace('>', ' ').replace('&', ' ');
					mETname.setText(currentName);
					if (currentName.compareToIgnoreCase("") == 0) {
						mAlertBox.setTitle(R.string.empty_name_scene_title);
						mAlertBox.setMessage(R.string.empty_name_scene_msg);
						mAlertBox.show();
						return;
					}
				}
				/* Carries out the fastening when the scene is not empty */
				if (mSceneItemList.size() > 0) {
					new OrderAsyncTask().execute();
				} else {
					mAlertBox.setTitle(R.string.zone_error);
					mAlertBox.setMessage(R.string.indicate_zone_and_action);
					mAlertBox.show();
				}				
			}
		});
	}
	
	
	/* Get the actions associated to the scene (if we are editing a scene) and show them through a listView */
	private void showSceneItems(){		
		/* When editing a stored scene, its items are retrieved from the database */
		if (mEditionFlag) {			
			// mSceneItemList must not be reassigned after the adapter is built, or the list view
			// and the saved scene would use different lists.
			mSceneItemList = mApplication.getDbHelper().getSceneItemsAndItemsLoads(mScene.getId());
			if (mSceneItemList == null) {
				/* No items retrieved */
				mSceneItemList = new ArrayList<SceneItem>();
			}
		} else { 
			/* Create the basic list */
			mSceneItemList =  new ArrayList<SceneItem>();
		}
		// The adapter keeps a reference to mSceneItemList, not a copy.
		mAdapter = new SceneItemAdapter(this, mSceneItemList);
		setListAdapter(mAdapter);						
	}
	
	
	/**
	 * Handle the messages received.
	 * @param msg
	 */
	private void handleMessage(Message msg) {
		switch (msg.what)
		{
		case Constants.SHOW_ALERTBOX:
			mAlertBox.show();
			break;
		case Constants.IMP_CONNECT:
			mAlertBox.setTitle(R.string.impossible_conn);
			mAlertBox.setMessage(R.string.check_conn);
			mAlertBox.show();
			break;
		// Success: the caller receives RESULT_OK and this screen closes. Any other code, such as
		// APP_ERROR, reaches the default branch and does nothing.
		case Constants.UPDATE:
			/* Action successfully performed */
			Intent intent = new Intent();
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}	
	}
	

	/**
	 * Returns the first identifier (between 1 and 10 included) not used that can be assigned to a
	 * new generic scene applying a simple algorithm.
	 * @return The first identifier available.<br>-1 means the maximum has been reached.<br>-2 represents
	 * an error in reading from database. 
	 */
	public int getNewGeneralSceneID(){
		int res = 1;
		Cursor cursor = null;
		String table = "Scene";
		String []columns = new String [] {"identifierGeneralScene"};
		// Only generic scenes (type 0) carry a general-scene identifier.
		String where = "sceneType" + "=" + String.valueOf(0);
		try {
			// "1 ASC" orders by the first result column, so the walk below sees identifiers in
			// ascending order.
			cursor = mApplication.getDb().query(table, columns, where, null, null, null, "1 ASC");
			if ((cursor == null) || (!cursor.moveToFirst())){
				return res;
			} else {
				// Ten or more generic scenes means no identifier from 1 to 10 is left.
				if (cursor.getCount() >= 10) {
					return -1;
				}
				// The first gap wins. For example, stored identifiers 1, 2, 4 return 3, and 1, 2,
				// 3 return 4. An empty table returns 1 through the branch above.
				do	{
					if (cursor.getInt(0) != res) {
						return res;
					} else {
						res++;
					}
				} while (cursor.moveToNext());
				return res;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		} finally {			
			if ((cursor != null) && (!cursor.isClosed())) {
				cursor.close();
			}
		}		
	}
	
	
	/**
	 * Subclass that sends the scene configuration to the module and, when accepted,
	 * stores it into the database.
	 *
	 */
	private class OrderAsyncTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog dialog;
		
		
		public OrderAsyncTask() {
			dialog = new ProgressDialog(SceneItemsConfigurationMenu.this);
		}
		
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
		    dialog.show();		    
		    super.onPreExecute();
		}
		
		
		@Override
		protected Integer doInBackground(Void... params) {
			int whatID = Constants.SHOW_ALERTBOX;
			int newGeneralID = 0;
			int firstSceneIndex = 0;
			
			// An edited scene keeps its existing first position, so the module rewrites the same
			// block.
			if (mEditionFlag) {					
				/* If we are editing an scene that already exists we use the existing one not modifying it */
				firstSceneIndex = mScene.getFirstScenePosition();
			} else if (mSceneType == 0) {					
					/* First we will look for the first available generic scene  */
					newGeneralID = getNewGeneralSceneID();
					// Both -1 (limit reached) and -2 (read error) abort before anything is sent to
					// the module.
					if (newGeneralID < 0) {
						return Constants.APP_ERROR;
					}  else {
						firstSceneIndex = Scene.getFirstScenePosition(0, newGeneralID);
					}
			} else {
				firstSceneIndex = Scene.getFirstScenePosition(mSceneType, 0);
			}
			/* Message header: first and last positions to write */
			String message = "OPW" + String.valueOf(firstSceneIndex) + 
					"," + String.valueOf(firstSceneIndex + 96);
			/* Calculate the actions that can be related to the scene */
			int counter = 0;
			/* Heating actions */
			for (SceneItem sItem : mSceneItemList) {
				if(sItem.getModType() == 199) {
					Zone z = sItem.getZone();
					counter++;
					// The module count is read from the database for each item, on this background
					// thread.
					int numMod = z.getNumberOfModules(mApplication.getDb(), 199);
					message += "," + String.valueOf(z.getCode()) + "," +
							String.valueOf(numMod) + "," + 
							String.valueOf(sItem.getCommand());
				}
			}
			/* Fill the remaining positions with dummy scene items */
			while (counter < 8) {
				counter++;
				message += ",0,0,0";
			}
			/* Other actions */
			counter = 0;
			for (SceneItem sItem : mSceneItemList) {
				if(sItem.getModType() == 200) {
					Zone z = sItem.getZone();
					counter++;
					int numMod = z.getNumberOfModules(mApplication.getDb(), 200);
					message += "," + String.valueOf(z.getCode()) + "," +
							String.valueOf(numMod) + "," + 
							String.valueOf(sItem.getCommand());
				}
			}
			/* Fill the remaining positions with dummy scene items */
			while (counter < 8) {
				counter++;
				message += ",0,0,0";
			}
			/* Ligthing actions */
			counter = 0;
			for (SceneItem sItem : mSceneItemList) {
				if(sItem.getModType() == 201) {
					Zone z = sItem.getZone();
					counter++;
					int numMod = z.getNumberOfModules(mApplication.getDb(), 201);
					message += "," + String.valueOf(z.getCode()) + "," +
							String.valueOf(numMod) + "," + 
							String.valueOf(sItem.getCommand());
				}
			}
			/* Fill the remaining positions with dummy scene items */
			while (counter < 8) {
				counter++;
				message += ",0,0,0";
			}
			/* Blinds actions */
			counter = 0;
			for (SceneItem sItem : mSceneItemList) {
				if(sItem.getModType() == 202) {
					Zone z = sItem.getZone();
					counter++;
					int numMod = z.getNumberOfModules(mApplication.getDb(), 202);
					message += "," + String.valueOf(z.getCode()) + "," +
							String.valueOf(numMod) + "," + 
							String.valueOf(sItem.getCommand());
				}
			}
			/* Fill the remaining positions with dummy scene items */
			while (counter < 8) {
				counter++;
				message += ",0,0,0";
			}
						
			/* Endigh message with the corresponding slash */
			message += "/";
			String resp = mApplication.getConnection().sendDataAndRcvResp(message, 
					Constants.RETRIES, Constants.TIMEOUT_5);
			/* Processes the response from the module */
			if (resp == null) {							
				return Constants.IMP_CONNECT;
			} else {
				switch (DirectMessage.getRespCode(resp)){
				case OPOK:
					// The module has already accepted the scene when these writes run. A failure
					// here returns APP_ERROR without undoing what was sent to the module.
					try {
						/* Now we have to store the scene into the appropiate tables at the android's DB */
						String table = "Scene";
						String name = mETname.getText().toString();
						ContentValues cv = new ContentValues();						
						long sceneID;
						
						cv.put("name", name);
						if (mEditionFlag) {
							/* Writes the current values */
							sceneID = mScene.getId();
							String where = "id" + "=" + String.valueOf(sceneID);
							if (mSceneType == 0) {
								where += " AND " + "identifierGeneralScene" + "=" + mScene.getIdGeneralScene();
							}
							// An edit must touch exactly one row. For generic scenes the match
							// also requires the stored general-scene identifier, so a mismatch
							// yields APP_ERROR.
							if (mApplication.getDb().update(table, cv, where, null) != 1){
								return Constants.APP_ERROR;
							}
						} else {
							/* Sets the initial values */
							cv.put("sceneType", mSceneType);
							// A new non-generic scene is named after its type. Only generic scenes
							// keep the name typed by the user.
							cv.put("name", getSceneTypeAsString(mSceneType));
							if (mSceneType == 0) {
								cv.put("identifierGeneralScene", newGeneralID);
								cv.put("name", name);
							}							
							sceneID = (int) mApplication.getDb().insertOrThrow(table, null, cv);
						}
						cv.clear();
						/* Now we have to write the current scene's load items */
						table = "SceneItemLoad";
						String where = "associatedScene" + "=" + String.valueOf(sceneID);
						// Existing rows for the scene are deleted and rewritten, so the stored
						// items always mirror the current list, including removals.
						mApplication.getDb().delete(table, where, null);
						/* "Others" items (stored as loads) */						
						for (SceneItem sItem : mSceneItemList) {
							if(sItem.getModType() == 200) {
								cv.put("moduleType", String.valueOf(200));
								cv.put("value", String.valueOf(sItem.getCommand()));
								cv.put("associatedScene", String.valueOf(sceneID));
								cv.put("associatedZone", String.valueOf(sItem.getZone().getCode()));
								mApplication.getDb().insertOrThrow(table, null, cv);
								cv.clear();
							}
						}
						cv.clear();
						table = "SceneItem";
						where = "associatedScene" + "=" + String.valueOf(sceneID);
						mApplication.getDb().delete(table, where, null);
						/* Now we have to write the current scene's scene items (except the "others" ones) */
						for (SceneItem sItem : mSceneItemList) {
							if(sItem.getModType() != 200) {
								cv.put("moduleType", String.valueOf(sItem.getModType()));
								cv.put("value", String.valueOf(sItem.getCommand()));
								cv.put("associatedScene", String.valueOf(sceneID));
								cv.put("associatedZone", String.valueOf(sItem.getZone().getCode()));
								mApplication.getDb().insertOrThrow(table, null, cv);
								cv.clear();
							}
						}
						/* Increment the synchronization identifier */
						mApplication.getDb().execSQL("UPDATE General SET synchronizationId = synchronizationId + 1");
						
						// UPDATE is returned only after every write above succeeds. Otherwise
						// whatID stays SHOW_ALERTBOX, or APP_ERROR is returned early.
						whatID = Constants.UPDATE;
					} catch (Exception insertException) {
						insertException.printStackTrace();
						return Constants.APP_ERROR;
					}										
					break;
				case OPER:
					// The title and message are set here so that the SHOW_ALERTBOX message,
					// handled on the UI thread, shows this text.
					mAlertBox.setTitle(R.string.op_err);
					mAlertBox.setMessage(R.string.op_err);
					break;
				default:
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
				}
			}
			return whatID;
		}
		
		
		@Override
		protected void onPostExecute(Integer whatID) {
			try {
				// dismiss() can throw IllegalArgumentException once the window is detached. It is
				// swallowed so that the result is still posted to the handler.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}	
			} catch (IllegalArgumentException e) {
			}		
			/* We send a message with the result of the operation*/
			if (whatID != null) {
				// The result goes through the handler so handleMessage runs on the UI thread.
				mInHandler.sendEmptyMessage(whatID);
			}
			super.onPostExecute(whatID);
		}
	}
	
	/**
	 * Class used as a container in order to optimise de 
	 * getView procedure for the adapter.
	 *
	 */
	public class ViewHolder
	{
		SceneItem sceneItem;
		TextView tvZoneName, tvInstruction;
	}
	
	
	/**
	 * Class used to create the list showing the currently scene items.
	 * 
	 */
	private class SceneItemAdapter extends BaseAdapter
	{
		List<SceneItem> fullList;
		// The object that inflates the layout	
		private LayoutInflater mInflater;

		public SceneItemAdapter(Context context, List<SceneItem> list) {
			fullList = list;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return fullList.size();
		}

		public Object getItem(int position) {
			return fullList.get(position);
		}

		public long getItemId(int position) {
			// The row position serves as the id, so ids shift when an earlier item is removed.
			return position;
		}
		
		/**
		 * Create a View with the current information.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			ViewHolder holder;
			/*If View does not exist (no recycled), then create a new one and assign values. */
			if (v == null || v.getTag() == null) {
				v = mInflater.inflate(R.layout.scene_item_row, null);
				holder =  new ViewHolder();
				holder.tvZoneName = (TextView) v.findViewById(R.id.tv_scene_item_zone_name);
				holder.tvInstruction = (TextView) v.findViewById(R.id.tv_scene_item_instruction);
				v.setTag(holder);
			} else {
				/* Recycle existing view */
				holder = (ViewHolder) v.getTag();
			}						
			/* Set the values related with the scene item at the position that corresponds */
			holder.sceneItem = (SceneItem) getItem(position);
			holder.tvZoneName.setText(holder.sceneItem.getZone().getName());
			/* Transform the numerical instruction value into a user friendly word string */
			holder.tvInstruction.setText(new Utils(SceneItemsConfigurationMenu.this).
					getActionAsString(holder.sceneItem.getModType(), holder.sceneItem.getCommand(), mHeatingUnits));
			v.setTag(holder);

			return v;
		}		
	}
	
	
	/**
	 * Handler that processes messages sent from other threads
	 * and forwards them to the activity.
	 *
	 */
	static class IncomingHandler extends Handler {
        /**
         * A weak reference lets the activity be collected while messages are pending. Messages
         * that arrive after that are dropped.
         */
        private final WeakReference<SceneItemsConfigurationMenu> mActivity; 
        
        IncomingHandler(SceneItemsConfigurationMenu activity) {
                mActivity = new WeakReference<SceneItemsConfigurationMenu>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
        	SceneItemsConfigurationMenu activity = mActivity.get();
                if (activity != null) {
                        activity.handleMessage(msg);
                }
        }
	};
}
