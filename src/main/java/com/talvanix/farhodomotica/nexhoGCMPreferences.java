package com.talvanix.farhodomotica;

/**
 * Keys into the default SharedPreferences. Unregistration clears them all, and
 * REGISTRATION_COMPLETE also signals unregistration.
 */
public class nexhoGCMPreferences {

    /**
     * The SharedPreferences key for recording whether we have sent the
     * token to the server.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    
    /**
     * The SharedPreferences key to recover the last stored token.
     */
    public static final String LAST_STORED_TOKEN = "lastStoredToken";
    
    /**
     * The SharedPreferences key to recover the token value.
     */
    public static final String TOKEN_VALUE = "tokenValue";


	/**
     * Action of the broadcast sent when registration work is complete.
     */
    public static final  String REGISTRATION_COMPLETE = "registrationComplete";

}
