package com.talvanix.farhodomotica;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;
import com.talvanix.farhodomotica.comms.NMSConnection;
import com.talvanix.farhodomotica.utils.Prefs;

import java.util.Locale;

/**
 * Obtiene el token de GCM y lo registra en el servidor.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        try {
            // R.string.gcm_defaultSenderId (the Sender ID) is typically derived from google-services.json.
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);

            // Both stored token keys are set to the same value only after a successful send. The
            // next run therefore takes the single-request path, unless something else changes one
            // of the keys.
            if(sendRegistrationToServer(token)){
	            // Store a boolean that indicates whether the generated token has been
	            // sent to the server.
	            sharedPreferences.edit().putString(nexhoGCMPreferences.LAST_STORED_TOKEN, token).apply();
	            sharedPreferences.edit().putString(nexhoGCMPreferences.TOKEN_VALUE, token).apply();
	          
	            sharedPreferences.edit().putBoolean(nexhoGCMPreferences.SENT_TOKEN_TO_SERVER, true).apply();
            }else{
            	sharedPreferences.edit().putBoolean(nexhoGCMPreferences.SENT_TOKEN_TO_SERVER, false).apply();
            }
          
        } catch (Exception e) {
            // If an exception happens while fetching the new token or updating our registration data
            // on the server, the token is marked as not sent.
            sharedPreferences.edit().putBoolean(nexhoGCMPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Notify that registration has completed.
        Intent registrationComplete = new Intent(nexhoGCMPreferences.REGISTRATION_COMPLETE);
        // Completion is broadcast on every path, including failures, so listeners must check
        // SENT_TOKEN_TO_SERVER.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
    
    /**
     * Persist registration to the server.
     *
     * @param token The new token.
     * @return true if the server answered the registration request
     */
    private boolean sendRegistrationToServer(String token) {
    	boolean sent = false;
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	NMSConnection conn = new NMSConnection(Prefs.getIdu(this));
    	
        // This is the system locale, not any locale override set in the app.
        Locale lang = Resources.getSystem().getConfiguration().locale;
        String storedOnSharedPrefsToken = sharedPreferences.getString(nexhoGCMPreferences.TOKEN_VALUE, "");
        String storedPREVOnSharedPrefsToken = sharedPreferences.getString(nexhoGCMPreferences.LAST_STORED_TOKEN, "");
        
            // A stored previous token of 10 characters or fewer, including the "" default, counts
            // as no previous token.
            if(storedPREVOnSharedPrefsToken.length() > 10 && !storedPREVOnSharedPrefsToken.equals(storedOnSharedPrefsToken)){
            //Se envia primero el token anterior
        	String peticion = "DAT/";
            // The old token is sent with DAT first. If that gets no response, the new token is not
            // sent and the result is false.
            String resp = conn.sendtoNMSandRcvResp(peticion,storedPREVOnSharedPrefsToken);
            
        	if(resp != null){
        		//Despues se envia el token nuevo
        		peticion = "AAT,"+lang+","+storedOnSharedPrefsToken+"/";
        		resp = conn.sendtoNMSandRcvResp(peticion,token);
            
        		if(resp != null){
            	String foundAAT_OK = "AAT_OK";
            	
            	// Any non-null response counts as sent, whether or not it contains AAT_OK.
            	if (resp.indexOf(foundAAT_OK)  > -1){
            		sent = true;
            	}else{
            		sent = true;
            	}
        		}
            	
            	
        	}
        }else{
        	//No hay token anterior distinto del actual.
        	String peticion = "AAT,"+lang+","+storedOnSharedPrefsToken+"/";
        	String resp = conn.sendtoNMSandRcvResp(peticion,token);
            
        	if(resp != null){
            	String foundAAT_OK = "AAT_OK";
            	
            	if (resp.indexOf(foundAAT_OK)  > -1){
            		sent = true;
            	}else{
            		sent = true;
            	}
        	}
        }
        
       
        return sent;
    }
}
