/*
 * Copies an installation's configuration into the local SQLite database in three ways. cloneInfo
 * sends the numbered UDP queries OPS1 to OPS42 over the application's connection. As replies
 * arrive it caches per-zone arrays in fields and writes scene and camera rows at once; afterwards
 * setCurrentStatus applies the cached arrays to the Zone, Module, load, favorites and
 * SecurityModule tables inside one transaction. cloneInfoFromAnotherApp instead receives an XML
 * export in numbered UDP packets from another device, renames zones, loads, scenes and sensors,
 * and replaces heating programs. startInitialInstallation empties the database, finds the
 * controller by broadcast or by a fallback address, and writes the first General row and the
 * connection preferences. Several methods reuse one Cursor field, which finish() closes.
 */
package com.talvanix.farhodomotica;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talvanix.farhodomotica.comms.UDPConnection;
import com.talvanix.farhodomotica.programs.Program;
import com.talvanix.farhodomotica.utils.Constants;
import com.talvanix.farhodomotica.utils.Constants.ServerRespCode;
import com.talvanix.farhodomotica.utils.DirectMessage;
import com.talvanix.farhodomotica.utils.ParseXMLHandler;
import com.talvanix.farhodomotica.utils.Prefs;
import com.talvanix.farhodomotica.utils.dbentities.Camera;
import com.talvanix.farhodomotica.utils.dbentities.Scene;
import com.talvanix.farhodomotica.utils.dbentities.Sensor;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

import java.io.IOException;
import java.io.StringReader;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Each instance keeps run state in its fields: the cached reply arrays, the two camera lists,
 * tempSyncID and the shared mCursor. A second clone started on the same instance before the first
 * one ends would mix its data with the first. Call finish() to release the cursor once a run is
 * over.
 */
public class CloningManager {

	/**
	 * Used for preferences, string resources and the connectivity service; the database, the UDP
	 * connection and the database helper all come from application instead.
	 */
	Context context;
	private NexhoApplication application;
	private String LOG_TAG="CloningManager";
	/**
	 * One cursor shared by the query code below. Each user closes any still-open previous cursor
	 * before assigning a new one. getIntArray, deleteHeatingPrograms and finish close it.
	 * generalSceneAlreadyExists leaves its result open until the next user or finish() closes it.
	 */
	private Cursor mCursor;
	/**
	 * Synchronization id taken from field 1 of the op 1 reply by updateTableGeneral. cloneInfo
	 * writes it into General only after setCurrentStatus succeeds, so a failed status pass never
	 * stores it.
	 */
	private int tempSyncID;
	/**
	 * Comma fields of the op 1 reply, cut starting at the comma before the data. Index 0 is
	 * therefore an empty string and the data starts at index 1; updateTableGeneral reads it with
	 * that shift.
	 */
	private String[] general = new String[]{};
	/**
	 * Zone identifiers from op 2. Position i here is the zone that position i in every per-zone
	 * array below describes. The arrays start empty and the setters ignore null, so an op whose
	 * reply carried no data leaves an empty array, and loops over zones then do nothing.
	 */
	private String[] zones = new String[]{};
	/**
	 * Per-zone module counts from ops 3, 4 and 5 (climate, lighting, blinds), parsed as integers
	 * and indexed in step with zones by updateTableModule.
	 */
	private String[] tempModules = new String[]{};
	private String[] lightModules = new String[]{};
	private String[] blindModules = new String[]{};
    /**
     * Load-zone identifiers from op 6; they run parallel to moduleLoads, which holds the module
     * count for each load zone from op 7.
     */
    private String[] zoneLoads = new String[]{};
    private String[] moduleLoads = new String[]{};
    /**
     * Per-zone sensor states from ops 8 to 17 (presence, flood, fire, gas and six generic types),
     * indexed in step with zones. updateTableSecurityModule keeps a row for a state of 1 to 3 and
     * deletes it for any other value.
     */
    private String[] presenceModules = new String[]{};
    private String[] floodModules = new String[]{};
    private String[] fireModules = new String[]{};
    private String[] gasModules = new String[]{};
    private String[] generic1 = new String[]{};
    private String[] generic2 = new String[]{};
    private String[] generic3 = new String[]{};
    private String[] generic4 = new String[]{};
    private String[] generic5 = new String[]{};
    private String[] generic6 = new String[]{};
    /**
     * Last address octets of the cameras from ops 39 and 40. They pair by position with
     * cameraZones from ops 41 and 42, and op 42 rejects the run when the two lists differ in
     * length.
     */
    private List<String> ipCameras = new ArrayList<String>();
    private List<String> cameraZones = new ArrayList<String>();

	
	/**
	 * Number of numbered queries cloneInfo sends. Cases 1 to 42 of its switch each handle one
	 * reply, and op 39 can advance the counter to skip later ops.
	 */
	static final int MAX_OPS=42;

	
	/**
	 * Stores the two references only; no database or network work happens until one of the clone
	 * methods runs.
	 */
	public CloningManager(Context context,NexhoApplication application){
		this.context=context;
		this.application=application;
	}
	
