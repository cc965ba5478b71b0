/*
 * Lists the zones that have modules of the type given in the ModuleType extra, and opens
 * ConfigZone for the zone tapped, passing it both that type and the Zone. onCreate checks the
 * extra and sets the title and the header. onResume reloads the zone list from the database each
 * time the screen comes back. The row adapter picks one icon per module type.
 */
package com.talvanix.farhodomotica;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.util.List;

/*
 * Lista de las zonas con módulos de este tipo: la zona elegida se edita en ConfigZone
 */
public class ConfigEditZone extends ListActivity {

	private NexhoApplication mApplication = null;
	private int mModuleType;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_simple_menu_with_header);

		mApplication = (NexhoApplication)getApplication();

		// -1 is the default when the extra is absent, and in that case the screen closes at once.
		mModuleType = getIntent().getIntExtra("ModuleType", -1);

		if(mModuleType == -1){
			finish();
		}else{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
			TextView title = (TextView)findViewById(R.id.textTitle);
			Zone.setModuleTypeString(mModuleType, title);

			TextView tvHeader = (TextView)findViewById(R.id.tv_simple_list_header);
			tvHeader.setText(R.string.select_zone);
		}
	}

	@Override
	protected void onResume() {
		// Al volver de ConfigZone se muestran los nombres nuevos
		List<Zone> zonesWithMod = Zone.getZonesWithMod(mApplication.getDb(), mModuleType);

		// A null list leaves whatever adapter was set before in place, so the rows stay as they
		// were.
		if(zonesWithMod != null){
			setListAdapter(new ZoneAdapter(zonesWithMod));
		}

		super.onResume();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(ConfigEditZone.this, ConfigZone.class);
		i.putExtra("ModuleType", mModuleType);
		// The Zone object itself travels in the extra, so ConfigZone receives the row's data
		// rather than only its position.
		i.putExtra("Zone", (Zone)l.getItemAtPosition(position));
		startActivity(i);
	}

	private class ZoneAdapter extends ArrayAdapter<Zone> {

		public ZoneAdapter(List<Zone> list) {
			super(ConfigEditZone.this, R.layout.list_item_entry, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when the list offers one, and inflates list_item_entry only
			// otherwise.
			View v = (convertView == null) ? getLayoutInflater().inflate(R.layout.list_item_entry, null) : convertView;

			((TextView)v.findViewById(R.id.tv_edit_zone_item_text)).setText(getItem(position).getName());
			ImageView iv = (ImageView)v.findViewById(R.id.iv_edit_zone_item_icon);
			switch(mModuleType){
			case Constants.PERSIANAS_CODE:
				iv.setImageResource(R.drawable.icn_persianas);
				break;
			case Constants.ILUMINACION_CODE:
				iv.setImageResource(R.drawable.icn_luces);
				break;
			case Constants.CLIMATIZACION_CODE:
				iv.setImageResource(R.drawable.icn_climatizacion);
				break;
			// Any module type other than the three codes above gets icn_otros_equipos.
			default:
				iv.setImageResource(R.drawable.icn_otros_equipos);
				break;
			}
			return v;
		}
	}
}
