package com.talvanix.farhodomotica;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.talvanix.farhodomotica.utils.Constants;



/*
 * Menú de tabs para el módulo de escenas y seguridad
 */
public class SecondaryTabBar extends TabActivity { 

	private static final String LOG_TAG = "SecondaryTabBar";

	private AlertDialog.Builder mAlertBox;

	private Resources mResources; // Para obtener los iconos
	private TabHost mTabHost; //TabHost
	private static final String TAG_FAV = "Favorites";
	private static final String TAG_ZONE = "Zones";

	//Tipo de módulo
	private int mModuleType;

	/**
	 * Two-tab host for scenes or security. ModuleType sets the title and the first tab's activity,
	 * and it is passed on to the configuration tab.
	 */
	@Override  
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		// A custom title must be requested before setContentView, and its layout is set with
		// setFeatureInt only after that.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); //Título personalizado
		setContentView(R.layout.tabs); //Definimos la vista

		//Definimos el cuadro de diálogo que mostrará los errores
		createAlertBox();

		Intent i = getIntent();
		this.mModuleType = i.getIntExtra("ModuleType", -1);
		// Without a valid ModuleType neither title nor tabs can be chosen, so the activity closes
		// before building them.
		if(this.mModuleType == -1){
			Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
			finish();
		}
		else{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);//Definimos el título personalizado
			TextView title = (TextView) findViewById(R.id.textTitle);

			//Establece el título en función del tipo de módulo que
			//estemos usando
			if (this.mModuleType == Constants.ESCENAS_CODE)
				title.setText(R.string.scenes_title);
			else
				title.setText(R.string.security_title);

			mTabHost = getTabHost(); // TabHost
			mResources = getResources(); //Variable local para los iconos

			// Call order fixes the tab indexes: 0 is selection and 1 is configuration.
			// setCurrentTab(0) relies on this.
			addTabSelect();
			addTabConfigure();

			mTabHost.setCurrentTab(0); //Tab que se muestra al inicio
		}
	}

	/*
	 * Establece el primer Tab ejecutando la clase MenuSelectScene o MenuSelectSensor
	 */
	private void addTabSelect() {
		Intent intent;
		if (this.mModuleType == Constants.ESCENAS_CODE)
			intent = new Intent(this, MenuSelectScene.class);
		else
			intent = new Intent(this, MenuSelectSensor.class);

		//Definimos el tab
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(TAG_FAV);
		tabSpec.setIndicator(getString(R.string.tab_select), mResources.getDrawable(R.drawable.ic_tab_select)); //Establecemos el título y el icono
		tabSpec.setContent(intent); //Establecemos la clase que ejecuta el tab
		mTabHost.addTab(tabSpec); //Añadimos el tab
	}

	/*
	 * Establece el segundo Tab ejecutando la clase SecTabBarConfigureMenu
	 */
	private void addTabConfigure() {
		Intent intent;
		intent = new Intent(this, SecTabBarConfigureMenu.class);

		// SecTabBarConfigureMenu finishes at once if this extra is missing.
		intent.putExtra("ModuleType", this.mModuleType);
		//Definimos el tab
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(TAG_ZONE);
		tabSpec.setIndicator(getString(R.string.tab_conf), mResources.getDrawable(R.drawable.ic_tab_config)); //Establecemos el título y el icono
		tabSpec.setContent(intent); //Establecemos la clase que ejecuta el tab
		mTabHost.addTab(tabSpec); //Añadimos el tab
	}

	private void createAlertBox() {
		mAlertBox = new AlertDialog.Builder(this);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
			}
		});
	}

}
