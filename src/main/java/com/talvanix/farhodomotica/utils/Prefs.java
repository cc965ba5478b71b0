package com.talvanix.farhodomotica.utils;

import android.content.Context;
import android.content.SharedPreferences;

//provider to get Shared Preferences from wherever
public final class Prefs {
	
	//SharedPreferences - it's like a mini DB based on key values
    public static SharedPreferences get(Context context){
        return context.getSharedPreferences("ShPrefIDs", Context.MODE_PRIVATE);
    }

    //get user id from saved session
 	public static String getIdu(Context context) {
 		SharedPreferences settings = context.getSharedPreferences("ShPrefIDs", Context.MODE_PRIVATE);
    	String idU;

    	idU = settings.getString("idU", null);

    	return idU;
	}
}
