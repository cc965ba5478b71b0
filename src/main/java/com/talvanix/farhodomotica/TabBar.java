package com.talvanix.farhodomotica;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.dbentities.Zone;

/*
 * Menú de tabs para los módulos de iluminación, persianas, climatización y otros equipos
 */
public class TabBar extends TabActivity {

	private static final String LOG_TAG = "TabBar";

	private Resources mResources; // Para obtener los iconos
	private TabHost mTabHost; //TabHost
	private static final String TAG_FAV = "Favorites";
	private static final String TAG_ZONE = "Zones";
	private static final String TAG_PROG = "Programs";
	private static final String TAG_CONF = "Configuration";

	//Tipo de módulo
	private int mModuleType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); //Título personalizado
		setContentView(R.layout.tabs); //Definimos la vista

		this.mModuleType = getIntent().getIntExtra("ModuleType", -1);
		if(this.mModuleType == -1){
			Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
			finish();
		}
		else{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);//Definimos el título personalizado
			Zone.setModuleTypeString(this.mModuleType, (TextView) findViewById(R.id.textTitle));

			mTabHost = getTabHost(); // TabHost
			mResources = getResources(); //Variable local para los iconos

			addTab(TAG_ZONE, R.drawable.ic_tab_select, MenuSelectZone.class);
			addTab(TAG_FAV, R.drawable.ic_tab_select, FavoritesMenu.class);
			addTab(TAG_PROG, R.drawable.ic_tab_select, ProgramsMain.class);
			addTab(TAG_CONF, R.drawable.ic_tab_config, Configuration.class);

			mTabHost.setCurrentTab(0); //Tab que se muestra al inicio
		}
	}

	/*
	 * Añade un tab que ejecuta la clase indicada con el tipo de módulo
	 */
	private void addTab(String tag, int icon, Class<?> content) {
		Intent intent = new Intent(this, content);
		intent.putExtra("ModuleType", this.mModuleType);
		//Definimos el tab
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		tabSpec.setIndicator(tag, mResources.getDrawable(icon)); //Establecemos el título y el icono
		tabSpec.setContent(intent); //Establecemos la clase que ejecuta el tab
		mTabHost.addTab(tabSpec); //Añadimos el tab
	}
}
