package com.talvanix.farhodomotica.utils;

import android.content.Context;
import android.content.SharedPreferences;

//provider to get Shared Preferences from wherever
public final class Prefs {
	
	//SharedPreferences - it's like a mini DB based on key values
    public static SharedPreferences get(Context context){
        // MODE_PRIVATE limits the file to this app. Every caller shares the one file named by
        // Constants.SHARED_PREF_GENERAL.
        return context.getSharedPreferences(Constants.SHARED_PREF_GENERAL, Context.MODE_PRIVATE);
    }

    //get user id from saved session
 	public static String getIdu(Context context) {
 		// Returns null when no id has been stored under "idU".
 		return get(context).getString("idU", null);
	}
}
