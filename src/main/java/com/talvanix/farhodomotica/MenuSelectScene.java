/*
 * Lists the scenes stored with sceneType 0 in the application's SQLite database and acts on the
 * one the user taps. What a tap does is fixed in onCreate by the "AssociationFlag" intent extra:
 * either hand the scene back to the calling activity, or open SceneActivation for it. onStart
 * rebuilds the list each time through showGeneralScenes, which calls getGeneralScenes and wraps
 * the result in a new SceneAdapter. onPause and onResume save and restore the scroll position. The
 * query cursor is kept in a field so it can be closed before the next query and in onDestroy.
 */
package com.talvanix.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.dbentities.Scene;

import java.util.ArrayList;
import java.util.List;

public class MenuSelectScene extends ListActivity {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = MenuSelectScene.class.getSimpleName();

    private NexhoApplication mApplication = null;
	private AlertDialog.Builder mAlertBox;

    private SceneAdapter mAdapter;
	private List<Scene> mSceneList = null;
	private Cursor mCursor;
	private Boolean mAssociationFlag = false;
	private int mCurrentPosition = 0;
	private int mTopOffset = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to false when the caller sends no extra, so the plain browsing mode is used.
		mAssociationFlag = getIntent().getBooleanExtra("AssociationFlag", false);
		// A custom title must be requested before setContentView; the title layout itself can only
		// be set after the content view exists.
		if (mAssociationFlag)
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.scenes_menu);

		if (mAssociationFlag) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
			((TextView) findViewById(R.id.textTitle))
					.setText(R.string.scenes_title);
		}

		createAlertBox();

        mApplication = (NexhoApplication) getApplication();
	}

	@Override
	protected void onStart() {
		// The list is reloaded on every start, so scenes changed in another screen show up when
		// the user comes back.
		showGeneralScenes();
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Uses the row and pixel offset saved in onPause; both start at 0, which shows the top of
		// the list on first display.
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		super.onResume();
	}

	@Override
	protected void onPause() {
	    // Saves the first visible row and how far it is scrolled off the top, so onResume can
	    // return to the same spot.
	    mCurrentPosition = getListView().getFirstVisiblePosition();
	    View view = getListView().getChildAt(0);
	    // With an empty list there are no child views, so the offset falls back to 0.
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
        mCurrentPosition = mCurrentPosition = position;

		Scene sceneChoice = (Scene) l.getItemAtPosition(position);
		Intent i;

		// In association mode the scene goes back to the caller under the "Scene" key and this
		// screen closes. Otherwise SceneActivation opens on top and this list stays on the back
		// stack.
		if (mAssociationFlag) {
			i = new Intent(MenuSelectScene.this, SceneAssociation.class);
			i.putExtra("Scene", sceneChoice);
			setResult(RESULT_OK, i);
			finish();
		} else {
			i = new Intent(MenuSelectScene.this, SceneActivation.class);
			i.putExtra("Scene", sceneChoice);
			startActivity(i);
		}
	}

	/**
	 * Prepares a reusable dialog builder whose only button is OK. Pressing it just dismisses the
	 * dialog.
	 */
	private void createAlertBox() {

		mAlertBox = new AlertDialog.Builder(this);

		mAlertBox.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});

	}

	/**
	 * Returns null, not an empty list, when the query finds no rows or throws; showGeneralScenes
	 * turns that null into an empty list.
	 */
	private List<Scene> getGeneralScenes() {
		String table = "Scene";
		List<Scene> sceneList = new ArrayList<Scene>();
		// The cursor from the previous load is closed before the field is replaced.
		if (mCursor != null) mCursor.close();

        try {
            String[] columns = new String[]{"id",
                    "identifierGeneralScene",
                    "name"};

            String where = "sceneType=0";

            // The order "1 ASC" sorts by the first selected column, id.
            mCursor = mApplication.getDb().query(table, columns, where, null, null, null, "1 ASC");

            // Check for empty results
            if (mCursor == null || mCursor.moveToFirst()) {
                do {
                    int id = mCursor.getInt(0);
                    int idGS = mCursor.getInt(1);
                    String name = mCursor.getString(2);
                    // Each Scene is built from id, identifierGeneralScene, a fixed 0 and name,
                    // read from column indexes 0, 1 and 2 of the query.
                    sceneList.add(new Scene(id, idGS, 0, name));
                } while (mCursor.moveToNext());
            }
            else {
                sceneList = null;
            }
        } catch (Exception e) {
            sceneList = null;
        }

		return sceneList;
	}

	private void showGeneralScenes() {
		mSceneList = getGeneralScenes();
		if (mSceneList == null) {
			mSceneList = new ArrayList<Scene>();
		}
		// A new adapter is made on each load, so the list always reflects the latest query.
		mAdapter = new SceneAdapter(MenuSelectScene.this, mSceneList);
		setListAdapter(mAdapter);
	}

	/**
	 * Caches a row's views and the scene it currently shows, stored as the row view's tag.
	 */
	public class ViewHolder {
		TextView tvName;
		ImageView ivIcon;
		Scene scene;
	}

	private class SceneAdapter extends BaseAdapter {

		List<Scene> fullList;
		private LayoutInflater mInflater;

		public SceneAdapter(Context context, List<Scene> list) {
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
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			ViewHolder holder = null;

            // A new row is inflated only when nothing can be reused. Every row has the same icon,
            // so it is set once here and kept when the view is recycled.
            if (v == null || v.getTag() == null) {
                v = mInflater.inflate(R.layout.simple_icon_row, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) v
                        .findViewById(R.id.tv_simple_icon_row);
                holder.ivIcon = (ImageView) v
                        .findViewById(R.id.iv_simple_icon_row);
                holder.ivIcon.setImageResource(R.drawable.icn_escena);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

			// The holder is pointed at the scene for this position, so a recycled row stops
			// referring to its old scene.
			holder.scene = (Scene) getItem(position);

			// Set name
			holder.tvName.setText(holder.scene.getName());

			v.setTag(holder);

			return v;
		}
	}
}
