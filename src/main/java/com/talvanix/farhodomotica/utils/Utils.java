/*
 * Turns numeric module commands into display text and answers device questions: Wi-Fi state,
 * screen size class and pixel-to-dp conversion. getActionAsString is the only instance method and
 * the only user of the stored Context; it builds its text from getTextualInstructionWithUnits and
 * wraps it in a localized template. The other methods are static and take their own Context.
 */
package com.talvanix.farhodomotica.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talvanix.farhodomotica.R;

import java.lang.reflect.Field;

public class Utils {

    /**
     * Used only by getActionAsString to read string resources; the static helpers do not touch it.
     */
    private Context context;

    public Utils(Context context){
        this.context = context;
    }

    /**
     * Blinds, lights and climate each wrap the command text in their own format string. Any other
     * module type ignores that text and yields only the on/off favourite string, chosen by
     * comparing instruction with LOAD_OFF.
     */
    public String getActionAsString(int modType, int instruction, int mHeatingUnits) {
        String action;
        String command = getTextualInstructionWithUnits(modType, instruction, mHeatingUnits);
        switch (modType) {
            case Constants.PERSIANAS_CODE:
                action = String.format(context.getString(R.string.blinds_to_string_value), command);
                break;
            case Constants.ILUMINACION_CODE:
                action = String.format(context.getString(R.string.ligths_to_string_value), command);
                break;
            case Constants.CLIMATIZACION_CODE:
                action = String.format(context.getString(R.string.temp_to_string_value_no_c), command);
                break;
            default:
                if (instruction == Constants.LOAD_OFF)
                    action = context.getString(R.string.fav_load_off);
                else
                    action = context.getString(R.string.fav_load_on);
                break;
        }
        return action;
    }

    /**
     * Decodes a raw instruction by module family. Loads and cameras give ON or OFF, climate gives
     * a temperature or OFF, and every other family uses the percentage table.
     */
    public static String getTextualInstructionWithUnits(int moduleType, int instruction, int heatingUnits) {
        String command;
        switch (moduleType) {
            // Only instruction 1 means ON here; any other value, including 0 or negatives, gives
            // OFF.
            case Constants.CARGAS_CODE:
            case Constants.CAMERA_CODE:
                switch (instruction) {
                    case 1:
                        command = "ON";
                        break;
                    default:
                        command = "OFF";
                        break;
                }
                break;
            case Constants.CLIMATIZACION_CODE:
                // In Fahrenheit mode 32 is the off value, while in Celsius mode 0 is. For example,
                // 72 gives "72 ºF" and 21 gives "21 ºC".
                if (heatingUnits == Constants.HEATING_CL_FAHRENHEIT
                        || heatingUnits == Constants.HEATING_XP_FAHRENHEIT) {
                    if (instruction == 32)
                        command = "OFF";
                    else
                        command = "" + instruction + " ºF";
                } else {
                    if (instruction == 0)
                        command = "OFF";
                    else
                        command = "" + instruction + " ºC";
                }
                break;
            default:
                // Instructions 5 to 14 map to (instruction - 5) * 10 percent, so 9 gives "40 %".
                // Both 1 and 15 give "100 %", 2 gives "OFF", and any unlisted code gives an empty
                // string.
                switch (instruction) {
                    case 1:
                        command = "100 %";
                        break;
                    case 2:
                        command = "OFF";
                        break;
                    case 5:
                        command = "0 %";
                        break;
                    case 6:
                        command = "10 %";
                        break;
                    case 7:
                        command = "20 %";
                        break;
                    case 8:
                        command = "30 %";
                        break;
                    case 9:
                        command = "40 %";
                        break;
                    case 10:
                        command = "50 %";
                        break;
                    case 11:
                        command = "60 %";
                        break;
                    case 12:
                        command = "70 %";
                        break;
                    case 13:
                        command = "80 %";
                        break;
                    case 14:
                        command = "90 %";
                        break;
                    case 15:
                        command = "100 %";
                        break;
                    default:
                        command = "";
                        break;
                }
                break;
        }

        return command;
    }

    /**
     * Looks up the Wi-Fi network through ConnectivityManager and returns false when no Wi-Fi info
     * exists, so a device without Wi-Fi reports not connected.
     */
    public static boolean isWifiConnected(Context context) {

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mWifi != null && mWifi.isConnected()) {

            return true;
        }
        return false;
    }

    public static boolean isXlargeScreen(Context context) {
        int screenSize = 1;

        try {
            Configuration conf = context.getResources().getConfiguration();
            // Reads Configuration.screenLayout by reflection. If this throws, screenSize keeps its
            // starting value of 1, which masks to SCREENLAYOUT_SIZE_SMALL, so the method returns
            // false.
            Field f = conf.getClass().getDeclaredField("screenLayout");
            screenSize = f.getInt(conf);

        } catch (Exception e) {
        }

        // The mask keeps only the size bits of screenLayout and drops the other layout flags
        // before comparing with XLARGE.
        return (screenSize & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Método que devuelve el tipo de pantalla, y sirve para poder discriminar en qué situaciones
     * mostrar los fragments. Los valores devueltos son los int de las constantes de Configuration:
     * 		SCREENLAYOUT_SIZE_LARGE, SCREENLAYOUT_SIZE_NORMAL, SCREENLAYOUT_SIZE_SMALL y SCREENLAYOUT_SIZE_XLARGE
     */
    public static int screenType(Context context) {
        // If the reflective read fails, this fallback of 1 makes the method return
        // SCREENLAYOUT_SIZE_SMALL.
        int screenSize = 1;

        try {
            Configuration conf = context.getResources().getConfiguration();
            Field f = conf.getClass().getDeclaredField("screenLayout");
            screenSize = f.getInt(conf);

        } catch (Exception e) {
        }

        return screenSize & Configuration.SCREENLAYOUT_SIZE_MASK;
    }


    /**
     * Divides by the display density, so 300 px at density 2.0 gives 150 dp. The result is a float
     * and is not rounded.
     */
    public static float pixelsToDip(int pixels, Context context) {
        float scale = context.getResources().getDisplayMetrics().density;

        return pixels / scale;
    }


}
