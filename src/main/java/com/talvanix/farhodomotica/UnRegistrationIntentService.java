/*
 * Unregisters the device from push messages on the IntentService worker thread. It asks the server
 * to drop the last stored token. Only if the server answers does it delete the GCM instance token
 * and clear all default shared preferences. Afterwards, even after an exception, it sends the
 * REGISTRATION_COMPLETE local broadcast so listeners learn the work has ended.
 */
package com.talvanix.farhodomotica;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.talvanix.farhodomotica.comms.NMSConnection;
import com.talvanix.farhodomotica.utils.Prefs;

public class UnRegistrationIntentService extends IntentService {

	private static final String TAG = "UnRegIntentService";
    
    public UnRegistrationIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate(){
    	super.onCreate();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {        
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        
        try {
        	// Primero se borra el registro del servidor y despues el token de google
            if (deleteRegistrationFromServer(sharedPreferences.getString(nexhoGCMPreferences.LAST_STORED_TOKEN, ""))) {
            	InstanceID instanceID = InstanceID.getInstance(this);
                instanceID.deleteToken(getString(R.string.gcm_defaultSenderId), "GCM");
            	// Se borran todas las preferencias por defecto
                sharedPreferences.edit().clear().apply();
                Log.d(TAG, "GCM: Borrando del servidor");
            }
            
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete delete token", e);
        }
        // Notify that unRegistration is complete
        Intent unRegistrationComplete = new Intent(nexhoGCMPreferences.REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(unRegistrationComplete);
        Log.d(TAG,"GCM Borrado");
    }
    
    /**
     * Removes this device's registration from our backend.
     */
    private boolean deleteRegistrationFromServer(String token) {
    	boolean success=false;
    	NMSConnection conn = new NMSConnection(Prefs.getIdu(this));
    	// The sent flag is reset to false before the request, whether or not the server replies.
    	PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(nexhoGCMPreferences.SENT_TOKEN_TO_SERVER, false).apply();

    	String resp;
    	Log.i(TAG, "IDU:"+ Prefs.getIdu(this));
        Log.i(TAG, "Token:"+ (token == null ? "null" : "***"));
        Log.i(TAG, "Enviando petición: DAT");
        resp = conn.sendtoNMSandRcvResp("DAT/",token);
        
    	
        // Any non-null response counts as success; its content is not checked.
        if(resp==null){
	        Log.i(TAG, "--- SIN RESPUESTA ---");
        }else{
	        Log.i(TAG, "Respuesta: " + resp);
	        success=true;
        }
    	
    	return success;
    }

}