	/**
	 * Sends OPS1/ to OPS42/ in order and handles each reply in the matching case. It then applies
	 * the cached data through setCurrentStatus and records the synchronization id. Returns
	 * CONN_ERR when a reply is missing, OPER when a reply has the wrong header or shape, APP_ERROR
	 * when a scene insert or the status pass fails, and OK otherwise. Scene and camera rows
	 * written in the loop are not undone by a later failure. The handler gets UPDATE_PROGRESS_BAR
	 * messages as ops complete.
	 */
	public ServerRespCode cloneInfo(Handler h){

        // Each accepted reply starts with this token, then a comma and the echoed op code, for
        // example OPOK,OPS5 followed by the data fields.
        String ok_resp="OPOK";
        String ops_code;
        String response;
        // The connection and helper are fetched once here. The port reads after the loop call
        // application.getConnection() again instead of using conn.
        UDPConnection conn= application.getConnection();
        DataBaseHelper dbh=application.getDbHelper();
        // Set by op 39 when it returns camera data. After the loop it triggers the two register
        // reads that build camera_ftp_port.
        boolean cloneFromX3Flag=false;

        // Op 39 can advance currentOP inside the switch, so the increment here may skip ops; the
        // loop ends once the counter passes MAX_OPS.
        for(int currentOP=1;currentOP<=MAX_OPS;currentOP++){

            ops_code="OPS"+String.valueOf(currentOP);
            // The request is the op code plus a slash, for example OPS12/, sent with the OPS retry
            // count and timeout. The reply comes back as a String, or null when none arrived.
            response=conn.sendDataAndRcvResp(ops_code+"/",Constants.OPS_RETRIES,Constants.TIMEOUT_OPS);

            // A missing reply after the retries aborts the whole clone. Rows already written by
            // earlier ops, such as scene items, stay in the database.
            if(response==null)return ServerRespCode.CONN_ERR;

            switch(currentOP){
                case 1:
                    // The prefix check confirms that the reply echoes this op. Any other reply,
                    // including an error reply, ends the clone with OPER.
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                        // The offset is 4 (OPOK) + 4 (OPS1) + 1 = 9, which lands on the comma
                        // after OPS1. The split therefore yields a leading empty element:
                        // OPOK,OPS1,a,b becomes ["", a, b]. updateTableGeneral relies on this
                        // shift when it reads general[1] and general[6] to general[10].
                        response=response.substring(ok_resp.length()+ops_code.length()+1);
                        setGeneral(response.split(","));
                        // One progress step for this op; how the step is shown is up to the
                        // handler.
                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                    }else return ServerRespCode.OPER;
                    break;
                case 2:
                    // Zone list. Ops 2 to 17 share this shape: check the header, take the body
                    // only when there are more than two comma fields, and send progress even when
                    // the body is empty.
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                        String[] responseArray=response.split(",");
                        // Exactly two fields means only OPOK and the op code, with no data. The
                        // cached array then keeps its previous value, which starts empty.
                        if(responseArray.length>2){ //no deberia tener menos de tres elementos...
                            // Adding 2 also skips the comma after the op code. For OPS2 the cut is
                            // 4 + 4 + 2 = 10, the length of OPOK,OPS2 with its trailing comma, so
                            // the body starts at the first zone identifier and has no empty
                            // element.
                            response=response.substring(ok_resp.length()+ops_code.length()+2/*1 coma mas*/);
                            setZones(response.split(","));
                        }
                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                    }else return ServerRespCode.OPER;
                    break;
                case 3:
                    // Op 3: climate module count for each zone, in the same order as the zone
                    // list.
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                        String[] responseArray=response.split(",");
                        if(responseArray.length>2){ //no deberia tener menos de tres elementos...
                            response=response.substring(ok_resp.length()+ops_code.length()+2/*1 coma mas*/);
                            setTempModules(response.split(","));
                        }
                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                    }else return ServerRespCode.OPER;
                    break;
                case 4:
                    // Op 4: lighting module count for each zone position.
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                        String[] responseArray=response.split(",");
                        if(responseArray.length>2){ //no deberia tener menos de tres elementos...
                            response=response.substring(ok_resp.length()+ops_code.length()+2/*1 coma mas*/);
                            setLightModules(response.split(","));
                        }
                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                    }else return ServerRespCode.OPER;
                    break;
                case 5:
                    // Op 5: blind module count for each zone position.
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                        String[] responseArray=response.split(",");
                        if(responseArray.length>2){ //no deberia tener menos de tres elementos...
                            response=response.substring(ok_resp.length()+ops_code.length()+2/*1 coma mas*/);
                            setBlindModules(response.split(","));
                        }
                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                    }else return ServerRespCode.OPER;
                    break;
                case 6:
                    // Op 6: load-zone identifiers, merged into ZoneLoad by updateTableZoneLoad.
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                        String[] responseArray=response.split(",");
                        if(responseArray.length>2){ //no deberia tener menos de tres elementos...
                            response=response.substring(ok_resp.length()+ops_code.length()+2/*1 coma mas*/);
                            setZoneLoads(response.split(","));
                        }
                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                    }else return ServerRespCode.OPER;
                    break;
                case 7:
                    // Op 7: module count for each load zone, read in step with zoneLoads by
                    // updateTableModuleLoad.
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                        String[] responseArray=response.split(",");
                        if(responseArray.length>2){ //no deberia tener menos de tres elementos...
                            response=response.substring(ok_resp.length()+ops_code.length()+2/*1 coma mas*/);
                            setModuleLoads(response.split(","));
                        }
                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                    }else return ServerRespCode.OPER;
                    break;
                case 8:
                    // Op 8: presence sensor state for each zone position.
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                        String[] responseArray=response.split(",");
                        if(responseArray.length>2){ //no deberia tener menos de tres elementos...
                            response=response.substring(ok_resp.length()+ops_code.length()+2/*1 coma mas*/);
                            setPresenceModules(response.split(","));
                        }
                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                    }else return ServerRespCode.OPER;
                    break;
                case 9:
                    // Op 9: flood sensor state for each zone position.
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                        String[] responseArray=response.split(",");
                        if(responseArray.length>2){ //no deberia tener menos de tres elementos...
                            response=response.substring(ok_resp.length()+ops_code.length()+2/*1 coma mas*/);
                            setFloodModules(response.split(","));
                        }
                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                    }else return ServerRespCode.OPER;
                    break;
                case 10:
                    // From op 10 the code has two digits and the cut grows with it: OPS10 gives 4
                    // + 5 + 2 = 11, the length of OPOK,OPS10 with its trailing comma.
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                        String[] responseArray=response.split(",");
                        if(responseArray.length>2){ //no deberia tener menos de tres elementos...
                            response=response.substring(ok_resp.length()+ops_code.length()+2/*1 coma mas*/);
                            setFireModules(response.split(","));
                        }
                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                    }else return ServerRespCode.OPER;
                    break;
                case 11:
                    // Op 11: gas sensor state for each zone position.
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                        String[] responseArray=response.split(",");
                        if(responseArray.length>2){ //no deberia tener menos de tres elementos...
                            response=response.substring(ok_resp.length()+ops_code.length()+2/*1 coma mas*/);
                            setGasModules(response.split(","));
                        }
                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                    }else return ServerRespCode.OPER;
                    break;
                case 12:
                    // Ops 12 to 17 fill generic1 to generic6, the six generic sensor state arrays,
                    // with one value per zone position.
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){

                        String[] responseArray=response.split(",");

                        if(responseArray.length>2){ //no deberia tener menos de tres elementos...
                            response=response.substring(ok_resp.length()+ops_code.length()+2/*1 coma mas*/);
                            setGeneric1(response.split(","));
                        }
                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                    }else return ServerRespCode.OPER;
                    break;
                case 13:
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){

                        String[] responseArray=response.split(",");

                        if(responseArray.length>2){ //no deberia tener menos de tres elementos...
                            response=response.substring(ok_resp.length()+ops_code.length()+2/*1 coma mas*/);
                            setGeneric2(response.split(","));
                        }
                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                    }else return ServerRespCode.OPER;
                    break;
                case 14:
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                        String[] responseArray=response.split(",");
                        if(responseArray.length>2){ //no deberia tener menos de tres elementos...
                            response=response.substring(ok_resp.length()+ops_code.length()+2/*1 coma mas*/);
                            setGeneric3(response.split(","));
                        }
                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                    }else return ServerRespCode.OPER;
                    break;
                case 15:
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                        String[] responseArray=response.split(",");
                        if(responseArray.length>2){ //no deberia tener menos de tres elementos...
                            response=response.substring(ok_resp.length()+ops_code.length()+2/*1 coma mas*/);
                            setGeneric4(response.split(","));
                        }
                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                    }else return ServerRespCode.OPER;
                    break;
                case 16:
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){

                        String[] responseArray=response.split(",");

                        if(responseArray.length>2){ //no deberia tener menos de tres elementos...
                            response=response.substring(ok_resp.length()+ops_code.length()+2/*1 coma mas*/);
                            setGeneric5(response.split(","));

                        }
                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                    }else return ServerRespCode.OPER;
                    break;
                case 17:
                    // Op 17 is the last op that only caches an array. From op 18 onward each reply
                    // is parsed and written to the database straight away.
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                        String[] responseArray=response.split(",");
                        if(responseArray.length>2){ //no deberia tener menos de tres elementos...
                            response=response.substring(ok_resp.length()+ops_code.length()+2/*1 coma mas*/);
                            setGeneric6(response.split(","));
                        }
                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                    }else return ServerRespCode.OPER;
                    break;
                // Ops 18 to 37 each describe one scene. A reply with data must have exactly 98
                // fields: OPOK, the op code, and 32 triples of zone, a middle value the code does
                // not read, and value. A body of any other length ends the clone with OPER, while
                // a bare header is skipped.
                case 18: //alarmas de presencia
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                    	
                    	// A bare header leaves this scene unchanged, and in this op it also means
                    	// the item tables are not cleared.
                    	if(response.split(",").length>2){
                    		
                    		//tras "OPOK" y "OPSn" vienen 32 tuplas de tres valores: zona, nc y valor
                    		String[] responseArray=response.split(",");

                    		int i=2; //para saltarnos "OPOK" y "OPSn"
                    		
                    		// 98 = 2 header fields + 32 × 3 triple fields.
                    		if(responseArray.length==98){
                    			
                    			// Only op 18 clears the item tables, so they are emptied once per
                    			// clone and ops 19 to 37 add to them. If op 18 has no body, the
                    			// old items stay and the later scenes append to them.
                    			application.getDb().delete("SceneItem", null, null);
                    			application.getDb().delete("SceneItemLoad", null, null);
                    			
                    			// Records whether any triple named a zone; a scene with none is
                    			// removed after the loop.
                    			boolean elementLoaded=false; //para manejar la escena
                    			// Reused across triples. It is cleared after the scene lookup so
                    			// the name and sceneType of a newly created scene do not carry
                    			// into the item rows.
                    			ContentValues cv=new ContentValues();
                    			
                    			// i walks the triple starts 2, 5, 8 … 95, which is 32 steps.
                    			while(i<98){

                    				// Zone 0 marks an unused triple, which is skipped.
                    				int associatedZone=Integer.parseInt(responseArray[i]);
                    				
                    				//solo nos interesa cargar si no es cero
                    				if(associatedZone!=0){
                    					
                    					elementLoaded=true;
                    					
                    					// The helper returns the id of the scene of this type, and
                    					// the code treats a value below 1 as no scene yet. The
                    					// lookup runs for every non-zero triple, so the first one
                    					// creates the scene and later ones reuse its id.
                    					long id=dbh.sceneAlreadyExists(Constants.PRESENCIA_CODE);
                    					
                    					if(id<1){
                    						//tenemos que crear la nueva escena
                    						cv.put("name",application.getString(R.string.sensor_presence));
                    						cv.put("sceneType", 211);
                    						
                    						// insert returns the new row id, or -1 on failure. On
                    						// failure the clone stops with APP_ERROR, and items
                    						// already written by this op and earlier ops stay.
                    						id=application.getDb().insert("Scene", null, cv);
                    						
                    						if(id<0){
                    							return ServerRespCode.APP_ERROR;
                    						}
                						
                    					}

                    					cv.clear();
                    					
                    					// The triple position picks the module family. Starts 2 to
                    					// 23 are the 8 climate triples, 26 to 47 the 8 load
                    					// triples, 50 to 71 the 8 lighting triples and 74 to 95
                    					// the 8 blind triples.
                    					if(i<24){
            								cv.put("moduleType", Constants.CLIMATIZACION_CODE);
            								// The value is the third field of the triple; the
            								// middle field at i+1 is not read.
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();

                    					}else
                    					if(i<48){
            								// Load items go to SceneItemLoad; the other three
            								// families share SceneItem and differ only in
            								// moduleType.
            								cv.put("moduleType", Constants.CARGAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItemLoad", null, cv);
            								cv.clear();
                    						
                    					}else
                    					if(i<72){
            								cv.put("moduleType", Constants.ILUMINACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                    					}else{
                							cv.put("moduleType", Constants.PERSIANAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                						}	

                    				}
                    				
                    				// Moves to the next triple whether or not this one was stored.
                    				i+=3;
                    			}
                    			
                    			// All 32 triples had zone 0, so any presence scene row of this
                    			// type is deleted, including one left from an earlier clone.
                    			if(!elementLoaded){
                    				//sin elementos: se elimina la escena
                    				application.getDb().delete("Scene", "sceneType=211", null);
                    			}
                    			
                    		}else return ServerRespCode.OPER;
                    		
                    	}
                    	
                    	// Progress is sent both for a stored scene and for a bare header.
                    	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                	}else return ServerRespCode.OPER;
                    break;
                // Flood scene: type 212, looked up through INUNDACION_CODE. Layout, routing and
                // removal match op 18. Only op 18 clears the item tables, so these rows are added
                // alongside op 18's.
                case 19: //alarmas de inundacion
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                    	
                    	if(response.split(",").length>2){
                    		                    		
                    		String[] responseArray=response.split(",");
                    		
                    		if(responseArray.length==98){
                    			
                    			ContentValues cv=new ContentValues();
                    			boolean elementLoaded=false; //para manejar la escena
                    			int i=2; //para saltarnos "OPOK" y "OPSn"
                    			
                    			while(i<98){

                    				int associatedZone=Integer.parseInt(responseArray[i]);
                    				
                    				//solo nos interesa cargar si no es cero
                    				if(associatedZone!=0){
                    					
                    					elementLoaded=true;
                    					long id=dbh.sceneAlreadyExists(Constants.INUNDACION_CODE);
                    					
                    					if(id<1){
                    						//tenemos que crear la nueva escena
                    						cv.put("name",application.getString(R.string.sensor_flooding));
                    						cv.put("sceneType", 212);
                    						
                    						id=application.getDb().insert("Scene", null, cv);
                    						
                    						if(id<0){
                    							return ServerRespCode.APP_ERROR;
                    						}
                						
                    					}

                    					cv.clear();
                    					
                    					// Routing example: i=23 is the last climate triple (zone
                    					// at 23, value at 25). i=26 starts the first load triple,
                    					// which goes to SceneItemLoad.
                    					if(i<24){
            								cv.put("moduleType", Constants.CLIMATIZACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();

                    					}else
                    					if(i<48){
            								cv.put("moduleType", Constants.CARGAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItemLoad", null, cv);
            								cv.clear();
                    						
                    					}else
                    					if(i<72){
            								cv.put("moduleType", Constants.ILUMINACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                    					}else{
                							cv.put("moduleType", Constants.PERSIANAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                						}	

                    				}
                    				
                    				i+=3;
                    			}
                    			
                    			// The flood scene row is removed only when every triple was zero,
                    			// and in that case no items were inserted for it.
                    			if(!elementLoaded){
                    				//sin elementos: se elimina la escena
                    				application.getDb().delete("Scene", "sceneType=212", null);
                    			}
                    			
                    			
                    		}else return ServerRespCode.OPER;
                    		
                    	}
                    	
                    	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;

                    break;
                // Fire scene: type 213, looked up through INCENDIO_CODE and parsed exactly as in
                // op 18.
                case 20: //alarmas de fuego
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                    	
                    	if(response.split(",").length>2){
                    		                    		
                    		String[] responseArray=response.split(",");
                    		
                    		if(responseArray.length==98){
                    			
                    			ContentValues cv=new ContentValues();
                    			boolean elementLoaded=false; //para manejar la escena
                    			int i=2; //para saltarnos "OPOK" y "OPSn"
                    			
                    			while(i<98){

                    				int associatedZone=Integer.parseInt(responseArray[i]);
                    				
                    				//solo nos interesa cargar si no es cero
                    				if(associatedZone!=0){
                    					
                    					elementLoaded=true;
                    					long id=dbh.sceneAlreadyExists(Constants.INCENDIO_CODE);
                    					
                    					if(id<1){
                    						//tenemos que crear la nueva escena
                    						cv.put("name",application.getString(R.string.sensor_fire));
                    						cv.put("sceneType", 213);
                    						
                    						id=application.getDb().insert("Scene", null, cv);
                    						
                    						if(id<0){
                    							return ServerRespCode.APP_ERROR;
                    						}
                						
                    					}

                    					cv.clear();
                    					
                    					// Example: fields 50, 51 and 52 holding 7, 0 and 100 give
                    					// i=50. That fails i<24 and i<48 and passes i<72, so a
                    					// lighting SceneItem with zone 7 and value 100 is inserted
                    					// for this scene.
                    					if(i<24){
            								cv.put("moduleType", Constants.CLIMATIZACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();

                    					}else
                    					if(i<48){
            								cv.put("moduleType", Constants.CARGAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItemLoad", null, cv);
            								cv.clear();
                    						
                    					}else
                    					if(i<72){
            								cv.put("moduleType", Constants.ILUMINACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                    					}else{
                							cv.put("moduleType", Constants.PERSIANAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                						}	

                    				}
                    				
                    				i+=3;
                    			}
                    			
                    			if(!elementLoaded){
                    				//sin elementos: se elimina la escena
                    				application.getDb().delete("Scene", "sceneType=213", null);
                    			}
                    			
                    			
                    		}else return ServerRespCode.OPER;
                    		
                    	}
                    	
                    	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;

                    break;
                // Gas scene: type 214, looked up through GAS_CODE.
                case 21: //alarmas de gas
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                    	
                    	if(response.split(",").length>2){
                    		                    		
                    		String[] responseArray=response.split(",");
                    		
                    		if(responseArray.length==98){
                    			
                    			ContentValues cv=new ContentValues();
                    			boolean elementLoaded=false; //para manejar la escena
                    			int i=2; //para saltarnos "OPOK" y "OPSn"
                    			
                    			while(i<98){

                    				int associatedZone=Integer.parseInt(responseArray[i]);
                    				
                    				//solo nos interesa cargar si no es cero
                    				if(associatedZone!=0){
                    					
                    					elementLoaded=true;
                    					
                    					// A scene row kept from an earlier clone is reused when
                    					// the helper returns its id; only its items were cleared,
                    					// by op 18.
                    					long id=dbh.sceneAlreadyExists(Constants.GAS_CODE);
                    					
                    					if(id<1){
                    						//tenemos que crear la nueva escena
                    						cv.put("name",application.getString(R.string.sensor_gas));
                    						cv.put("sceneType", 214);
                    						
                    						id=application.getDb().insert("Scene", null, cv);
                    						
                    						if(id<0){
                    							return ServerRespCode.APP_ERROR;
                    						}
                						
                    					}

                    					cv.clear();
                    					
                    					if(i<24){
            								cv.put("moduleType", Constants.CLIMATIZACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();

                    					}else
                    					if(i<48){
            								cv.put("moduleType", Constants.CARGAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItemLoad", null, cv);
            								cv.clear();
                    						
                    					}else
                    					if(i<72){
            								cv.put("moduleType", Constants.ILUMINACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                    					}else{
                							// From i=74 the last 8 triples become blind items. The
                							// final one, i=95, reads its value at field 97, the
                							// last index of the 98-field array.
                							cv.put("moduleType", Constants.PERSIANAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                						}	

                    				}
                    				
                    				i+=3;
                    			}
                    			
                    			if(!elementLoaded){
                    				//sin elementos: se elimina la escena
                    				application.getDb().delete("Scene", "sceneType=214", null);
                    			}
                    			
                    			
                    		}else return ServerRespCode.OPER;
                    		
                    	}
                    	
                    	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;

                    break;
                // Generic scene 1: type 225, looked up through GENERIC1 and named from
                // scene_generec1. Ops 23 to 27 repeat this for generic scenes 2 to 6 with types
                // 226 to 230.
                case 22: //escenas genericas 1
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                    	
                    	if(response.split(",").length>2){
                    		                    		
                    		String[] responseArray=response.split(",");
                    		
                    		if(responseArray.length==98){
                    			
                    			ContentValues cv=new ContentValues();
                    			boolean elementLoaded=false; //para manejar la escena
                    			int i=2; //para saltarnos "OPOK" y "OPSn"
                    			
                    			while(i<98){

                    				int associatedZone=Integer.parseInt(responseArray[i]);
                    				
                    				//solo nos interesa cargar si no es cero
                    				if(associatedZone!=0){
                    					
                    					elementLoaded=true;
                    					
                    					long id=dbh.sceneAlreadyExists(Constants.GENERIC1);
                    					
                    					if(id<1){
                    						//tenemos que crear la nueva escena
                    						cv.put("name",application.getString(R.string.scene_generec1));
                    						cv.put("sceneType", 225);
                    						
                    						id=application.getDb().insert("Scene", null, cv);
                    						
                    						// An insert failure here also stops the clone, after
                    						// op 18 has already cleared the item tables.
                    						if(id<0){
                    							return ServerRespCode.APP_ERROR;
                    						}
                						
                    					}

                    					cv.clear();
                    					
                    					if(i<24){
            								cv.put("moduleType", Constants.CLIMATIZACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();

                    					}else
                    					if(i<48){
            								cv.put("moduleType", Constants.CARGAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItemLoad", null, cv);
            								cv.clear();
                    						
                    					}else
                    					if(i<72){
            								cv.put("moduleType", Constants.ILUMINACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                    					}else{
                							cv.put("moduleType", Constants.PERSIANAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                						}	

                    				}
                    				
                    				i+=3;
                    			}
                    			
                    			if(!elementLoaded){
                    				//sin elementos: se elimina la escena
                    				application.getDb().delete("Scene", "sceneType=225", null);
                    			}
                    			
                    			
                    		}else return ServerRespCode.OPER;
                    		
                    	}
                    	
                    	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;

                    break;
                // Generic scene 2: type 226, looked up through GENERIC2.
                case 23: //escenas genericas 2
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                    	
                    	if(response.split(",").length>2){
                    		                    		
                    		String[] responseArray=response.split(",");
                    		
                    		if(responseArray.length==98){
                    			
                    			ContentValues cv=new ContentValues();
                    			boolean elementLoaded=false; //para manejar la escena
                    			int i=2; //para saltarnos "OPOK" y "OPSn"
                    			
                    			while(i<98){

                    				int associatedZone=Integer.parseInt(responseArray[i]);
                    				
                    				//solo nos interesa cargar si no es cero
                    				if(associatedZone!=0){
                    					
                    					elementLoaded=true;
                    					
                    					
                    					long id=dbh.sceneAlreadyExists(Constants.GENERIC2);
                    					
                    					if(id<1){
                    						//tenemos que crear la nueva escena
                    						cv.put("name",application.getString(R.string.scene_generec2));
                    						cv.put("sceneType", 226);
                    						
                    						id=application.getDb().insert("Scene", null, cv);
                    						
                    						if(id<0){
                    							return ServerRespCode.APP_ERROR;
                    						}
                						
                    					}

                    					cv.clear();
                    					
                    					if(i<24){
            								cv.put("moduleType", Constants.CLIMATIZACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();

                    					}else
                    					if(i<48){
            								cv.put("moduleType", Constants.CARGAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItemLoad", null, cv);
            								cv.clear();
                    						
                    					}else
                    					if(i<72){
            								cv.put("moduleType", Constants.ILUMINACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                    					}else{
                							cv.put("moduleType", Constants.PERSIANAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                						}	

                    				}
                    				
                    				i+=3;
                    			}

                    			if(!elementLoaded){
                    				//sin elementos: se elimina la escena
                    				application.getDb().delete("Scene", "sceneType=226", null);
                    			}
                    			
                    		}else return ServerRespCode.OPER;
                    		
                    	}
                    	
                    	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;

                    break;
                // Generic scene 3: type 227, looked up through GENERIC3.
                case 24: //escenas genericas 3
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                    	
                    	if(response.split(",").length>2){
                    		                    		
                    		String[] responseArray=response.split(",");
                    		
                    		if(responseArray.length==98){
                    			
                    			ContentValues cv=new ContentValues();
                    			boolean elementLoaded=false; //para manejar la escena
                    			int i=2; //para saltarnos "OPOK" y "OPSn"
                    			
                    			while(i<98){

                    				int associatedZone=Integer.parseInt(responseArray[i]);
                    				
                    				//solo nos interesa cargar si no es cero
                    				if(associatedZone!=0){
                    					
                    					elementLoaded=true;
                    					
                    					
                    					long id=dbh.sceneAlreadyExists(Constants.GENERIC3);
                    					
                    					if(id<1){
                    						//tenemos que crear la nueva escena
                    						cv.put("name",application.getString(R.string.scene_generec3));
                    						cv.put("sceneType", 227);
                    						
                    						id=application.getDb().insert("Scene", null, cv);
                    						
                    						if(id<0){
                    							return ServerRespCode.APP_ERROR;
                    						}
                						
                    					}

                    					cv.clear();
                    					
                    					if(i<24){
            								cv.put("moduleType", Constants.CLIMATIZACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();

                    					}else
                    					if(i<48){
            								cv.put("moduleType", Constants.CARGAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItemLoad", null, cv);
            								cv.clear();
                    						
                    					}else
                    					if(i<72){
            								cv.put("moduleType", Constants.ILUMINACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                    					}else{
                							cv.put("moduleType", Constants.PERSIANAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                						}	

                    				}
                    				
                    				i+=3;
                    			}

                    			if(!elementLoaded){
                    				//sin elementos: se elimina la escena
                    				application.getDb().delete("Scene", "sceneType=227", null);
                    			}
                    			
                    		}else return ServerRespCode.OPER;
                    		
                    	}
                    	
                    	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;

                    break;
                // Generic scene 4: type 228, looked up through GENERIC4.
                case 25: //escenas genericas 4
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                    	
                    	if(response.split(",").length>2){
                    		                    		
                    		String[] responseArray=response.split(",");
                    		
                    		if(responseArray.length==98){
                    			
                    			ContentValues cv=new ContentValues();
                    			boolean elementLoaded=false; //para manejar la escena
                    			int i=2; //para saltarnos "OPOK" y "OPSn"
                    			
                    			while(i<98){

                    				int associatedZone=Integer.parseInt(responseArray[i]);
                    				
                    				//solo nos interesa cargar si no es cero
                    				if(associatedZone!=0){
                    					
                    					elementLoaded=true;
                    					
                    					
                    					long id=dbh.sceneAlreadyExists(Constants.GENERIC4);
                    					
                    					if(id<1){
                    						//tenemos que crear la nueva escena
                    						cv.put("name",application.getString(R.string.scene_generec4));
                    						cv.put("sceneType", 228);
                    						
                    						id=application.getDb().insert("Scene", null, cv);
                    						
                    						if(id<0){
                    							return ServerRespCode.APP_ERROR;
                    						}
                						
                    					}

                    					cv.clear();
                    					
                    					if(i<24){
            								cv.put("moduleType", Constants.CLIMATIZACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();

                    					}else
                    					if(i<48){
            								cv.put("moduleType", Constants.CARGAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItemLoad", null, cv);
            								cv.clear();
                    						
                    					}else
                    					if(i<72){
            								cv.put("moduleType", Constants.ILUMINACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                    					}else{
                							cv.put("moduleType", Constants.PERSIANAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                						}	

                    				}
                    				
                    				i+=3;
                    			}

                    			if(!elementLoaded){
                    				//sin elementos: se elimina la escena
                    				application.getDb().delete("Scene", "sceneType=228", null);
                    			}
                    			
                    		}else return ServerRespCode.OPER;
                    		
                    	}
                    	
                    	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;

                    break;
                // Generic scene 5: type 229, looked up through GENERIC5.
                case 26: //escenas genericas 5
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                    	
                    	if(response.split(",").length>2){
                    		                    		
                    		String[] responseArray=response.split(",");
                    		
                    		if(responseArray.length==98){
                    			
                    			ContentValues cv=new ContentValues();
                    			boolean elementLoaded=false; //para manejar la escena
                    			int i=2; //para saltarnos "OPOK" y "OPSn"
                    			
                    			while(i<98){

                    				int associatedZone=Integer.parseInt(responseArray[i]);
                    				
                    				//solo nos interesa cargar si no es cero
                    				if(associatedZone!=0){
                    					
                    					elementLoaded=true;
                    					
                    					
                    					long id=dbh.sceneAlreadyExists(Constants.GENERIC5);
                    					
                    					if(id<1){
                    						//tenemos que crear la nueva escena
                    						cv.put("name",application.getString(R.string.scene_generec5));
                    						cv.put("sceneType", 229);
                    						
                    						id=application.getDb().insert("Scene", null, cv);
                    						
                    						if(id<0){
                    							return ServerRespCode.APP_ERROR;
                    						}
                						
                    					}

                    					cv.clear();
                    					
                    					if(i<24){
            								cv.put("moduleType", Constants.CLIMATIZACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();

                    					}else
                    					if(i<48){
            								cv.put("moduleType", Constants.CARGAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItemLoad", null, cv);
            								cv.clear();
                    						
                    					}else
                    					if(i<72){
            								cv.put("moduleType", Constants.ILUMINACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                    					}else{
                							cv.put("moduleType", Constants.PERSIANAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                						}	

                    				}
                    				
                    				i+=3;
                    			}

                    			if(!elementLoaded){
                    				//sin elementos: se elimina la escena
                    				application.getDb().delete("Scene", "sceneType=229", null);
                    			}
                    			
                    			
                    		}else return ServerRespCode.OPER;
                    		
                    	}
                    	
                    	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;

                    break;
                // Generic scene 6: type 230, looked up through GENERIC6; it is the last scene op
                // that uses a type code of its own.
                case 27: //escenas genericas 6
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                    	
                    	if(response.split(",").length>2){
                    		                    		
                    		String[] responseArray=response.split(",");
                    		
                    		if(responseArray.length==98){
                    			
                    			ContentValues cv=new ContentValues();
                    			boolean elementLoaded=false; //para manejar la escena
                    			int i=2; //para saltarnos "OPOK" y "OPSn"
                    			
                    			while(i<98){

                    				int associatedZone=Integer.parseInt(responseArray[i]);
                    				
                    				//solo nos interesa cargar si no es cero
                    				if(associatedZone!=0){
                    					
                    					elementLoaded=true;
                    					
                    					
                    					long id=dbh.sceneAlreadyExists(Constants.GENERIC6);
                    					
                    					if(id<1){
                    						//tenemos que crear la nueva escena
                    						cv.put("name",application.getString(R.string.scene_generec6));
                    						cv.put("sceneType", 230);
                    						
                    						id=application.getDb().insert("Scene", null, cv);
                    						
                    						if(id<0){
                    							return ServerRespCode.APP_ERROR;
                    						}
                						
                    					}

                    					cv.clear();
                    					
                    					if(i<24){
            								cv.put("moduleType", Constants.CLIMATIZACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();

                    					}else
                    					if(i<48){
            								cv.put("moduleType", Constants.CARGAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItemLoad", null, cv);
            								cv.clear();
                    						
                    					}else
                    					if(i<72){
            								cv.put("moduleType", Constants.ILUMINACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                    					}else{
                							cv.put("moduleType", Constants.PERSIANAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                						}	

                    				}
                    				
                    				i+=3;
                    			}

                    			if(!elementLoaded){
                    				//sin elementos: se elimina la escena
                    				application.getDb().delete("Scene", "sceneType=230", null);
                    			}
                    			
                    		}else return ServerRespCode.OPER;
                    		
                    	}
                    	
                    	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;

                    break;
                // Ops 28 to 37 hold general scenes 1 to 10. All of them use sceneType 0 and are
                // told apart by identifierGeneralScene, so both the lookup and the delete filter
                // on both columns.
                case 28: //escena general 1
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                    	
                    	if(response.split(",").length>2){
                    		                    		
                    		String[] responseArray=response.split(",");
                    		
                    		if(responseArray.length==98){
                    			
                    			ContentValues cv=new ContentValues();
                    			boolean elementLoaded=false; //para manejar la escena
                    			int i=2; //para saltarnos "OPOK" y "OPSn"
                    			
                    			while(i<98){

                    				int associatedZone=Integer.parseInt(responseArray[i]);
                    				
                    				//solo nos interesa cargar si no es cero
                    				if(associatedZone!=0){
                    					
                    					elementLoaded=true;
                    					
                    					
                    					// generalSceneAlreadyExists returns the stored id or -1,
                    					// so -1 here leads to creating the row.
                    					int id=generalSceneAlreadyExists(1);
                    					
                    					if(id<1){
                    						//tenemos que crear la nueva escena
                    						cv.put("identifierGeneralScene",1);
                    						// Every general scene is created with the same
                    						// localized name; only identifierGeneralScene tells
                    						// them apart.
                    						cv.put("name",application.getString(R.string.general));
                    						cv.put("sceneType", 0);
                    						
                    						// Cast to int to match the type that
                    						// generalSceneAlreadyExists returns.
                    						id=(int)application.getDb().insert("Scene", null, cv);
                    						
                    						if(id<0){
                    							return ServerRespCode.APP_ERROR;
                    						}
                						
                    					}

                    					cv.clear();
                    					
                    					if(i<24){
            								cv.put("moduleType", Constants.CLIMATIZACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();

                    					}else
                    					if(i<48){
            								cv.put("moduleType", Constants.CARGAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItemLoad", null, cv);
            								cv.clear();
                    						
                    					}else
                    					if(i<72){
            								cv.put("moduleType", Constants.ILUMINACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                    					}else{
                							cv.put("moduleType", Constants.PERSIANAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                						}	

                    				}
                    				
                    				i+=3;
                    			}

                    			// Deletes only general scene 1 and leaves the other nine
                    			// untouched.
                    			if(!elementLoaded){
                    				//sin elementos: se elimina la escena
                    				application.getDb().delete("Scene", "sceneType="+0+" AND " +
                    														"identifierGeneralScene="+1, null);
                    			}
                    			
                    		}else return ServerRespCode.OPER;
                    		
                    	}
                    	
                    	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;

                    break;
                // General scene 2, stored with identifierGeneralScene 2.
                case 29: //escena general 2
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                    	
                    	if(response.split(",").length>2){
                    		                    		
                    		String[] responseArray=response.split(",");
                    		
                    		if(responseArray.length==98){
                    			
                    			ContentValues cv=new ContentValues();
                    			boolean elementLoaded=false; //para manejar la escena
                    			int i=2; //para saltarnos "OPOK" y "OPSn"
                    			
                    			while(i<98){

                    				int associatedZone=Integer.parseInt(responseArray[i]);
                    				
                    				//solo nos interesa cargar si no es cero
                    				if(associatedZone!=0){
                    					
                    					elementLoaded=true;
                    					
                    					
                    					// The lookup number matches the identifierGeneralScene
                    					// written on insert, so a second clone finds the row it
                    					// created.
                    					int id=generalSceneAlreadyExists(2);
                    					
                    					if(id<1){
                    						//tenemos que crear la nueva escena
                    						cv.put("identifierGeneralScene",2);
                    						cv.put("name",application.getString(R.string.general));
                    						cv.put("sceneType", 0);
                    						
                    						id=(int)application.getDb().insert("Scene", null, cv);
                    						
                    						if(id<0){
                    							return ServerRespCode.APP_ERROR;
                    						}
                						
                    					}

                    					cv.clear();
                    					
                    					if(i<24){
            								cv.put("moduleType", Constants.CLIMATIZACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();

                    					}else
                    					if(i<48){
            								cv.put("moduleType", Constants.CARGAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItemLoad", null, cv);
            								cv.clear();
                    						
                    					}else
                    					if(i<72){
            								cv.put("moduleType", Constants.ILUMINACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                    					}else{
                							cv.put("moduleType", Constants.PERSIANAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                						}	

                    				}
                    				
                    				i+=3;
                    			}

                    			if(!elementLoaded){
                    				//sin elementos: se elimina la escena
                    				application.getDb().delete("Scene", "sceneType="+0+" AND " +
                    														"identifierGeneralScene="+2, null);
                    			}
                    			
                    		}else return ServerRespCode.OPER;
                    		
                    	}
                    	
                    	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;

                    break;
                // General scene 3, stored with identifierGeneralScene 3.
                case 30: //escena general 3
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                    	
                    	if(response.split(",").length>2){
                    		                    		
                    		String[] responseArray=response.split(",");
                    		
                    		if(responseArray.length==98){
                    			
                    			ContentValues cv=new ContentValues();
                    			boolean elementLoaded=false; //para manejar la escena
                    			int i=2; //para saltarnos "OPOK" y "OPSn"
                    			
                    			while(i<98){

                    				int associatedZone=Integer.parseInt(responseArray[i]);
                    				
                    				//solo nos interesa cargar si no es cero
                    				if(associatedZone!=0){
                    					
                    					elementLoaded=true;
                    					
                    					
                    					int id=generalSceneAlreadyExists(3);
                    					
                    					if(id<1){
                    						//tenemos que crear la nueva escena
                    						cv.put("identifierGeneralScene",3);
                    						cv.put("name",application.getString(R.string.general));
                    						cv.put("sceneType", 0);
                    						
                    						id=(int)application.getDb().insert("Scene", null, cv);
                    						
                    						if(id<0){
                    							return ServerRespCode.APP_ERROR;
                    						}
                						
                    					}

                    					cv.clear();
                    					
                    					if(i<24){
            								cv.put("moduleType", Constants.CLIMATIZACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();

                    					}else
                    					if(i<48){
            								cv.put("moduleType", Constants.CARGAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItemLoad", null, cv);
            								cv.clear();
                    						
                    					}else
                    					if(i<72){
            								cv.put("moduleType", Constants.ILUMINACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                    					}else{
                							cv.put("moduleType", Constants.PERSIANAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                						}	

                    				}
                    				
                    				i+=3;
                    			}

                    			if(!elementLoaded){
                    				//sin elementos: se elimina la escena
                    				application.getDb().delete("Scene", "sceneType="+0+" AND " +
                    														"identifierGeneralScene="+3, null);
                    			}
                    			
                    		}else return ServerRespCode.OPER;
                    		
                    	}
                    	
                    	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;

                    break;
                // General scene 4, stored with identifierGeneralScene 4.
                case 31: //escena general 4
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                    	
                    	if(response.split(",").length>2){
                    		                    		
                    		String[] responseArray=response.split(",");
                    		
                    		if(responseArray.length==98){
                    			
                    			ContentValues cv=new ContentValues();
                    			boolean elementLoaded=false; //para manejar la escena
                    			int i=2; //para saltarnos "OPOK" y "OPSn"
                    			
                    			while(i<98){

                    				int associatedZone=Integer.parseInt(responseArray[i]);
                    				
                    				//solo nos interesa cargar si no es cero
                    				if(associatedZone!=0){
                    					
                    					elementLoaded=true;
                    					

                    					int id=generalSceneAlreadyExists(4);
                    					
                    					if(id<1){
                    						//tenemos que crear la nueva escena
                    						cv.put("identifierGeneralScene",4);
                    						cv.put("name",application.getString(R.string.general));
                    						cv.put("sceneType", 0);
                    						
                    						id=(int)application.getDb().insert("Scene", null, cv);
                    						
                    						if(id<0){
                    							return ServerRespCode.APP_ERROR;
                    						}
                						
                    					}

                    					cv.clear();
                    					
                    					if(i<24){
            								cv.put("moduleType", Constants.CLIMATIZACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();

                    					}else
                    					if(i<48){
            								cv.put("moduleType", Constants.CARGAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItemLoad", null, cv);
            								cv.clear();
                    						
                    					}else
                    					if(i<72){
            								cv.put("moduleType", Constants.ILUMINACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                    					}else{
                							cv.put("moduleType", Constants.PERSIANAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                						}	

                    				}
                    				
                    				i+=3;
                    			}

                    			if(!elementLoaded){
                    				//sin elementos: se elimina la escena
                    				application.getDb().delete("Scene", "sceneType="+0+" AND " +
                    														"identifierGeneralScene="+4, null);
                    			}
                    			
                    		}else return ServerRespCode.OPER;
                    		
                    	}
                    	
                    	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;

                    break;
                // General scene 5, stored with identifierGeneralScene 5.
                case 32: //escena general 5
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                    	
                    	if(response.split(",").length>2){
                    		                    		
                    		String[] responseArray=response.split(",");
                    		
                    		if(responseArray.length==98){
                    			
                    			ContentValues cv=new ContentValues();
                    			boolean elementLoaded=false; //para manejar la escena
                    			int i=2; //para saltarnos "OPOK" y "OPSn"
                    			
                    			while(i<98){

                    				int associatedZone=Integer.parseInt(responseArray[i]);
                    				
                    				//solo nos interesa cargar si no es cero
                    				if(associatedZone!=0){
                    					
                    					elementLoaded=true;
                    					
                    					
                    					int id=generalSceneAlreadyExists(5);
                    					
                    					if(id<1){
                    						//tenemos que crear la nueva escena
                    						cv.put("identifierGeneralScene",5);
                    						cv.put("name",application.getString(R.string.general));
                    						cv.put("sceneType", 0);
                    						
                    						id=(int)application.getDb().insert("Scene", null, cv);
                    						
                    						if(id<0){
                    							return ServerRespCode.APP_ERROR;
                    						}
                						
                    					}

                    					cv.clear();
                    					
                    					if(i<24){
            								cv.put("moduleType", Constants.CLIMATIZACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();

                    					}else
                    					if(i<48){
            								cv.put("moduleType", Constants.CARGAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItemLoad", null, cv);
            								cv.clear();
                    						
                    					}else
                    					if(i<72){
            								cv.put("moduleType", Constants.ILUMINACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                    					}else{
                							cv.put("moduleType", Constants.PERSIANAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                						}	

                    				}
                    				
                    				i+=3;
                    			}

                    			if(!elementLoaded){
                    				//sin elementos: se elimina la escena
                    				application.getDb().delete("Scene", "sceneType="+0+" AND " +
                    														"identifierGeneralScene="+5, null);
                    			}
                    			
                    			
                    		}else return ServerRespCode.OPER;
                    	}
                    	
                    	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;

                    break;
                // General scene 6, stored with identifierGeneralScene 6.
                case 33: //escena general 6
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                    	
                    	if(response.split(",").length>2){
                    		                    		
                    		String[] responseArray=response.split(",");
                    		
                    		if(responseArray.length==98){
                    			
                    			ContentValues cv=new ContentValues();
                    			boolean elementLoaded=false; //para manejar la escena
                    			int i=2; //para saltarnos "OPOK" y "OPSn"
                    			
                    			while(i<98){

                    				int associatedZone=Integer.parseInt(responseArray[i]);
                    				
                    				//solo nos interesa cargar si no es cero
                    				if(associatedZone!=0){
                    					
                    					elementLoaded=true;
                    					
                    					
                    					int id=generalSceneAlreadyExists(6);
                    					
                    					if(id<1){
                    						//tenemos que crear la nueva escena
                    						cv.put("identifierGeneralScene",6);
                    						cv.put("name",application.getString(R.string.general));
                    						cv.put("sceneType", 0);
                    						
                    						id=(int)application.getDb().insert("Scene", null, cv);
                    						
                    						if(id<0){
                    							return ServerRespCode.APP_ERROR;
                    						}
                						
                    					}

                    					cv.clear();
                    					
                    					if(i<24){
            								cv.put("moduleType", Constants.CLIMATIZACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();

                    					}else
                    					if(i<48){
            								cv.put("moduleType", Constants.CARGAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItemLoad", null, cv);
            								cv.clear();
                    						
                    					}else
                    					if(i<72){
            								cv.put("moduleType", Constants.ILUMINACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                    					}else{
                							cv.put("moduleType", Constants.PERSIANAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                						}	

                    				}
                    				
                    				i+=3;
                    			}

                    			if(!elementLoaded){
                    				//sin elementos: se elimina la escena
                    				application.getDb().delete("Scene", "sceneType="+0+" AND " +
                    														"identifierGeneralScene="+6, null);
                    			}
                    			
                    		}else return ServerRespCode.OPER;
                    		
                    	}
                    	
                    	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;

                    break;
                // General scene 7, stored with identifierGeneralScene 7.
                case 34: //escena general 7
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                    	
                    	if(response.split(",").length>2){
                    		                    		
                    		String[] responseArray=response.split(",");
                    		
                    		if(responseArray.length==98){
                    			
                    			ContentValues cv=new ContentValues();
                    			boolean elementLoaded=false; //para manejar la escena
                    			int i=2; //para saltarnos "OPOK" y "OPSn"
                    			
                    			while(i<98){

                    				int associatedZone=Integer.parseInt(responseArray[i]);
                    				
                    				//solo nos interesa cargar si no es cero
                    				if(associatedZone!=0){
                    					
                    					elementLoaded=true;
                    					
                    					
                    					int id=generalSceneAlreadyExists(7);
                    					
                    					if(id<1){
                    						//tenemos que crear la nueva escena
                    						cv.put("identifierGeneralScene",7);
                    						cv.put("name",application.getString(R.string.general));
                    						cv.put("sceneType", 0);
                    						
                    						id=(int)application.getDb().insert("Scene", null, cv);
                    						
                    						if(id<0){
                    							return ServerRespCode.APP_ERROR;
                    						}
                						
                    					}

                    					cv.clear();
                    					
                    					if(i<24){
            								cv.put("moduleType", Constants.CLIMATIZACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();

                    					}else
                    					if(i<48){
            								cv.put("moduleType", Constants.CARGAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItemLoad", null, cv);
            								cv.clear();
                    						
                    					}else
                    					if(i<72){
            								cv.put("moduleType", Constants.ILUMINACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                    					}else{
                							cv.put("moduleType", Constants.PERSIANAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                						}	

                    				}
                    				
                    				i+=3;
                    			}

                    			if(!elementLoaded){
                    				//sin elementos: se elimina la escena
                    				application.getDb().delete("Scene", "sceneType="+0+" AND " +
                    														"identifierGeneralScene="+7, null);
                    			}
                    			
                    		}else return ServerRespCode.OPER;
                    		
                    	}
                    	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;

                    break;
                // General scene 8, stored with identifierGeneralScene 8.
                case 35: //escena general 8
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                    	
                    	if(response.split(",").length>2){
                    		                    		
                    		String[] responseArray=response.split(",");
                    		
                    		if(responseArray.length==98){
                    			
                    			ContentValues cv=new ContentValues();
                    			boolean elementLoaded=false; //para manejar la escena
                    			int i=2; //para saltarnos "OPOK" y "OPSn"
                    			
                    			while(i<98){

                    				int associatedZone=Integer.parseInt(responseArray[i]);
                    				
                    				//solo nos interesa cargar si no es cero
                    				if(associatedZone!=0){
                    					
                    					elementLoaded=true;
                    					
                    					
                    					int id=generalSceneAlreadyExists(8);
                    					
                    					if(id<1){
                    						//tenemos que crear la nueva escena
                    						cv.put("identifierGeneralScene",8);
                    						cv.put("name",application.getString(R.string.general));
                    						cv.put("sceneType", 0);
                    						
                    						id=(int)application.getDb().insert("Scene", null, cv);
                    						
                    						if(id<0){
                    							return ServerRespCode.APP_ERROR;
                    						}
                						
                    					}

                    					cv.clear();
                    					
                    					if(i<24){
            								cv.put("moduleType", Constants.CLIMATIZACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();

                    					}else
                    					if(i<48){
            								cv.put("moduleType", Constants.CARGAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItemLoad", null, cv);
            								cv.clear();
                    						
                    					}else
                    					if(i<72){
            								cv.put("moduleType", Constants.ILUMINACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                    					}else{
                							cv.put("moduleType", Constants.PERSIANAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                						}	

                    				}
                    				
                    				i+=3;
                    			}

                    			if(!elementLoaded){
                    				//sin elementos: se elimina la escena
                    				application.getDb().delete("Scene", "sceneType="+0+" AND " +
                    														"identifierGeneralScene="+8, null);
                    			}
                    			
                    		}else return ServerRespCode.OPER;
                    		
                    	}
                    	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;

                    break;
                // General scene 9, stored with identifierGeneralScene 9.
                case 36: //escena general 9
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                    	
                    	if(response.split(",").length>2){
                    		                    		
                    		String[] responseArray=response.split(",");
                    		
                    		if(responseArray.length==98){
                    			
                    			ContentValues cv=new ContentValues();
                    			boolean elementLoaded=false; //para manejar la escena
                    			int i=2; //para saltarnos "OPOK" y "OPSn"
                    			
                    			while(i<98){

                    				int associatedZone=Integer.parseInt(responseArray[i]);
                    				
                    				//solo nos interesa cargar si no es cero
                    				if(associatedZone!=0){
                    					
                    					elementLoaded=true;
                    					
                    					
                    					int id=generalSceneAlreadyExists(9);
                    					
                    					if(id<1){
                    						//tenemos que crear la nueva escena
                    						cv.put("identifierGeneralScene",9);
                    						cv.put("name",application.getString(R.string.general));
                    						cv.put("sceneType", 0);
                    						
                    						id=(int)application.getDb().insert("Scene", null, cv);
                    						
                    						if(id<0){
                    							return ServerRespCode.APP_ERROR;
                    						}
                						
                    					}

                    					cv.clear();
                    					
                    					if(i<24){
            								cv.put("moduleType", Constants.CLIMATIZACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();

                    					}else
                    					if(i<48){
            								cv.put("moduleType", Constants.CARGAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItemLoad", null, cv);
            								cv.clear();
                    						
                    					}else
                    					if(i<72){
            								cv.put("moduleType", Constants.ILUMINACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                    					}else{
                							cv.put("moduleType", Constants.PERSIANAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                						}	

                    				}
                    				
                    				i+=3;
                    			}

                    			if(!elementLoaded){
                    				//sin elementos: se elimina la escena
                    				application.getDb().delete("Scene", "sceneType="+0+" AND " +
                    														"identifierGeneralScene="+9, null);
                    			}
                    			
                    		}else return ServerRespCode.OPER;
                    		
                    	}
                    	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;

                    break;
                // General scene 10, the last scene op; the camera ops follow.
                case 37: //escena general 10
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                    	
                    	if(response.split(",").length>2){
                    		                    		
                    		String[] responseArray=response.split(",");
                    		
                    		if(responseArray.length==98){
                    			
                    			ContentValues cv=new ContentValues();
                    			boolean elementLoaded=false; //para manejar la escena
                    			int i=2; //para saltarnos "OPOK" y "OPSn"
                    			
                    			while(i<98){

                    				int associatedZone=Integer.parseInt(responseArray[i]);
                    				
                    				//solo nos interesa cargar si no es cero
                    				if(associatedZone!=0){
                    					
                    					elementLoaded=true;
                    					
                    					
                    					int id=generalSceneAlreadyExists(10);
                    					
                    					if(id<1){
                    						//tenemos que crear la nueva escena
                    						cv.put("identifierGeneralScene",10);
                    						cv.put("name",application.getString(R.string.general));
                    						cv.put("sceneType", 0);
                    						
                    						id=(int)application.getDb().insert("Scene", null, cv);
                    						
                    						if(id<0){
                    							return ServerRespCode.APP_ERROR;
                    						}
                						
                    					}

                    					cv.clear();
                    					
                    					if(i<24){
            								cv.put("moduleType", Constants.CLIMATIZACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();

                    					}else
                    					if(i<48){
            								cv.put("moduleType", Constants.CARGAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItemLoad", null, cv);
            								cv.clear();
                    						
                    					}else
                    					if(i<72){
            								cv.put("moduleType", Constants.ILUMINACION_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                    					}else{
                							cv.put("moduleType", Constants.PERSIANAS_CODE);
            								cv.put("value",Integer.parseInt(responseArray[i+2]));
           									cv.put("associatedScene",id);
            								cv.put("associatedZone",associatedZone);
            								application.getDb().insert("SceneItem", null, cv);
            								cv.clear();
                						}	

                    				}
                    				
                    				i+=3;
                    			}

                    			if(!elementLoaded){
                    				//sin elementos: se elimina la escena
                    				application.getDb().delete("Scene", "sceneType="+0+" AND " +
                    														"identifierGeneralScene="+10, null);
                    			}
                    			
                    		}else return ServerRespCode.OPER;
                    		
                    	}
                    	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;

                    break;
                // Reads the controller's configuration block and compares the address held in
                // fields 30 to 33 with a fixed address. A reply with 35 or fewer fields skips the
                // check but still counts as done.
                case 38://comprobar la IP del servidor configurada en el equipo
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                   	
                    	String[] responseArray=response.split(",");
                    	
                    	if(responseArray.length>35){

                            // These indices include the OPOK and op-code fields, so the four
                            // octets are body fields 28 to 31.
                            String x3_IP=responseArray[30]+"."+responseArray[31]+"."+responseArray[32]+"."+responseArray[33];

                    		// When the stored address differs, the fixed address is written back
                    		// and a reset request follows. When it matches, only the preference is
                    		// updated.
                    		if(!x3_IP.equals("203.0.113.41")){

                                //enviar la nueva IP
                                String x3_ip_causted[]=ipToArray("203.0.113.41");

                                // The octets are sent as decimal strings from ipToArray, in dotted
                                // order, and the message ends with the slash terminator.
                                String msg="OPW3877,3881,"+x3_ip_causted[0]+"," +
                                                    x3_ip_causted[1]+","+x3_ip_causted[2]+","+x3_ip_causted[3]+"/";

                                String x3_response=conn.sendDataAndRcvResp(msg,Constants.OPS_RETRIES,Constants.TIMEOUT_OPS);

                                // A missing reply and a non-OK reply to the write are both
                                // reported as CONN_ERR.
                                if(x3_response==null)return ServerRespCode.CONN_ERR;

                                if(!x3_response.startsWith(ok_resp))return ServerRespCode.CONN_ERR;

                                //ajustar el nuevo valor
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
                                // lastVersion is written through PreferenceManager's default
                                // shared preferences.
                                prefs.edit().putInt("lastVersion", 36).commit();

                                //hacer reset
                                msg="OPMW3898,1/";
                                // Reset request. Only a missing reply counts as failure; the
                                // reply's contents are not checked.
                                x3_response=conn.sendDataAndRcvResp(msg,Constants.OPS_RETRIES,Constants.TIMEOUT_OPS);

                                if(x3_response==null)return ServerRespCode.CONN_ERR;

                            }else{

                                // The same value is stored on this branch, so lastVersion ends as
                                // 36 on either branch that completes.
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
                                prefs.edit().putInt("lastVersion", 36).commit();

                            }
                    	}
                        
                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;
                    break;
                // First camera block. A reply with a body sets cloneFromX3Flag and replaces
                // ipCameras with the body fields. A reply with the wrong header is not an error:
                // 39 + 3, plus the loop increment, gives 43, which is past MAX_OPS, so ops 40 to
                // 42 are never sent and no camera rows change.
                case 39:
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){
                        if(response.split(",").length>2){
                        	
                        	cloneFromX3Flag = true;
                        	// response now holds only the body, so the split here and the size
                        	// test below count camera entries rather than header fields.
                        	response=response.substring(ok_resp.length()+ops_code.length()+2/*1 coma mas*/);
                        	String[] responseArray=response.split(",");
                        	setIpCameras(new ArrayList<String>(Arrays.asList(responseArray)));
                        
                        }
                        
                        //si no hay una segunda parte se salta la operacion siguiente
                        if(response.split(",").length<=2||response.split(",").length<120){
                        	// With fewer than 120 entries there is no second block. This increment
                        	// plus the loop's moves from 39 to 41, skipping op 40. For example, 30
                        	// entries make OPS41 the next request, and a bare header skips op 40
                        	// the same way.
                        	currentOP++;
                        	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                        }

                    }else
                    {
                    	//sin camaras: se saltan las operaciones de camaras
                    	currentOP+=3;
                    }
                    // Not fatal
                    h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                    break;
                case 40:
                    // Second camera block, sent only after op 39 returned 120 or more entries; its
                    // entries are appended to ipCameras in order.
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){

                        if(response.split(",").length>2){
                        	response=response.substring(ok_resp.length()+ops_code.length()+2);
                        	String[] responseArray=response.split(",");
                            ipCameras.addAll(Arrays.asList(responseArray));
                        }
                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;
                    break;
                case 41:
                    // Zones for the cameras, one per entry and in the same order. The list
                    // replaces cameraZones.
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){

                        if(response.split(",").length>2){
                        	response=response.substring(ok_resp.length()+ops_code.length()+2);
                        	String[] responseArray=response.split(",");
                        	setCameraZones(new ArrayList<String>(Arrays.asList(responseArray)));
                        } else
                        {
                        	h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);
                        }

                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;
                    break;
                case 42:
                    // Second zone block, appended to cameraZones. This op still runs when op 40
                    // was skipped, and its body must then be empty for the two counts to match.
                    if(response.startsWith(ok_resp+","+"OPS"+currentOP)){

                        if(response.split(",").length>2){
                        	response=response.substring(ok_resp.length()+ops_code.length()+2);
                        	String[] responseArray=response.split(",");
                            cameraZones.addAll(Arrays.asList(responseArray));
                        }
                        
                        // A camera without a zone, or a zone without a camera, ends the clone with
                        // OPER before any camera row changes.
                        if(ipCameras.size()!=cameraZones.size())
                        {
                        	return ServerRespCode.OPER;
                        }
        
                        // Snapshot of the stored cameras, taken before the inserts below; the
                        // second loop uses it to find cameras the controller no longer lists.
                        List<Camera> currentCameraList = dbh.getAllCameras();
                        String x3IP = dbh.getNexhoNTIpAddress();
                        // The helper's result, a dot and each entry form the camera address. With
                        // a helper result of 192.168.1 and entry 57 the address is 192.168.1.57.
                        String ipfields = Camera.get3FirstIPFields(x3IP)+".";
                        
                        int i;
                        for(i=0;i<ipCameras.size();i++)
                        {
                        	String lastIpField;
                        	String associatedZone;
                        	String ipCam;
                        	
                        	lastIpField=ipCameras.get(i);
                        	associatedZone=cameraZones.get(i);
                        	ipCam=ipfields+lastIpField;
                        	
                        	int zoneId=Integer.parseInt(associatedZone);
                        	// Zone 0 means the slot is free: the camera at that address is deleted
                        	// and nothing is inserted.
                        	if(zoneId==0) // Delete the camera if we have it
                        	{
                        		dbh.deleteCamera(ipCam);
                        		continue;
                        	}
                        	// Inserted only when no row with this address and zone exists, so
                        	// repeated clones do not duplicate cameras.
                        	if(!dbh.cameraExists(ipCam, zoneId))
                        	{
                        		try {
                                	  	// The port is BASE_PORT plus the numeric last octet, so
                                	  	// entry 57 gives BASE_PORT + 57. A non-numeric entry
                                	  	// throws; the exception is caught and only this camera is
                                	  	// skipped.
                                	  	int intPort = Camera.BASE_PORT + Integer.parseInt(ipCameras.get(i));
                                	  	// A new camera gets the localized unknown name, the
                                	  	// default password, and a Zone object built from the id
                                	  	// and named Z plus the id.
                                	  	dbh.insert(new Camera(0L, null, ipCam, 0, application.getString(R.string.camera_name_unknown), Camera.DEFAULT_PWD, intPort, 0, null, null, new Zone(zoneId, "Z"+zoneId)));
                        		} catch (Exception e) {
                            	  	e.printStackTrace();
                              	}
                        	}
                        
                        }
                        // Now delete obsolete cameras
                        for(Camera c:currentCameraList)
                        {
                        	// A stored camera survives only if some entry matches both its address
                        	// and its zone. A camera that moved to another zone is deleted here,
                        	// while its new pairing was inserted above. When both lists are empty,
                        	// every stored camera is deleted.
                        	boolean cameraFound=false;
                        	for(i=0;i<ipCameras.size();i++)
                            {
                        		String lastIpField;
                            	String associatedZone;
                            	String ipCam;
                            	
                            	lastIpField=ipCameras.get(i);
                            	associatedZone=cameraZones.get(i);                            	
                            	ipCam=ipfields+lastIpField;
                            	
                            	if(c.getIpAddress().equals(ipCam) && c.getAssociatedZone().getCode()==Integer.parseInt(associatedZone))
                            	{
                            		cameraFound=true;
                            		break;
                            	}
                            }
                        	if(!cameraFound)
                        	{
                        		dbh.delete(c);
                        	}
                        	
                        }
                        

                        // Last op. After this progress message the loop ends and the post-loop
                        // steps run.
                        h.sendEmptyMessage(Constants.UPDATE_PROGRESS_BAR);

                    }else return ServerRespCode.OPER;
                    break;
            }
        }

        // Runs only when op 39 returned camera data. Two register reads each return text after
        // OPOK and one separator character. The texts are joined and parsed, so replies OPOK,21
        // and OPOK,00 give 2100, which is stored as camera_ftp_port.
        if(cloneFromX3Flag){

            response=application.getConnection().sendDataAndRcvResp("OPMR4388/",Constants.OPS_RETRIES,Constants.TIMEOUT_OPS);

            if(response==null)return ServerRespCode.CONN_ERR;

            if(!response.startsWith(ok_resp))return ServerRespCode.OPER;

            // Skips OPOK and the single character that follows it.
            String portnumber1=response.substring(ok_resp.length()+1);

            response=application.getConnection().sendDataAndRcvResp("OPMR4389/",Constants.OPS_RETRIES,Constants.TIMEOUT_OPS);

            if(response==null)return ServerRespCode.CONN_ERR;

            if(!response.startsWith(ok_resp))return ServerRespCode.OPER;

            String port_number_str=portnumber1+ response.substring(ok_resp.length()+1);

            int port_number=0;

            try {
                // A non-numeric result returns OPER before the status pass, so none of the cached
                // arrays are applied.
                port_number=Integer.parseInt(port_number_str);

                SharedPreferences prefs= Prefs.get(application);
                SharedPreferences.Editor ed=prefs.edit();
                ed.putInt("camera_ftp_port",port_number);
                ed.commit();
            }catch(NumberFormatException e){
                e.printStackTrace();
                return ServerRespCode.OPER;
            }
        }

		// Applies every cached array in one transaction. A false result means nothing from that
		// pass was committed, though the scene and camera rows from the loop stay.
		if(!setCurrentStatus()){
			return ServerRespCode.APP_ERROR;
		}else{
            //escribir en General el synchronizationID
            String table="General";
            // updateTableGeneral set tempSyncID during setCurrentStatus, so this write must come
            // after it. An exception here is only printed, and OK is still returned.
            try{
                ContentValues cv=new ContentValues();
                cv.put("synchronizationID", tempSyncID);
                application.getDb().update(table, cv, null, null);
            }catch(Exception e){
                e.printStackTrace();
            }

			return ServerRespCode.OK;
        }

    }

    /**
     * Turns a dotted address string into its four decimal octet strings using InetAddress. For a
     * numeric literal, getByName parses the string without a name lookup.
     */
    private String[] ipToArray(String IPstring){

        InetAddress byteIP = null;
        try {
            byteIP = InetAddress.getByName(IPstring);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        byte[] serverIParray= byteIP.getAddress();
        String ipRetorno[]={"","","",""};
        // Java bytes are signed, so the mask restores the range 0 to 255; a byte of -56 becomes
        // 200.
        ipRetorno[0]=Integer.toString((int)(serverIParray[0]&0xff));
        ipRetorno[1]=Integer.toString((int)(serverIParray[1]&0xff));
        ipRetorno[2]=Integer.toString((int)(serverIParray[2]&0xff));
        ipRetorno[3]=Integer.toString((int)(serverIParray[3]&0xff));
        return ipRetorno;

    }

    //[[[     Clonado desde otra app		]]]

    public ServerRespCode cloneInfoFromAnotherApp(){

        // Receives an XML export pushed by another device over UDP port 6654, acknowledges it,
        // parses it with ParseXMLHandler, and applies names and heating programs to the database.
        // Returns OK; CONN_ERR when packets stop arriving in time; ER for a malformed packet, a
        // port that cannot be bound, a parse error or any other exception, including a database
        // one.
        String receivedXML="";
        boolean first=true;
        // lastOp is the index of the newest packet appended and totalOps the value announced in
        // packet 0; -1 means not yet seen.
        int lastOp=-1;
        int totalOps=-1;

        DatagramSocket socket=null;
        // 1500-byte buffer, so the text of each packet is limited to that many bytes.
        byte[] info = new byte[1500];
        DatagramPacket dp = new DatagramPacket(info, info.length);

        try{

            socket=new DatagramSocket(6654);
            // The first packet may take up to 45 seconds. Once one has arrived, first turns false
            // and the gap allowed between packets drops to 5 seconds.
            socket.setSoTimeout(45000);

            while (true) {

                if(!first)
                    socket.setSoTimeout(5000);

                socket.receive(dp);

                first=false; //false a partir de la segunda vuelta

                // Packet bytes are decoded as UTF-8 using only the received length.
                String lineXML = new String(dp.getData(), 0, dp.getLength(),"UTF-8");
                // The limit of 6 keeps any commas inside the XML in the last field. A valid packet
                // has the shape ,,n,total,,xml, with fields 0, 1 and 4 empty.
                String[] responseArray=lineXML.split(",", 6);

                // Any packet that does not fit that shape ends reception with ER, even after
                // earlier packets were accepted. A non-numeric index or total throws and also ends
                // with ER.
                if(responseArray.length>5&&responseArray[0].equals("")&&responseArray[1].equals("")&&responseArray[4].equals("")){

                    int currentOp=Integer.parseInt(responseArray[2]);

                    // Packet 0 starts the transfer only once. A repeated packet 0 later fails the
                    // next check and is ignored.
                    if(currentOp==0&&totalOps==-1){//aqui entramos si se recibe el primer paquete

                        // Reception stops when the packet whose index equals this value has been
                        // appended, so packets 0 to totalOps are expected, totalOps + 1 in all.
                        totalOps=Integer.parseInt(responseArray[3]);//totalOps es el num de paquetes totales a recibir

                        lastOp=currentOp;//como es el primer paquete, lastOp sera 0

                        receivedXML=responseArray[5];

                    }else if(currentOp>lastOp&&currentOp==lastOp+1){//estamos aqui si al paquete recibido, le sigue uno consecutivo (no vale OP 0 2 1 3)

                        // Only the next index is accepted. Duplicates and packets that jump ahead
                        // are dropped without notice, and if the expected one never arrives the
                        // 5-second timeout ends the transfer with CONN_ERR.
                        lastOp=currentOp;

                        // XML fragments are joined in index order with no separator between them.
                        receivedXML+=responseArray[5];
                    }

                }else return ServerRespCode.ER;

                // Example: with totalOps 2, reception stops after packets 0, 1 and 2 are joined;
                // with totalOps 0 it stops after packet 0 alone.
                if(totalOps!=-1&&totalOps<=lastOp){ //se puede terminar, si el totalOps esta puesto y se ha recibido los paquetes que se indiqe en totalOps
                    break;
                }

            }

            try {

                // The acknowledgement goes to the address of the last packet received, on port
                // 6654. A failure here is only logged and the import continues.
                UDPConnection senderConn=new UDPConnection(Prefs.getIdu(context), 6654, dp.getAddress().getHostAddress(), UDPConnection.ConnType.LAN);

                senderConn.sendDatagram("ACK");

            }catch(Exception e){

                Log.e(LOG_TAG, "WantToReceiveTask", e);
            }

            XMLReader xr;

            xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // Namespace processing is switched on because the handler matches on localName.
            xr.setFeature("http://xml.org/sax/features/namespaces", true); // the handler matches localName

            ParseXMLHandler parseHandler= new ParseXMLHandler();

            xr.setContentHandler(parseHandler);

            // The whole joined text is parsed at once. A SAXException maps to ER before any table
            // changes.
            xr.parse(new InputSource(new StringReader(receivedXML)));

            LinkedList<Zone> zones;
            LinkedList<Zone> zoneloads;
            LinkedList<Scene> generalscenes;
            LinkedList<Sensor> sensors;
            LinkedList<Program> heatingprogram;

            // The handler's lists drive all the writes below. Only names are copied, so items
            // missing locally are not created, except heating programs.
            zones=parseHandler.getZonesArray();
            zoneloads=parseHandler.getZoneLoadsArray();
            generalscenes=parseHandler.getGeneralScenesArray();
            sensors=parseHandler.getSensorsArray();
            heatingprogram=parseHandler.getHeatingProgramsArray();

            // UPDATE ZONES

            String table="Zone";
            // Zones are matched by identifier; an update that matches no row changes nothing.
            String where="identifier=?";
            ContentValues cv=new ContentValues();

            //[[[ ZONES	  	]]]

            for(Zone z:zones){

                cv.put("name", z.getName());

                application.getDb().update(table, cv, where, new String[]{String.valueOf(z.getCode())});

                // cv is reused, so it is cleared after each update to keep one row's name out of
                // the next.
                cv.clear();
            }

            //[[[ ZONE LOADS  	]]]

            table="ZoneLoad";
            where="identifier=?";

            // Load zones are renamed the same way in ZoneLoad.
            for(Zone z:zoneloads){

                cv.put("name", z.getName());

                application.getDb().update(table, cv, where, new String[]{String.valueOf(z.getCode())});

                cv.clear();
            }

            //[[[ GENERAL SCENES 	]]]

            table="Scene";
            where="identifierGeneralScene=?";

            // General scenes are matched by identifierGeneralScene alone, so every Scene row with
            // that number is renamed.
            for(Scene s:generalscenes){

                cv.put("name", s.getName());

                application.getDb().update(table, cv, where, new String[]{String.valueOf(s.getIdGeneralScene())});

                cv.clear();
            }

            //[[[ SENSORS				]]]

            table="SecurityModule";
            where="moduleType=? AND associatedZone=?";

            // Sensors are matched by module type and zone code, the same pair
            // updateTableSecurityModule uses to find its rows.
            for(Sensor s:sensors){

                cv.put("name", s.getName());

                application.getDb().update(table, cv, where, new String[]{String.valueOf(s.getType()),String.valueOf(s.getAssociatedZone().getCode())});

                cv.clear();
            }

            //	DELETE ALL

            deleteHeatingPrograms();

            //[[[ PROGRAM -> HEATING ]]]

            for(Program p:heatingprogram){

                // All stored heating programs (programType 199) and their day rows were removed
                // just before this loop. The lookup here therefore finds only a program created by
                // an earlier iteration for the same zone, and several parsed programs for one zone
                // then share one Program row, each adding its own ProgramDayDB row.
                table="Program";
                where="programType=199 AND associatedZone=?";

                // Closes the cursor left by the previous iteration before replacing it.
                if(mCursor!=null&&!mCursor.isClosed())mCursor.close();
                mCursor=application.getDb().query(table, null, where, new String[]{String.valueOf(p.associatedZone)}, null, null, null);

                // No program for this zone yet, so one is inserted with status, type and zone.
                // insertOrThrow makes a failure throw, which ends the import with ER.
                if(!mCursor.moveToFirst()){

                    //hay que insertar

                    cv.put("status", p.getStatus());
                    cv.put("programType", 199);
                    cv.put("associatedZone", p.getAssociatedZone());

                    // The new row id is kept on the Program object for the day row below.
                    p.id=(int)application.getDb().insertOrThrow(table, null, cv);

                }else{

                    //actualizar el id
                    p.id=mCursor.getInt(0);

                }

                cv.clear();

                // Each parsed program carries one day with six command blocks, each made of a
                // command, an init value and a finish value. They are stored with dayOfWeek and
                // linked to the program through associatedProgram.
                table="ProgramDayDB";

                cv.put("block1Command", p.programDay.block1Command);
                cv.put("block1Init", p.programDay.block1Init);
                cv.put("block1Finish", p.programDay.block1Finish);

                cv.put("block2Command", p.programDay.block2Command);
                cv.put("block2Init", p.programDay.block2Init);
                cv.put("block2Finish", p.programDay.block2Finish);

                cv.put("block3Command", p.programDay.block3Command);
                cv.put("block3Init", p.programDay.block3Init);
                cv.put("block3Finish", p.programDay.block3Finish);

                cv.put("block4Command", p.programDay.block4Command);
                cv.put("block4Init", p.programDay.block4Init);
                cv.put("block4Finish", p.programDay.block4Finish);

                cv.put("block5Command", p.programDay.block5Command);
                cv.put("block5Init", p.programDay.block5Init);
                cv.put("block5Finish", p.programDay.block5Finish);

                cv.put("block6Command", p.programDay.block6Command);
                cv.put("block6Init", p.programDay.block6Init);
                cv.put("block6Finish", p.programDay.block6Finish);

                cv.put("dayOfWeek", p.programDay.day);

                cv.put("associatedProgram", p.id);

                // Rows written before a failure stay, because this import runs outside a
                // transaction.
                application.getDb().insertOrThrow(table, null, cv);

                cv.clear();
            }

            return ServerRespCode.OK;

        }catch(SocketTimeoutException e){

            // Also reached when no first packet arrives within 45 seconds.
            Log.w(LOG_TAG, "SocketTimeoutException en cloneInfoFromAnotherApp()");
            return ServerRespCode.CONN_ERR;

        }catch(BindException e){

            // The listening port could not be bound.
            Log.e(LOG_TAG, "BindException en cloneInfoFromAnotherApp()");
            return ServerRespCode.ER;

        }catch(SAXException e) {

            Log.e(LOG_TAG, "Error al parsear la info recibida",e);
            return ServerRespCode.ER;

        } catch (Exception e) {
            e.printStackTrace();

            return ServerRespCode.ER;

        } finally{

            // Closes the listening socket on every exit path, including the early ER return inside
            // the loop.
            if(socket!=null){
                if(!socket.isClosed())socket.close();
                if(socket.isConnected())socket.disconnect();
            }

        }

    }

    /**
     * Removes every programType 199 program along with its ProgramDayDB rows: first the day rows
     * for each program id, then the programs. Returns false if any step throws; the cursor is
     * closed either way.
     */
    private boolean deleteHeatingPrograms(){

        try{

            //obtenemos primero los id's de los programas y luego borramos los asociados a estos id's
            mCursor=application.getDb().query("Program",
                    new String[]{"id"}, "programType=199",
                    null,
                    null, null, null);

            if(mCursor.moveToFirst()){
                do{
                    // One delete per program, comparing associatedProgram with that program's
                    // integer id.
                    application.getDb().delete("ProgramDayDB",
                            "associatedProgram="+mCursor.getInt(0), null);
                }while(mCursor.moveToNext());
            }

            //ahora solo queda borrar los programas
            application.getDb().delete("Program", "programType=199", null);

        }catch(Exception e){
            e.printStackTrace();
            return false;
        }finally{
            if(mCursor!=null&&!mCursor.isClosed())mCursor.close();
        }

        return true;
    }

    /**
     * Looks up the Scene row with sceneType 0 and the given identifierGeneralScene and returns its
     * id column, or -1 when there is none. The result cursor stays in mCursor until the next user
     * closes it or finish() is called.
     */
    private int generalSceneAlreadyExists(int id){

        String table="Scene";

        // Built only from integers; an id of 3 gives sceneType=0 AND identifierGeneralScene=3.
        String where="sceneType="+String.valueOf(0)+" AND "
                +"identifierGeneralScene="+String.valueOf(id);

        String[] column={"id"};

        if(mCursor!=null&&!mCursor.isClosed())mCursor.close();

        mCursor=application.getDb().query(table, column, where, null, null, null, null);

        if(mCursor!=null&&mCursor.moveToFirst()){
            //si lo hemos encontrado ..devolvemos su id
            return mCursor.getInt(0);
        }else{
            //si no hay coincidencia devolvemos -1;
            return -1;
        }

    }

	/**
	 * Copies one integer column from the rows of the current mCursor into an array of the given
	 * length, leaving unused slots at 0, then closes the cursor. The caller must have set mCursor.
	 * If the query returns more rows than length, the write past the end throws, and both callers
	 * catch that and return false.
	 */
	private int[] getIntArray(int length,int column){

		int[] array=new int[length];

		int i=0;

		if(mCursor.moveToFirst()){
            do{
            	array[i]=mCursor.getInt(column);
            	i++;
            }while(mCursor.moveToNext());
		}

        if(mCursor!=null&&!mCursor.isClosed())mCursor.close();

		return array;
	}

	/**
	 * Releases the shared cursor; does nothing when none is open.
	 */
	public void finish(){

		if(mCursor!=null&&!mCursor.isClosed())mCursor.close();

	}

	/**
	 * Builds a fallback controller address. If Wi-Fi is connected, it keeps the first three octets
	 * of the phone's own IPv4 address and sets the last octet to 246; otherwise it returns null.
	 */
	@SuppressLint("DefaultLocale")
	private String getDefaultIP(){

        WifiManager wifiManager;
        Context mContext;

        mContext = application.getApplicationContext();

		String retorno=null;

		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if(mWifi!=null&&mWifi.isConnected()){

                wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

                // WifiManager returns the address with the first octet in the low byte.
                int ip = wifiManager.getConnectionInfo().getIpAddress();

                 String ipString = String.format(
                         "%d.%d.%d.",
                         (ip & 0xff),
                         (ip >> 8 & 0xff),
                         (ip >> 16 & 0xff));
                 retorno=ipString+String.format("%d",246);
			}

        return retorno;
	}

	/**
	 * Sets up a new installation. It empties the database, finds the controller address, reads
	 * installation ids A and B, inserts the first General row, saves mainUrl and mainPort, and
	 * points the application's connection at the controller. Returns the controller address, or
	 * null, in most cases after sending the handler a message that says why.
	 */
	public String startInitialInstallation(Handler h){

		// This runs before any network step, so every null return below leaves an empty database.
		application.getDbHelper().cleanDatabase();                // Borramos todas la BBDD
		// Establecemos el datagrama para escucha el broadcast

		DatagramSocket socket = null;
		// 128-byte buffer; a longer packet is cut to this size.
		byte[] info = new byte[128];
		DatagramPacket dp = new DatagramPacket(info, info.length);
		InetAddress ia;
		DatagramSocket sendSocket = null;
		String serverAddress=null;
		String resp=null;
		int intA,intB;

		intA=intB=-1;

		try{

			// Listens on port 6653 for a packet from the controller; the sender's address becomes
			// the server address.
			socket=new DatagramSocket(6653);

			socket.setSoTimeout(45000);// First waiting for any packet in 45 seconds

			socket.receive(dp);							// Waiting

			serverAddress=dp.getAddress().getHostAddress();

			// Drops the final character of the packet text, the same terminator the OPS1 path
			// strips.
			resp=new String(dp.getData(),0,dp.getLength()-1);

		}catch(SocketTimeoutException e){

			//no se ha recibido nada: se prueba con la IP por defecto
			
        } catch (BindException e) {
            // The port is already in use, which is reported as SOCKET_BIND_ERROR.
            Log.e(LOG_TAG, "Error al crear el socket: "+e.getMessage());
            h.sendEmptyMessage(Constants.SOCKET_BIND_ERROR);
            return null;
		} catch (Exception e) {
			e.printStackTrace();
			// Closes the shared cursor through finish() before giving up.
			finish();
			return null;
		}finally{
			if(socket!=null)socket.close();
		}

		// No broadcast arrived, so a direct request to the fallback address is tried instead.
		if(resp==null){

            serverAddress=getDefaultIP();

			if(serverAddress==null){
				h.sendEmptyMessage(Constants.IMP_CONNECT);
				return null;
			}

			// Change to a UDP socket port point to point
			try {
				ia = InetAddress.getByName(serverAddress);
				dp = new DatagramPacket(info, info.length);	// we create the datagram
				sendSocket = new DatagramSocket();			// we create the socket
                sendSocket.setSoTimeout(5000);		// we configure the timeout of the reading

                // Up to three attempts, each waiting 5 seconds. A reply starting OPOK,OPS1 ends
                // the loop early. A reply with any other prefix uses up an attempt, and if the
                // third attempt also returns one, the code falls through to the alert below.
                for(int i=1;i<=3;i++){
                    try{
                        byte[] bytesMsg = "OPS1/".getBytes();
                        sendSocket.send(new DatagramPacket(bytesMsg, bytesMsg.length, ia, 6653));
                        sendSocket.receive(dp);      		// we receive the response
                        // Strips the trailing slash before the prefix test.
                        resp=new String(dp.getData(),0,dp.getLength()-1);//we delete the /
                        if(resp.startsWith("OPOK,OPS1"))break;
                    }catch(SocketTimeoutException e){
                        // A timeout on the third attempt sends IMP_CONNECT and returns null, even
                        // when earlier attempts received non-OK replies.
                        if(i==3){
                            h.sendEmptyMessage(Constants.IMP_CONNECT);
                            return null;
                        }
                    }
                }


			} catch (UnknownHostException e1) {
				e1.printStackTrace();
                h.sendEmptyMessage(Constants.IMP_CONNECT);
				return null;
			} catch (SocketException e) {
				e.printStackTrace();
                h.sendEmptyMessage(Constants.IMP_CONNECT);
                return null;
			} catch (IOException e) {
				e.printStackTrace();
                h.sendEmptyMessage(Constants.IMP_CONNECT);
                return null;
			} catch (Exception e) {
				e.printStackTrace();
                h.sendEmptyMessage(Constants.APP_ERROR);
                return null;
			} finally {
				if (sendSocket != null) sendSocket.close();
			}

			if (resp==null) {// If nothing is returned...
                h.sendEmptyMessage(Constants.IMP_CONNECT);
                return null;
            }else if(!resp.startsWith("OPOK,OPS1")){
				// We send an error message
				Message m = new Message();
				// A reply that never matched the OK prefix is shown as an alert with the op_err
				// text.
				m.obj = context.getString(R.string.op_err);
				m.what=Constants.SHOW_ALERTBOX;
				h.sendMessage(m);
                return null;
			}else{				// If the result is ok

				try{
				String[] splittedResp = resp.split(",");
						// In the OPS1 reply, installation ids A and B are fields 7 and 8. A short
						// or non-numeric reply shows the same alert.
						intA=Integer.parseInt(splittedResp[7]);		// We get the ID A and the ID B
						intB=Integer.parseInt(splittedResp[8]);
				}catch (Exception e) {
					// We send an error message
					Message m = new Message();
					m.obj = context.getString(R.string.op_err);
					m.what=Constants.SHOW_ALERTBOX;
					h.sendMessage(m);
                    return null;
				}
			}

		}

		// The ids are still -1 only on the broadcast path, whose message carries id A and id B in
		// fields 1 and 2. A non-numeric field there returns null without telling the handler.
		if (intA<0||intB<0){
			String[] splittedResp = resp.split(",");
			try{
			intA=Integer.parseInt(splittedResp[1]);
			intB=Integer.parseInt(splittedResp[2]);
			}catch(NumberFormatException e){
				return null;
			}
		}// If there has not been a registration, we then get the IDs

		  // Creamos los datos de nuestra conexion con respecto al servidor
		  try{
			    // Builds the first General row: the ids, the controller address, port 6653, the
			    // default installation password, zeroed program sync ids and every password prompt
			    // turned on.
			    ContentValues cv=new ContentValues();

				cv.put("instalationIdA", intA);
				cv.put("instalationIdB", intB);
				cv.put("mainUrl", serverAddress);
				cv.put("mainPort", 6653);
				cv.put("instalationPassword", "nexho");
				cv.put("programsClimaSyncId", 0);
				cv.put("programsCargasSyncId", 0);
				cv.put("programsLucesSyncId", 0);
				cv.put("programsPersianasSyncId", 0);

				cv.put("requestPasswdInConfiguration", true);
				cv.put("requestPasswdInModuleConf", true);
				cv.put("requestPasswdInSceneConf", true);
				cv.put("requestPasswdInSecurityActivation", true);
				cv.put("requestPasswdInSensorConf", true);

				application.getDb().insert("General", null, cv);
				
			  } catch (Exception e) {
				e.printStackTrace();
                h.sendEmptyMessage(Constants.APP_ERROR);
				return null;
			  }
		  
		// The same address and port also go to shared preferences as mainUrl and mainPort.
		SharedPreferences preferences=Prefs.get(context);
		SharedPreferences.Editor mEditor = preferences.edit();			// We get an editor for editing the Shared Preference
		mEditor.putString("mainUrl", serverAddress);
		mEditor.putInt("mainPort",6653);

		mEditor.commit() ;

		try {
			
			// A failure to resolve the address is only printed, and the address is still returned.
			application.setConnectionAddress(serverAddress,6653,UDPConnection.ConnType.LAN);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		SharedPreferences.Editor edit = Prefs.get(context).edit();
		// -1 makes updateTableModule ask the controller for the heating units again on the next
		// clone.
		edit.putInt("heating_units", -1);//reinicio de la unidad de clima
		edit.commit();
        // The same editor is reused, so this second commit stores heating_current_power as 0.
        edit.putInt("heating_current_power", 0);
        edit.commit();

		return serverAddress;
	}

	/**
	 * Applies the cached arrays to General, Zone, Module, ZoneLoad, ModuleLoad, Favorites,
	 * FavoritesLoad and SecurityModule in that order, inside one transaction. General goes first,
	 * and that step also sets tempSyncID and the idA, idB and idU preferences.
	 */
	public boolean setCurrentStatus(){

		try{
		      
			application.getDb().beginTransaction();
			
			// Returning before setTransactionSuccessful makes endTransaction in finally roll back
			// every step, including those that succeeded. Preferences written by
			// updateTableGeneral are not rolled back.
			if(!updateTableGeneral())return false;
			
			if(!updateTableZone())return false;
			
			if(!updateTableModule())return false;
			
			if(!updateTableZoneLoad())return false;
			
			if(!updateTableModuleLoad())return false;
			
			if(!updateTableFavorites())return false;
			
			if(!updateTableFavoritesLoad())return false;
			
			if(!updateTableSecurityModule())return false;
		  	 
			// Marks the transaction for commit; the commit itself happens in endTransaction.
			application.getDb().setTransactionSuccessful();

			return true;
		   
		}catch(Exception e){
			// Exceptions from parsing, or from a per-zone array shorter than zones, land here and
			// also roll back.
			e.printStackTrace();
			
			return false;

		}finally{
		    application.getDb().endTransaction();
		}
	}
	
	/**
	 * Each setter ignores null, so each cached array keeps its last assigned value, which starts
	 * as an empty array.
	 */
	private void setGeneral(String[] current){
		if(current!=null){
			general=current;
		}
	}

	private void setZones(String[] current){
		if(current!=null){
			this.zones=current;
		}
	}

	private void setTempModules(String[] current){
		if(current!=null){
			this.tempModules=current;
		}
	}

	private void setLightModules(String[] current){
		if(current!=null){
			this.lightModules=current;
		}
	}

	private void setBlindModules(String[] current){
		if(current!=null){
			this.blindModules=current;
		}
	}

	private void setZoneLoads(String[] current){
		if(current!=null){
			this.zoneLoads=current;
		}
	}

	private void setModuleLoads(String[] current){
		if(current!=null){
			this.moduleLoads=current;
		}
	}

	private void setPresenceModules(String[] current){
		if(current!=null){
			this.presenceModules=current;
		}
	}

	private void setFloodModules(String[] current){
		if(current!=null){
			this.floodModules=current;
		}
	}

	private void setFireModules(String[] current){
		if(current!=null){
			this.fireModules=current;
		}
	}

	private void setGasModules(String[] current){
		if(current!=null){
			this.gasModules=current;
		}
	}

	private void setGeneric1(String[] current){
		if(current!=null){
			this.generic1=current;
		}
	}

	private void setGeneric2(String[] current){
		if(current!=null){
			this.generic2=current;
		}
	}

	private void setGeneric3(String[] current){
		if(current!=null){
			this.generic3=current;
		}
	}

	private void setGeneric4(String[] current){
		if(current!=null){
			this.generic4=current;
		}
	}

	private void setGeneric5(String[] current){
		if(current!=null){
			this.generic5=current;
		}
	}

	private void setGeneric6(String[] current){
		if(current!=null){
			this.generic6=current;
		}
	}

    /**
     * Stores the given list itself; op 40 then appends to it.
     */
    private void setIpCameras(List<String> ipCameras)
    {
    	this.ipCameras=ipCameras;
    }
    private void setCameraZones(List<String> cameraZones)
    {
    	this.cameraZones=cameraZones;
    }
    
	/**
	 * Parses every element. An empty or non-numeric element throws NumberFormatException to the
	 * caller.
	 */
	private int[] stringArrayToNumberArray(String[] sArray)throws NumberFormatException{
		int length=sArray.length;
		int[] iArray=new int[length];
		for(int i=0;i<length;i++){
				iArray[i]=Integer.parseInt(sArray[i]);
		}
		return iArray;
	}
	
	/**
	 * Reads the synchronization id and installation ids from the op 1 fields. It updates every
	 * General row with ids A, B and U, inserting a row when none exists, and saves the ids as
	 * strings in preferences. Returns false for missing or non-numeric fields or a failed insert.
	 */
	public boolean updateTableGeneral(){

		if(general==null)return false;

		String table="General";
        int idu0, idu1, idu2, idu;
		
		try{

			ContentValues cv=new ContentValues();

            // Index 1 because general[0] is the empty field before the first comma.
            this.tempSyncID=Integer.parseInt(general[1]);

            idu0 = Integer.parseInt(general[8]);
            idu1 = Integer.parseInt(general[9]);
            idu2 = Integer.parseInt(general[10]);
            // idU packs three bytes, lowest first: fields 8, 9 and 10 holding 3, 2 and 1 give 3 +
            // (2<<8) + (1<<16) = 66051.
            idu = (idu2 << 16) + (idu1 << 8) + idu0;
			
            cv.put("instalationIdA", Integer.parseInt(general[6]));
            cv.put("instalationIdB", Integer.parseInt(general[7]));
            cv.put("instalationIdU", idu);
            
            // update with no where clause touches every row. Zero rows means the table is empty,
            // so a row is inserted instead.
            if(application.getDb().update(table,cv, null, null)<=0){
            	
            	if(application.getDb().insertOrThrow(table, null, cv)<0)return false;
            }
            
        } catch (Exception e) {
			e.printStackTrace();
			
			return false;
		}

        //actualizacion a Shared Preferences
        SharedPreferences prefs=Prefs.get(context);
        SharedPreferences.Editor mEditor=prefs.edit();
        // Parsing and converting back normalizes the text, so 007 is stored as 7.
        mEditor.putString("idA", String.valueOf(Integer.parseInt(general[6])));
        mEditor.putString("idB", String.valueOf(Integer.parseInt(general[7])));
        mEditor.putString("idU", String.valueOf(idu));
        mEditor.commit();
		
		return true;
	}

	/**
	 * Adds each server zone identifier that is missing from the Zone table; existing rows, and
	 * zones not on the server, are kept. Returns false for non-numeric identifiers, for an
	 * identifier above 120 when the table already has zones, or for any database error.
	 */
	public boolean updateTableZone(){

		if(zones==null)return true;
				
		String table="Zone";
	        
		boolean endDbArray;
		mCursor=null;
		
		int length=zones.length;
		int[] zonesInServer;
		
		try{
			zonesInServer=stringArrayToNumberArray(zones);
		}catch(NumberFormatException e){
			e.printStackTrace();
			return false;
		}
		
		int[] zonesInDB;
		
		try{

			String[] columns = new String[]{"identifier"};
			
			// Orders by the first result column, ascending.
			mCursor=application.getDb().query(table, columns, null, null, null, null, "1 ASC");
			
			// Reads up to 120 stored identifiers. Empty slots stay 0, which the checks below treat
			// as the end of the stored list.
			zonesInDB=getIntArray(120,0);
				
			
			// A first slot of 0 means there are no stored zones, so every server zone is inserted
			// and named by its position: identifiers 4 and 9 become Z1 and Z2.
			if(zonesInDB[0]<=0){
					
				//la base de datos no tiene zonas
				for(int i=0;i<length;i++){
					
					ContentValues cv=new ContentValues();
					
					cv.put("identifier",zonesInServer[i]);
					cv.put("name","Z"+String.valueOf(i+1));
					
					if(application.getDb().insertOrThrow(table, null, cv)<0)return false;
	        	
				}
				
			}else{//insertar las zonas que falten

				int i,j;
					
				endDbArray=false;
				
				// Otherwise each server zone is searched for in the stored list, and a new one is
				// named by its identifier, so zone 9 becomes Z9.
				for(i=0;i<length;i++){
					
					//comprobamos que ya tenemos estas zonas
					for(j=0;j<120;j++){
						// Example: stored 1, 2, 5 and server zone 3. Slots 0 to 2 do not match and
						// slot 3 is 0, so endDbArray is set and zone 3 is inserted.
						if(zonesInDB[j]<=0){
							endDbArray=true;
							break;
						}
						if(zonesInDB[j]==zonesInServer[i])break;
					}

					// j==120 covers a full stored list with no match.
					if(j==120||endDbArray){//no se ha encontrado una coincidencia
						
						int zoneId=zonesInServer[i];

						if(zoneId>120)return false;
						ContentValues cv = new ContentValues();
                        cv.put("identifier",zoneId);
                        cv.put("name","Z"+String.valueOf(zoneId));

                        if(application.getDb().insertOrThrow(table, null, cv)<0)return false;
						
						// Reset so the search for the next server zone starts clean.
						endDbArray=false;
						
					}
					
				}
				
			}
			
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
		return true;

	}

	/**
	 * Rebuilds the Module table. All rows are deleted; then, for zone position i, it inserts
	 * tempModules[i] climate rows, lightModules[i] lighting rows and blindModules[i] blind rows
	 * for that zone. While the heating_units preference is -1, it also asks the controller for the
	 * heating units through the first climate module that answers.
	 */
	public boolean updateTableModule(){

		String table="Module";

		// The delete comes before the zones check, so an empty zone list leaves Module empty.
		application.getDb().delete(table, null, null);

		if(zones==null)return true;
		
		int zonesLength=zones.length;

        SharedPreferences prefs=Prefs.get(context);
        // -1, the value startInitialInstallation writes, means the units are not known yet.
        int units = prefs.getInt("heating_units", -1);
        boolean heatingUnitFlag;

        if (units==-1) heatingUnitFlag = false;
        else heatingUnitFlag=true;

        for(int i=0;i<zonesLength;i++){

			int zoneID=Integer.parseInt(zones[i]);


            if(tempModules!=null){
                // Each count array must be at least as long as zones. A shorter one throws, and
                // setCurrentStatus rolls back.
                for(int j=0;j<Integer.parseInt(tempModules[i]);j++){

                    ContentValues cv = new ContentValues();
                    cv.put("moduleType", Constants.CLIMATIZACION_CODE);
                    cv.put("associatedZone", zoneID);

                    if(application.getDb().insertOrThrow(table, null, cv)<0)return false;

                    // Asks at most once per clone. The flag turns true after the first reply of
                    // any kind and stays false while replies are null, so the next climate module
                    // gets asked.
                    if(!heatingUnitFlag){
                        //obtener Unidades de clima
                        //R#zone#module#0#0*?E#1#224/
                        //al detectar que son unidades, volvemos a poner heatingUnitFlag = true

                        String msg = "R#"+zoneID+"#"+(j+1)+"#0#0*?E#1#"+224+"/";

                        // Query for this zone and module number j+1; zone 4 and its first module
                        // give R#4#1#0#0*?E#1#224/. It is sent while the database transaction is
                        // still open.
                        String resp = application.getConnection().sendDataAndRcvResp(msg,Constants.RETRIES,Constants.TIMEOUT_5);

                        if(resp!=null){

                            Constants.ServerRespCode code = DirectMessage.getRespCode(resp);
                            // 39 is stored when the reply is not OK_PARAM or its parameter is not
                            // an integer.
                            int value = 39;//default value

                            switch(code){

                                case OK_PARAM:

                                    // The parameter is the text after the first OK and comma in
                                    // the reply.
                                    String param = resp.substring(resp.indexOf("OK,")+"OK,".length());
                                    try{

                                        value = Integer.parseInt(param);

                                    }catch(NumberFormatException e){
                                        Log.e(LOG_TAG,"Error al parsear el entero que indica el tipo de unidades de clima",e);
                                    }

                                    break;

                                default:

                                    break;

                            }

                            // Stored in the same preferences read above, so later clones skip the
                            // query.
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putInt("heating_units", value);
                            edit.commit();

                            heatingUnitFlag=true;

                        }

                    }
                }
            }

			if(lightModules!=null){
				for(int j=0;j<Integer.parseInt(lightModules[i]);j++){

					ContentValues cv = new ContentValues();
					cv.put("moduleType", Constants.ILUMINACION_CODE);
					cv.put("associatedZone", zoneID);

					if(application.getDb().insertOrThrow(table, null, cv)<0)return false;

				}
			}

			if(blindModules!=null){
				for(int j=0;j<Integer.parseInt(blindModules[i]);j++){

					ContentValues cv = new ContentValues();
					cv.put("moduleType", Constants.PERSIANAS_CODE);
					cv.put("associatedZone", zoneID);

					if(application.getDb().insertOrThrow(table, null, cv)<0)return false;

				}
			}
		}
		return true;
	}

	/**
	 * Same merge as updateTableZone, for the ZoneLoad table and zoneLoads. Names are C plus
	 * position for an empty table and C plus identifier otherwise, and identifiers have no upper
	 * limit.
	 */
	public boolean updateTableZoneLoad(){

		if(zoneLoads==null)return true;
		
		String table="ZoneLoad";
        
		boolean endDbArray;
		mCursor=null;
		
		int length=zoneLoads.length;
		int[] zoneLoadsInServer;
		
		try{
			zoneLoadsInServer=stringArrayToNumberArray(zoneLoads);
		}catch(NumberFormatException e){
			e.printStackTrace();
			return false;
		}
		
		int[] zoneLoadsInDB;
		
		try{
			
			String[] columns = new String[]{"identifier"};
			
			mCursor=application.getDb().query(table, columns, null, null, null, null, "1 ASC");
			
			zoneLoadsInDB=getIntArray(120,0);
				
			if(zoneLoadsInDB[0]<=0){
					
				//la base de datos no tiene zonas
				for(int i=0;i<length;i++){
					
					ContentValues cv=new ContentValues();
					
					cv.put("identifier",zoneLoadsInServer[i]);
					// Empty table: identifiers 3 and 7 become C1 and C2.
					cv.put("name","C"+String.valueOf(i+1));
					
					if(application.getDb().insertOrThrow(table, null, cv)<0)return false;
	        	
				}
				
			}else{//insertar las zonas que falten
				
				int i,j;
					
				endDbArray=false;
				
				for(i=0;i<length;i++){
					
					//comprobamos que ya tenemos estas zonas
					for(j=0;j<120;j++){
						if(zoneLoadsInDB[j]<=0){
							endDbArray=true;
							break;
						}
						if(zoneLoadsInDB[j]==zoneLoadsInServer[i])break;
					}

					if(j==120||endDbArray){//no se ha encontrado una coincidencia
						
						int zoneId=zoneLoadsInServer[i];
						
						ContentValues cv = new ContentValues();
	                    
	                    cv.put("identifier",zoneId);
	                    // Existing table: a missing load zone 7 is inserted as C7.
	                    cv.put("name","C"+String.valueOf(zoneId));
	                    
						if(application.getDb().insertOrThrow(table, null, cv)<0)return false;
						
						endDbArray=false;
						
					}
					
				}
				
			}
			
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
		return true;

	}

	/**
	 * Rebuilds ModuleLoad: deletes every row, then inserts moduleLoads[i] load modules for load
	 * zone zoneLoads[i]. moduleLoads must be at least as long as zoneLoads, or the transaction
	 * rolls back.
	 */
	public boolean updateTableModuleLoad(){

		String table="ModuleLoad";

		application.getDb().delete(table, null, null);

		if(moduleLoads==null||zoneLoads==null)return true;

		int zoneLoadLength=zoneLoads.length;

		for(int i=0;i<zoneLoadLength;i++){

			int ZoneLoadID=Integer.parseInt(zoneLoads[i]);

				// The count is parsed again at each loop test; a count of 0 inserts nothing for
				// that load zone.
				for(int j=0;j<Integer.parseInt(moduleLoads[i]);j++){

					ContentValues cv = new ContentValues();
					cv.put("moduleType", Constants.CARGAS_CODE);
					cv.put("associatedZone", ZoneLoadID);

					if(application.getDb().insertOrThrow(table, null, cv)<0)return false;

				}

		}

		return true;
	}
	
	/**
	 * Only clears Favorites; nothing in this class refills it, and the result is always true.
	 */
	public boolean updateTableFavorites(){

		String table="Favorites";
		
        application.getDb().delete(table, null, null);
        
        return true;
	}
	
    /**
     * Only clears FavoritesLoad, with the same always-true result.
     */
    public boolean updateTableFavoritesLoad(){

    	String table="FavoritesLoad";
		
        application.getDb().delete(table, null, null);
		
        return true;
	}
    
    /**
     * For each zone position and each of the ten sensor arrays, a state of 1 to 3 updates the
     * state of the existing sensor row for that zone and type, or inserts one with a localized
     * name; any other state deletes the row. An update that matches no row returns false and rolls
     * back the transaction.
     */
    public boolean updateTableSecurityModule(){
  
    	String table="SecurityModule";
    	
    	if(zones==null)return true;
   	
   		int zonesLength=zones.length;


	for(int i=0;i<zonesLength;i++){
			
		ContentValues cv;
		
		int state;
		// Zone identifiers and sensor arrays are matched by position, so each sensor array must be
		// at least as long as zones.
		int ZoneID=Integer.parseInt(zones[i]);
		String where;
		
		if(presenceModules!=null){

			cv = new ContentValues();
			where="associatedZone="+String.valueOf(ZoneID)+" AND moduleType"
			+"="+String.valueOf(211);
			
			// Example: presenceModules[2] = 2 updates or creates the presence row for zones[2]
			// with state 2, while a value of 0 deletes it.
			state=Integer.parseInt(presenceModules[i]);
			if(state>0&&state<=3){
			     	
				cv.put("state", state);
			     	
			     	// The cursor is used only to test whether a matching row exists.
			     	if(mCursor!=null&&!mCursor.isClosed())mCursor.close();
			     	mCursor=application.getDb().query(table, null, where, null, null, null, null);
			     	
			     	if(mCursor.moveToFirst()){
				     	//existe
				     	if(application.getDb().update(table, cv, where, null)<1){
				     		return false;
				     	}
				 	}else{
				 		//no existe
				 		
				 		cv.put("moduleType", Constants.PRESENCIA_CODE);
				 		// The type is written from the Constants code while the lookup filters on
				 		// the literal type number, so the two must be equal for a later clone to
				 		// find this row.
				 		cv.put("associatedZone", ZoneID);
				     	cv.put("name",application.getString(R.string.sensor_presence));
				     	
				     	if(application.getDb().insertOrThrow(table, null, cv)<0)return false;
				 		
				 	}
			     	
			}else{
			    //habra que eliminar
			    application.getDb().delete(table, where, null);
			}
		}
		
		// Flood sensors, type 212, handled by the same rules as presence.
		if(floodModules!=null){

			cv = new ContentValues();
			where="associatedZone="+String.valueOf(ZoneID)+" AND moduleType"
			+"="+String.valueOf(212);
					     	
			state=Integer.parseInt(floodModules[i]);
			if(state>0&&state<=3){
					     	
				cv.put("state", state);       	
			     	
			    if(mCursor!=null&&!mCursor.isClosed())mCursor.close();
			    mCursor=application.getDb().query(table, null, where, null, null, null, null);
			     	
			     	if(mCursor.moveToFirst()){
				     	//existe
				     	if(application.getDb().update(table, cv, where, null)<1){
				     		return false;
				     	}
				 	}else{
				 		//no existe
				 		
				 		cv.put("moduleType", Constants.INUNDACION_CODE);
				 		cv.put("associatedZone", ZoneID);
				     	cv.put("name",application.getString(R.string.sensor_flooding));
				     	
				     	if(application.getDb().insertOrThrow(table, null, cv)<0)return false;
				 		
				 	}
			     	
			}else{
			    //habra que eliminar
			    application.getDb().delete(table, where, null);
			}
		}
		
		// Fire sensors, type 213.
		if(fireModules!=null){

			cv = new ContentValues();
			where="associatedZone="+String.valueOf(ZoneID)+" AND moduleType"
			+"="+String.valueOf(213);
			
			state=Integer.parseInt(fireModules[i]);
			if(state>0&&state<=3){
			     	
				cv.put("state", state);       	
			     	
			     	if(mCursor!=null&&!mCursor.isClosed())mCursor.close();
			     	mCursor=application.getDb().query(table, null, where, null, null, null, null);
			     	
			     	if(mCursor.moveToFirst()){
				     	//existe
				     	if(application.getDb().update(table, cv, where, null)<1){
				     		return false;
				     	}
				 	}else{
				 		//no existe
				 		
				 		cv.put("moduleType", Constants.INCENDIO_CODE);
				 		cv.put("associatedZone", ZoneID);
				     	cv.put("name",application.getString(R.string.sensor_fire));
				     	
				     	if(application.getDb().insertOrThrow(table, null, cv)<0)return false;
				 		
				 	}
			     	
			}else{
			    //habra que eliminar
			    application.getDb().delete(table, where, null);
			}
		}
		
		// Gas sensors, type 214.
		if(gasModules!=null){

			cv = new ContentValues();
			where="associatedZone="+String.valueOf(ZoneID)+" AND moduleType"
			+"="+String.valueOf(214);
			
			state=Integer.parseInt(gasModules[i]);
			if(state>0&&state<=3){
			     	
				cv.put("state", state);       	
			     	
			     	if(mCursor!=null&&!mCursor.isClosed())mCursor.close();
			     	mCursor=application.getDb().query(table, null, where, null, null, null, null);
			     	
			     	if(mCursor.moveToFirst()){
				     	//existe
				     	if(application.getDb().update(table, cv, where, null)<1){
				     		return false;
				     	}
				 	}else{
				 		//no existe
				 		
						cv.put("moduleType", Constants.GAS_CODE);
						cv.put("associatedZone", ZoneID);
				     	cv.put("name",application.getString(R.string.sensor_gas));
				     	
				     	if(application.getDb().insertOrThrow(table, null, cv)<0)return false;
				 		
				 	}
			     	
			}else{
			    //habra que eliminar
			    application.getDb().delete(table, where, null);
			}
		}
		
		// Generic sensor 1, type 225. Generic sensors 2 to 6 follow with types 226 to 230 and
		// names from sensor_generec2 to sensor_generec6.
		if(generic1!=null){

			cv = new ContentValues();
			where="associatedZone="+String.valueOf(ZoneID)+" AND moduleType"
			+"="+String.valueOf(225);
			
			state=Integer.parseInt(generic1[i]);
			if(state>0&&state<=3){
			     	
				cv.put("state", state);       	
			     	
			     	if(mCursor!=null&&!mCursor.isClosed())mCursor.close();
			     	mCursor=application.getDb().query(table, null, where, null, null, null, null);
			     	
			     	if(mCursor.moveToFirst()){
				     	//existe
				     	if(application.getDb().update(table, cv, where, null)<1){
				     		return false;
				     	}
				 	}else{
				 		//no existe
				 		
						cv.put("moduleType", Constants.GENERIC1);
						cv.put("associatedZone", ZoneID);
				     	cv.put("name",application.getString(R.string.sensor_generec1));
				     	
				     	if(application.getDb().insertOrThrow(table, null, cv)<0)return false;
				 		
				 	}
			     	
			}else{
			    //habra que eliminar
			    application.getDb().delete(table, where, null);
			}
		}
		
		// Generic sensor 2, type 226.
		if(generic2!=null){

			cv = new ContentValues();
			
			where="associatedZone="+String.valueOf(ZoneID)+" AND moduleType"
			+"="+String.valueOf(226);
			
			state=Integer.parseInt(generic2[i]);
			if(state>0&&state<=3){
			     	
				cv.put("state", state);       	
			     	
			     	if(mCursor!=null&&!mCursor.isClosed())mCursor.close();
			     	mCursor=application.getDb().query(table, null, where, null, null, null, null);
			     	
			     	if(mCursor.moveToFirst()){
				     	//existe
				     	if(application.getDb().update(table, cv, where, null)<1){
				     		return false;
				     	}
				 	}else{
				 		//no existe
				 		
						cv.put("moduleType", Constants.GENERIC2);
						cv.put("associatedZone", ZoneID);
				     	cv.put("name",application.getString(R.string.sensor_generec2));
				     	
				     	if(application.getDb().insertOrThrow(table, null, cv)<0)return false;
				 		
				 	}
			     	
			}else{
			    //habra que eliminar
			    application.getDb().delete(table, where, null);
			}
		}
		
		// Generic sensor 3, type 227.
		if(generic3!=null){

			cv = new ContentValues();
			
			where="associatedZone="+String.valueOf(ZoneID)+" AND moduleType"
			+"="+String.valueOf(227);
			
			state=Integer.parseInt(generic3[i]);
			if(state>0&&state<=3){
			     	
				cv.put("state", state);       	
			     	
			     	if(mCursor!=null&&!mCursor.isClosed())mCursor.close();
			     	mCursor=application.getDb().query(table, null, where, null, null, null, null);
			     	
			     	if(mCursor.moveToFirst()){
				     	//existe
				     	if(application.getDb().update(table, cv, where, null)<1){
				     		return false;
				     	}
				 	}else{
				 		//no existe
				 		
						cv.put("moduleType", Constants.GENERIC3);
						cv.put("associatedZone", ZoneID);
				     	cv.put("name",application.getString(R.string.sensor_generec3));
				     	
				     	if(application.getDb().insertOrThrow(table, null, cv)<0)return false;
				 		
				 	}
			     	
			}else{
			    //habra que eliminar
			    application.getDb().delete(table, where, null);
			}
		}
		
		// Generic sensor 4, type 228.
		if(generic4!=null){

			cv = new ContentValues();
			
			where="associatedZone="+String.valueOf(ZoneID)+" AND moduleType"
			+"="+String.valueOf(228);
			
			state=Integer.parseInt(generic4[i]);
			if(state>0&&state<=3){
			     	
				cv.put("state", state);       	
			     	
			     	if(mCursor!=null&&!mCursor.isClosed())mCursor.close();
			     	mCursor=application.getDb().query(table, null, where, null, null, null, null);
			     	
			     	if(mCursor.moveToFirst()){
				     	//existe
				     	if(application.getDb().update(table, cv, where, null)<1){
				     		return false;
				     	}
				 	}else{
				 		//no existe
				 		
						cv.put("moduleType", Constants.GENERIC4);
						cv.put("associatedZone", ZoneID);
				     	cv.put("name",application.getString(R.string.sensor_generec4));
				     	
				     	if(application.getDb().insertOrThrow(table, null, cv)<0)return false;
				 		
				 	}
			     	
			}else{
			    //habra que eliminar
			    application.getDb().delete(table, where, null);
			}
		}
		
		// Generic sensor 5, type 229.
		if(generic5!=null){

			cv = new ContentValues();
			
			where="associatedZone="+String.valueOf(ZoneID)+" AND moduleType"
			+"="+String.valueOf(229);
			
			state=Integer.parseInt(generic5[i]);
			if(state>0&&state<=3){
			     	
				cv.put("state", state);       	
			     	
			     	if(mCursor!=null&&!mCursor.isClosed())mCursor.close();
			     	mCursor=application.getDb().query(table, null, where, null, null, null, null);
			     	
			     	if(mCursor.moveToFirst()){
				     	//existe
				     	if(application.getDb().update(table, cv, where, null)<1){
				     		return false;
				     	}
				 	}else{
				 		//no existe
				 		
						cv.put("moduleType", Constants.GENERIC5);
						cv.put("associatedZone", ZoneID);
				     	cv.put("name",application.getString(R.string.sensor_generec5));
				     	
				     	if(application.getDb().insertOrThrow(table, null, cv)<0)return false;
				 		
				 	}
			     	
			}else{
			    //habra que eliminar
			    application.getDb().delete(table, where, null);
			}
		}
		
		// Generic sensor 6, type 230, the last of the ten sensor arrays for this zone.
		if(generic6!=null){

			cv = new ContentValues();
			
			where="associatedZone="+String.valueOf(ZoneID)+" AND moduleType"
			+"="+String.valueOf(230);
			
			state=Integer.parseInt(generic6[i]);
			if(state>0&&state<=3){
			     	
				cv.put("state", state);       	
			     	
			     	if(mCursor!=null&&!mCursor.isClosed())mCursor.close();
			     	mCursor=application.getDb().query(table, null, where, null, null, null, null);
			     	
			     	if(mCursor.moveToFirst()){
				     	//existe
				     	if(application.getDb().update(table, cv, where, null)<1){
				     		return false;
				     	}
				 	}else{
				 		//no existe
				 		
						cv.put("moduleType", Constants.GENERIC6);
						cv.put("associatedZone", ZoneID);
						cv.put("name",application.getString(R.string.sensor_generec6));
				     	
				     	if(application.getDb().insertOrThrow(table, null, cv)<0)return false;
				 		
				 	}
			     	
			}else{
			    //habra que eliminar
			    application.getDb().delete(table, where, null);
			}
		}
			
		}
		
		// Reached after every zone and sensor type was processed without a failed update or
		// insert.
		return true;
    }

}
