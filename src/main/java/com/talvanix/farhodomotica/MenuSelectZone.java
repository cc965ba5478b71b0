/*
 * Lets the user pick zones that have modules of the type given in the "ModuleType" extra, then
 * opens that module's menu with the chosen zones. Three checkable labels act as modes. In one-zone
 * mode, tapping a row opens the menu at once. In some-zones mode, rows show checkboxes and the
 * modify button sends the checked zones. All-zones sends every zone. getZones loads zone ids from
 * the module table, then looks up each zone's name. ZoneAdapter keeps a boolean array parallel to
 * mZones, which getSelectedZones maps back to Zone objects. onStart reloads the zones and resets
 * to one-zone mode each time.
 */
package com.talvanix.farhodomotica;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MenuSelectZone extends ListActivity {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = MenuSelectZone.class.getSimpleName();

	private CheckedTextView allZonesChktv, someZonesChktv, oneZoneChktv;

    private ArrayList<Zone> mZones;
	private NexhoApplication mApplication = null;
	private int mModuleType;
	private ZoneAdapter mAdapter;
	private Cursor mCursor;
	private Button modifyButton;
	/**
	 * True while the one-zone mode was the last mode chosen; the all-zones handler uses it to
	 * decide what to do.
	 */
	private boolean prevStateOneZoneButton; // Used to store the pre-checked state of the button
    private int mCurrentPosition = 0;
    private int mTopOffset = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zones);

		mApplication = (NexhoApplication) getApplication();

		// -1 marks a missing extra; the activity then closes without finding views or setting
		// listeners.
		mModuleType = getIntent().getIntExtra("ModuleType", -1);
		if (mModuleType == -1) {
			finish();
		} else {
			oneZoneChktv = (CheckedTextView) findViewById(R.id.one_zone);
			someZonesChktv = (CheckedTextView) findViewById(R.id.some_zones);
			allZonesChktv = (CheckedTextView) findViewById(R.id.all_zones);
			modifyButton = (Button) findViewById(R.id.modify);
			setButtonsActions();
		}
	}

	@Override
	protected void onStart() {
		// The zones are reloaded on each start. If getZones fails it returns null, and then
		// neither the mode reset nor the adapter is applied.
		mZones = new ArrayList<Zone>();
		mZones = getZones();
		if (mZones != null) {

			initialState();

			mAdapter = new ZoneAdapter(MenuSelectZone.this, mZones);
			setListAdapter(mAdapter);
		} 
		super.onStart();
	}
  
	@Override
	protected void onResume() {
        // Restores the row and pixel offset saved in onPause; both start at 0, which shows the top
        // of the list.
        getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		super.onResume();
	}

    @Override
    protected void onPause() {
        // Saves the first visible row and its offset from the top; with no child views, the offset
        // is 0.
        mCurrentPosition = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        mTopOffset = (view == null) ? 0 : view.getTop();

        super.onPause();
    }

	@Override
	protected void onDestroy() {
		if (mCursor != null && !mCursor.isClosed())
			mCursor.close();
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The row's checkbox is toggled, and the adapter's array is updated so the state survives
		// view recycling.
		Zone zoneChoice = (Zone) l.getItemAtPosition(position);
		CheckBox chekBox = (CheckBox) v.findViewById(R.id.checkbox);
		chekBox.toggle();
		mAdapter.set(position, chekBox.isChecked());

		// In one-zone mode the tap opens the menu for just this zone, then undoes the toggle so
		// the row is left unchecked. For example, tapping row 2 calls set(2, true), opens the menu
		// with that zone, and then calls set(2, false).
		if (oneZoneChktv.isChecked()) {
			ArrayList<Zone> selectedZone = new ArrayList<Zone>();
			selectedZone.add(zoneChoice);
			getModuleMenu(selectedZone);
			chekBox.toggle();
			mAdapter.set(position, false);
		}
	}

	/**
	 * Picks the target screen by module type. Climate passes only the zones. Loads, lighting and
	 * blinds also pass the type, and lighting and blinds share PercentageMenu. Any other type does
	 * nothing. Every caller passes an ArrayList, which is what makes the Serializable cast
	 * succeed.
	 */
	protected void getModuleMenu(List<Zone> zoneList) {
		Intent i;
		switch (mModuleType) {

		case Constants.CLIMATIZACION_CODE:
			i = new Intent(MenuSelectZone.this, TemperatureMenu.class);
			i.putExtra("zones", (Serializable) zoneList);
			startActivity(i);
			break;

		case Constants.CARGAS_CODE:
			i = new Intent(MenuSelectZone.this, LoadMenu.class);
			i.putExtra("zones", (Serializable) zoneList);
			i.putExtra("ModuleType", mModuleType);
			startActivity(i);
			break;

		case Constants.ILUMINACION_CODE:
			i = new Intent(MenuSelectZone.this, PercentageMenu.class);
			i.putExtra("zones", (Serializable) zoneList);
			i.putExtra("ModuleType", mModuleType);
			startActivity(i);
			break;

		case Constants.PERSIANAS_CODE:
			i = new Intent(MenuSelectZone.this, PercentageMenu.class);
			i.putExtra("zones", (Serializable) zoneList);
			i.putExtra("ModuleType", mModuleType);
			startActivity(i);
			break;

		default:
			break;
		}
	}

	/**
	 * Index i of the selection array matches index i of mZones, since the adapter was built from
	 * that list. For example, a selection of [true, false, true] yields zones 0 and 2.
	 */
	private ArrayList<Zone> getSelectedZones() {
		boolean[] selectedItems = mAdapter.getItemSelection();

		ArrayList<Zone> selectedZones;

		if (selectedItems == null)
			selectedZones = new ArrayList<Zone>();
		else {
			selectedZones = new ArrayList<Zone>();
			for (int i = 0, length = selectedItems.length; i < length; i++) {
				if (selectedItems[i])
					selectedZones.add(mZones.get(i));
			}
		}

		return selectedZones;
	}

	/**
	 * Returns the zones with at least one module of mModuleType. Load modules are read from
	 * ModuleLoad and ZoneLoad; every other type uses Module and Zone. Any exception gives null
	 * after the stack trace is printed. The finally block closes whichever cursor is open last.
	 */
	private ArrayList<Zone> getZones() {
        Cursor cursor = null;
		try {
            SQLiteDatabase db = mApplication.getDb();
            ArrayList<Zone> zones_List;
			switch (mModuleType) {
            case Constants.CARGAS_CODE:
                String[] columns_loads = new String[]{"id", "associatedZone"};
                cursor = db.query("ModuleLoad", columns_loads, "moduleType = "
                        + mModuleType, null, null, null, "1 ASC");
                // Zone ids come from column index 1, associatedZone, of the module query.
                List<Integer> zoneLoadID_List = Constants.getIntegerList(cursor, 1, true);
                zones_List = new ArrayList<Zone>();
                if (zoneLoadID_List != null) {
                    String[] columns2 = new String[]{"name"};

                    zones_List = new ArrayList<Zone>();
                    for (int id : zoneLoadID_List) {
                        // The previous cursor is closed before the variable is reassigned to the
                        // name query for the next id.
                        cursor.close();
                        cursor = db.query("ZoneLoad",
                                columns2, "identifier = " + id, null, null, null, null);
                        cursor.moveToFirst();

                        zones_List.add(new Zone(id, cursor.getString(cursor
                                .getColumnIndex("name"))));
                    }
                }
                break;

            default:
                // Get zones ID from modules table
                String[] columns = new String[]{"id", "associatedZone"};
                cursor = mApplication.getDb().query("Module",
                        columns, "moduleType = " + mModuleType, null, null, null, "1 ASC");
                List<Integer> zoneID_List = Constants.getIntegerList(cursor, 1, true);
                zones_List = new ArrayList<Zone>();
                if (zoneID_List != null) {
                    String[] columns2 = new String[]{"name"};

                    zones_List = new ArrayList<Zone>();
                    for (int id : zoneID_List) {
                        cursor.close();
                        cursor = mApplication.getDb().query("Zone",
                                columns2, "identifier = " + id, null, null, null, null);
                        cursor.moveToFirst();

                        zones_List.add(new Zone(id, cursor.getString(cursor
                                .getColumnIndex("name"))));
                    }
                }
            }
			// An empty list, not null, is returned when no ids were found.
			return zones_List;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
            if (cursor != null)
                cursor.close();
        }
	}

	/**
	 * Enters one-zone mode: only the first label is checked and the modify button is hidden.
	 */
	private void initialState() {
		// Initial states
		oneZoneChktv.setChecked(true);

		// Stores that the first button is checked in a "prevState" variable to
		// implement a "finite state machine" type
		prevStateOneZoneButton = true;

		someZonesChktv.setChecked(false);
		allZonesChktv.setChecked(false);

		modifyButton.setVisibility(View.GONE);
	}

	private void setButtonsActions() {
		// Set the buttons actions
		oneZoneChktv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Each mode handler acts only when its label is not already checked, so tapping
				// the current mode again changes nothing.
				if (!oneZoneChktv.isChecked()) {
					oneZoneChktv.toggle(); // toggle checked status
					modifyButton.setVisibility(View.GONE);

					prevStateOneZoneButton = true; // store this state in a
													// temporal variable

					someZonesChktv.setChecked(false);
					allZonesChktv.setChecked(false);

					// Leaving multi-selection clears every checked row; the refresh swaps
					// checkboxes back to arrows.
					mAdapter.setItemSelection(false); // uncheck all items
					mAdapter.notifyDataSetChanged(); // tell the adapter to
														// refresh its content
				}
			}
		});

		someZonesChktv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Entering some-zones mode keeps any existing row selections. The refresh shows
				// the checkboxes in place of the arrows.
				if (!someZonesChktv.isChecked()) {
					someZonesChktv.toggle();
					modifyButton.setVisibility(View.VISIBLE);

					oneZoneChktv.setChecked(false);
					allZonesChktv.setChecked(false);

					prevStateOneZoneButton = false; // store this state in a
													// temporal variable

					mAdapter.notifyDataSetChanged();
				}
			}
		});

		allZonesChktv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Coming from one-zone mode, every loaded zone is sent to the menu at once,
				// without changing the label states. Otherwise every row is checked, and the
				// modify button must be pressed to send them.
				if (prevStateOneZoneButton) {
					if (mZones != null && !mZones.isEmpty())
						getModuleMenu(mZones);
				} else {
					allZonesChktv.setChecked(true);
					mAdapter.setItemSelection(true); // check all items
				}
			}
		});
		
		modifyButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// The menu opens only when at least one row is checked.
				List<Zone> selectedZones = getSelectedZones();
				if (selectedZones != null && !selectedZones.isEmpty())
                    getModuleMenu(selectedZones);
			}
		});
	}

	private static class ViewHolder {
		TextView tvName;
		ImageView ivRowIcon, ivSelectArrow;
		CheckBox cb;
	}

	/**
	 * Adapts the zone list to rows. The selection array is sized once from the list, so it stays
	 * valid only for the list given to the constructor.
	 */
	private class ZoneAdapter extends BaseAdapter {

		List<Zone> fullList;
		private LayoutInflater mInflater;
		private boolean[] itemSelection;

		public ZoneAdapter(Context context, List<Zone> list) {
			fullList = list;
			mInflater = LayoutInflater.from(context);
			itemSelection = new boolean[list.size()];
		}

		public int getCount() {
			return fullList.size();
		}

		public Object getItem(int position) {
			return fullList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}


		public int getItemsLength() {
			return itemSelection == null ? 0 : itemSelection.length;
		}

		public void set(int i, boolean b) {
			itemSelection[i] = b;
		}

		public boolean[] getItemSelection() {
			return itemSelection;
		}

		/**
		 * Loops through the activity's mAdapter field, which onStart assigns to this adapter, and
		 * then refreshes the rows.
		 */
		public void setItemSelection(boolean allSelected) {

			for (int i = 0; i < mAdapter.getItemsLength(); i++)
				mAdapter.set(i, allSelected);
			notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
            Zone zone;

			if (v == null || v.getTag() == null) {
                v = mInflater.inflate(R.layout.zonesrow, parent, false);
                holder = new ViewHolder();
                holder.cb = (CheckBox) v.findViewById(R.id.checkbox);
                holder.ivRowIcon = (ImageView) v.findViewById(R.id.iv_zone_row_icon);
                holder.ivSelectArrow = (ImageView) v.findViewById(R.id.iv_item_select_arrow);
                holder.tvName = (TextView) v.findViewById(R.id.zone_name);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // The current mode decides the row's control: an arrow in one-zone mode, a checkbox in
            // the others.
            if (oneZoneChktv.isChecked()) {
                holder.cb.setVisibility(View.INVISIBLE);
                holder.ivSelectArrow.setVisibility(View.VISIBLE);
            } else {
                holder.ivSelectArrow.setVisibility(View.INVISIBLE);
                holder.cb.setVisibility(View.VISIBLE);
            }

            zone = (Zone) getItem(position);
            holder.tvName.setText(zone.getName());

            setIcon(holder.ivRowIcon);

            // The checkbox is always set from the array, because a recycled view would otherwise
            // keep the previous row's state.
            holder.cb.setChecked(itemSelection[position]);

            v.setTag(holder);


            return v;
        }

        /**
         * Chooses the row icon from the module type; loads and any other type use the generic
         * icon.
         */
        private void setIcon(ImageView iv) {
            switch (mModuleType) {
                case Constants.CLIMATIZACION_CODE:
                    iv.setImageResource(R.drawable.icn_climatizacion);
                    break;
                case Constants.ILUMINACION_CODE:
                    iv.setImageResource(R.drawable.icn_luces);
                    break;
                case Constants.PERSIANAS_CODE:
                    iv.setImageResource(R.drawable.icn_persianas);
                    break;
                default:
                    iv.setImageResource(R.drawable.icn_otros_equipos);
                    break;
            }
        }
    }
}
