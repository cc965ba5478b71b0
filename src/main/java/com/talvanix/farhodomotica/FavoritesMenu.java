/*
 * Lists up to five stored favorite commands for the module type passed in the launching intent,
 * and sends the tapped one through the connection held by the application. onResume rebuilds the
 * list from the database through getFavorites, and onPause records the scroll position that the
 * next onResume restores. A tap starts OrderAsyncTask, which sends one DirectMessage per zone of
 * the favorite off the main thread. Failures fill the shared mAlertBox and reach the UI thread as
 * SHOW_ALERTBOX through IncomingHandler. mCursor holds the cursor of the last query until
 * onDestroy closes it.
 */
package com.talvanix.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.DirectMessage;
import com.talvanix.farhodomotica.utils.Prefs;
import com.talvanix.farhodomotica.utils.Utils;
import com.talvanix.farhodomotica.utils.dbentities.Favorite;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FavoritesMenu extends ListActivity {

	private static final String LOG_TAG = "FavoritesMenu";
	
	private NexhoApplication mApplication = null;

	/* Array adapter that shows all the favorites */
	private FavoriteArrayAdapter mFavAdapter;

	/* Cursor to extract data from the database */
	private Cursor mCursor;

	/* Array with favorites */
	private ArrayList<Favorite> mFav;
	
	// mInHandler messages
	private final int SHOW_ALERTBOX = 1;
	
	/* Handler and alertbox to send messages to user */
	private IncomingHandler mInHandler;
	/**
	 * Built once in createAlertBox; OrderAsyncTask overwrites its title and message before each
	 * SHOW_ALERTBOX, so it shows whatever text was set last.
	 */
	private AlertDialog.Builder mAlertBox;

	/* Type of module selected */
	private int mModuleType;

	/* Heating units */
	private int mUnits;
	
	/* Position of item to show */
	private int mCurrentPosition = 0;
	/**
	 * Pixel offset of the first visible row from the list top, saved in onPause together with
	 * mCurrentPosition so that onResume restores the exact scroll.
	 */
	private int mTopOffset = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.favorites_menu);

		/* Application context */
		mApplication = (NexhoApplication)getApplication();

		mInHandler = new IncomingHandler(this);
		createAlertBox();

		// Get the module type selected and the heating units
		Intent caller = getIntent();
		// A missing ModuleType extra gives -1 and the activity finishes here, which skips
		// onResume, so getFavorites never runs with -1; mUnits falls back to -1 when the
		// preference is unset.
		mModuleType = caller.getIntExtra("ModuleType", -1);
		if (mModuleType == -1) {
			finish();
		} else {
			mUnits = Prefs.get(this).getInt("heating_units", -1);
		}
	}

	@Override
	protected void onResume(){
		// Show list of favorites
		mFav = getFavorites();
		// The list is reloaded on every resume, so favorites changed in another screen appear when
		// returning here.
		mFavAdapter = new FavoriteArrayAdapter(this, R.layout.favorites_row, mFav);
		setListAdapter(mFavAdapter);
		// On the first resume both values are 0, which shows the top of the list.
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		
		super.onResume();
	}

	@Override
	protected void onPause(){
		//Extract element to show and its offset
		mCurrentPosition = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// With no visible child, as with an empty list, the offset falls back to 0.
		mTopOffset = (v == null) ? 0 : v.getTop();
		
		super.onPause();
	}


	@Override
	protected void onDestroy() {

		// Only the cursor of the last query in getFavorites can still be open here, because its
		// loop closes each earlier one.
		if(mCursor != null) {
			if (!mCursor.isClosed()) {
				mCursor.close();
			}
		}

		super.onDestroy();
	}


	/**
	 * What happens when we choose an item in the favorites menu.
	 */
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {		
		Favorite choice = (Favorite) l.getItemAtPosition(position);
		// AsyncTask do the command
		new OrderAsyncTask().execute(choice);
	}

	/**
	 * The OK button only dismisses the dialog.
	 */
	private void createAlertBox() {
		// Create the message to the user
		mAlertBox = new AlertDialog.Builder (this);

		// OK button
		mAlertBox.setPositiveButton (R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {			
			}
		});
	}


	private ArrayList<Favorite> getFavorites() {
		
		SQLiteDatabase db;
		db = mApplication.getDb();
		// Opens the database through the application if it has not been opened yet.
		if (db == null) {
			mApplication.openDatabase();
			db = mApplication.getDb();
		}
		
		db.beginTransaction();
		
		String table;
		
		/* LOADS module has a different DB table for favorites (modtype ignored) */
		if (mModuleType == Constants.CARGAS_CODE) {
			table = "FavoritesLoad";	
		} else {
			table = "Favorites";
		}
		
		ArrayList<Favorite> favList = new ArrayList<Favorite>();
		// Reset so that the first loop pass has no cursor to close.
		mCursor = null;
		
		try {
			/* Order for the db. if not sqlite does not return the registers well ordered */
			String[] columns = {"command","favoriteNumber","multipleZones","associatedZone"};
			// One query per favorite number, 1 to 5, keeps the list in number order; numbers with
			// no rows are skipped, so the list can hold fewer than five entries. "1 ASC" orders
			// each result by its first column, command.
			for (int i = 0; i < 5; i++) {
				if (mCursor != null) mCursor.close();
				if (mModuleType == Constants.CARGAS_CODE) {
					mCursor = db.query(table, columns, "favoriteNumber = " + (i + 1), null, null, null, "1 ASC");		
				} else {
					mCursor = db.query(table, columns, "favoriteNumber = " + (i + 1) + " AND moduleType = " + mModuleType, null, null, null, "1 ASC");
				}
				
				// A favorite can span several rows, one per zone: command and multipleZones come
				// from the first row and associatedZone from every row. For example, rows for
				// favorite 2 with zones 4, 7 and 9 give one Favorite with three zones.
				if (mCursor.moveToFirst()) {
					int command = mCursor.getInt(mCursor.getColumnIndex("command"));
					int mult = mCursor.getInt(mCursor.getColumnIndex("multipleZones"));
					List<Integer> assocZonesID = new ArrayList<Integer>();

					while (!mCursor.isAfterLast()) {
						assocZonesID.add(mCursor.getInt(mCursor.getColumnIndex("associatedZone")));
						mCursor.moveToNext();
					}
					List<Zone> assocZones = new ArrayList<Zone>();
					for (int j = 0; j < assocZonesID.size(); j++) {
						assocZones.add(new Zone(assocZonesID.get(j), Zone.getZoneName(db, mModuleType, assocZonesID.get(j))));	
					}

					// Any nonzero multipleZones marks the favorite as multi-zone.
					if (mult != 0) {
						favList.add(new Favorite(command, assocZones, true, mModuleType));
					} else {
						favList.add(new Favorite(command, assocZones, false, mModuleType));
					}
				}
			}
			
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			e.printStackTrace();
		    // All favorites read so far are dropped; the finally block still ends the transaction,
		    // which is rolled back because it was never marked successful.
		    return new ArrayList<Favorite>(); // the adapter needs a list
		} finally {
		    db.endTransaction();
		}
		
		return favList;
	}

	/**
	 * Manage messages sent by other threads to this one asynchronously 
	 * 
	 * @param msg The message to handle
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
		case SHOW_ALERTBOX:
			try {
				// BadTokenException is thrown when the activity window token is no longer valid;
				// it is logged instead of crashing the app.
				mAlertBox.show();
			} catch (WindowManager.BadTokenException e) {
				Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
			}
			break;
		}
	}



	/**
	 * The favorites menu list adapter.
	 */
	public class FavoriteArrayAdapter extends ArrayAdapter<Favorite> {

		private ArrayList<Favorite> favorites;

		public FavoriteArrayAdapter (Context context, int textViewResourceId, ArrayList<Favorite> favorites) {
			super(context, textViewResourceId, favorites);
			// getCount, getItem and getView read this same list directly.
			this.favorites = favorites;
		}

		@Override
		public int getCount() {
			return favorites.size();
		}

		@Override
		public Favorite getItem(int position) {
			return favorites.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A row is inflated only when the list has no recycled view to reuse.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.favorites_row, null);
			}

			Favorite fav = favorites.get(position);
			if (fav != null) {
				TextView tvCommand = (TextView)v.findViewById(R.id.tv_fav_action);
				TextView tvZones = (TextView)v.findViewById(R.id.tv_affected_zones);

				if (tvZones != null) {
					tvZones.setText(fav.getZonesNames());
				}
				if (tvCommand != null) {
					// For the ILUMINACION_CODE and PERSIANAS_CODE modules, the stored command is
					// first converted with DirectMessage.percentageToCode before it becomes text;
					// other modules pass the stored command as is.
					if ((mModuleType != Constants.ILUMINACION_CODE) && (mModuleType != Constants.PERSIANAS_CODE) ) { 
						tvCommand.setText((new Utils(FavoritesMenu.this)).getActionAsString(mModuleType, fav.getCommand(), mUnits));
					} else {
						tvCommand.setText((new Utils(FavoritesMenu.this)).getActionAsString(mModuleType, DirectMessage.percentageToCode(fav.getCommand(), mModuleType), mUnits));
					}
				}
			}
			return v;
		}
	}

	private class OrderAsyncTask extends AsyncTask<Favorite, Void, Integer> {

		private ProgressDialog dialog = new ProgressDialog(FavoritesMenu.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.sending_consingment));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			// The dialog cannot be cancelled, which blocks further taps until the send ends.
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Favorite... params) {
			
			Favorite f = params[0];
			
			if (f != null) {
				Iterator<Zone> itr = f.getZones().iterator();
				while (itr.hasNext()) {
					Zone z = itr.next();
					// The module count of each zone is read from the database and carried in its
					// message.
					int nMod = mApplication.getDbHelper().getNumberOfModules(mModuleType, z.getCode());
					DirectMessage dMsg = new DirectMessage(nMod, z, f.getModType(), f.getCommand());
					String resp = mApplication.getConnection().sendDataAndRcvResp(dMsg.getMessageString(), Constants.RETRIES, Constants.TIMEOUT_5);
					// A null response ends the task with SHOW_ALERTBOX, which onPostExecute
					// forwards to the handler; zones after this one are not sent.
					if (resp == null) {
						mAlertBox.setTitle(R.string.impossible_conn);
						mAlertBox.setMessage(R.string.check_conn);
						return SHOW_ALERTBOX;
					}
					String[] splittedResp = resp.split(",");
					switch (DirectMessage.getRespCode(resp)) {
					case ER:
						// An ER reply shows an alert right away, and the loop goes on to the next
						// zone. The first number in the text is one less than the count of
						// comma-separated fields, e.g. 2 for a reply with three fields.
						mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), splittedResp.length - 1, dMsg.getModuleCount(), dMsg.getZone().getName()));
						mInHandler.sendEmptyMessage(SHOW_ALERTBOX);
						break;
					case OK:
						break;
					// Any other code stops the loop and returns the generic command error.
					default:
						mAlertBox.setTitle(R.string.command_error_title);	
						mAlertBox.setMessage(R.string.command_error_msg);
						return SHOW_ALERTBOX;
					}
				}
				
				// Reached when every zone answered OK or ER; onPostExecute then posts nothing.
				return null;
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Integer whatID) {
			
			try {
				if (dialog.isShowing()) dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// To avoid the app to crash if we rotate the screen but we have to dismiss the dialog
			}

			// A null result means nothing is left to show.
			if (whatID != null) mInHandler.sendEmptyMessage(whatID);
			super.onPostExecute(whatID);
		}
	}


	/**
	 * Handler used in this activity to receive messages from other threads
	 */
	static class IncomingHandler extends Handler {
		/** Class reference with weak reference */
		private final WeakReference<FavoritesMenu> mActivity; 

		IncomingHandler(FavoritesMenu activity) {
			// The weak reference lets the activity be collected while messages are still queued.
			mActivity = new WeakReference<FavoritesMenu>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			FavoritesMenu activity = mActivity.get();
			// Messages that arrive after the activity was collected are dropped.
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
}
