/*
 * Builds the text frames sent to the home server for climate, load, lighting and blind modules,
 * and converts between server values and display text. Each instance holds a zone, a module index,
 * a module type and a command. The query and order constructors build mMessageString at once,
 * while the full constructor stores a given string as it is. createQueryMessage and
 * createOrderMessage rebuild the string from the current fields, so setter changes reach the
 * string only after one of them runs. Static helpers map reply strings to ServerRespCode, turn
 * replies and commands into display text, and convert percentages to and from the server's level
 * codes.
 */
package com.talvanix.farhodomotica.utils;

import com.talvanix.farhodomotica.utils.Constants.MessageType;
import com.talvanix.farhodomotica.utils.Constants.ServerRespCode;
import com.talvanix.farhodomotica.utils.dbentities.Zone;

public class DirectMessage {

	private static final String LOG_TAG = "DirectMessage";
	
	// ---- Atributos
	private int mCommand;
	/**
	 * Every frame reads mZone.getCode(), so a null zone throws for the four supported module
	 * types.
	 */
	private Zone mZone;
	private MessageType mMessageType;
	private int mModuleCount;
	private int mModuleType;
	/**
	 * Left null when the module type is not one of the four that have a frame format.
	 */
	private String mMessageString;

	// ---- Metodos

	/*--
	 * Constructor para los mensajes QUERY --*/
	public DirectMessage(int moduleCount, Zone zone, int moduleType) {

		// ---- Objectos
		this.mZone = zone;
		this.mModuleCount = moduleCount;
        this.mModuleType = moduleType;
		setMessageType(MessageType.QUERY);

		// Climate frames leave out the module-type field. With zone code 3 and count 2, climate
		// gives "D#3#2#0#0*?T/" and a load module gives "D#200#3#2#0#0*?N/".
		switch(mModuleType) {
			case Constants.CLIMATIZACION_CODE:
				this.mMessageString = "D#" + mZone.getCode() + "#" + mModuleCount + "#" + 0 + "#0*?T/";
				break;
			case Constants.CARGAS_CODE:
				this.mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#" + 0 + "#" + 0 + "*?N/";
				break;
			case Constants.ILUMINACION_CODE:
				this.mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#" + 0 + "#" + 0 + "*?N/";
				break;
			case Constants.PERSIANAS_CODE:
				this.mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#" + 0 + "#" + 0 + "*?N/";
				break;
			default:
				mMessageString = null;
		}
	}

	/*--
	 * Constructor para los mensajes ORDER --*/
	public DirectMessage(int moduleCount, Zone zone, int moduleType, int command) {

		// ---- Objectos
		this.mModuleCount = moduleCount;
		this.mZone = zone;
		this.mCommand = command;
        this.mModuleType = moduleType;

		setMessageType(MessageType.ORDER);

		switch(mModuleType){

			case Constants.CLIMATIZACION_CODE:
					// The command follows "*T" with no '#' separator, so command 21 for zone 3,
					// count 2 gives "D#3#2#0#0*T21/".
					this.mMessageString = "D#" + mZone.getCode() + "#" + mModuleCount + "#" + 0 + "#" + 0 + "*T" + mCommand + "/";
				break;
			case Constants.CARGAS_CODE:
			    // Loads send the raw command after "*Q#", so command 1 ends the frame with
			    // "*Q#1/".
			    this.mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#" + 0 + "#" + 0 + "*Q#" + mCommand + "/";
				break;
			case Constants.ILUMINACION_CODE:
					// For lighting the command is read as a percentage and converted, so 50
					// becomes level 10 and "*L#10/". A value that is not 0, 10, 20 and so on up to
					// 100 puts -1 in the frame.
					this.mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#" + 0 + "#" + 0 + "*L#"
										+ percentageToCode(mCommand) + "/";
				break;
			case Constants.PERSIANAS_CODE:
					// Blinds use the same conversion with "*M#", except that 100 maps to 15 and 0
					// to 5 instead of lighting's 1 and 2.
					this.mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#" + 0 + "#" + 0 + "*M#"
										+ percentageToCode(mCommand) + "/";
				break;
			default:
				mMessageString = null;
		}
	}

	/*--
	 * Constructor con todos los campos del mensaje --*/
	public DirectMessage(int index, Zone zone, int moduleType, int command,
			String message, MessageType messageType) {

		// No frame is built here, so the stored message may not match the other fields until a
		// create method is called.
		this.mZone = zone;
		this.mModuleCount = index;
        this.mModuleType = moduleType;
		this.mCommand = command;
		this.mMessageString = message;

		setMessageType(messageType);
	}

	/*--
	 * Metodo para crear el mensaje en formato QUERY --*/
	public String createQueryMessage() {

		// Uses the same format as the query constructor and returns the new string, but leaves
		// mMessageType unchanged.
		switch(mModuleType) {
			case Constants.CLIMATIZACION_CODE:
				this.mMessageString = "D#" + mZone.getCode() + "#" + mModuleCount + "#" + 0 + "#0*?T/";
				break;
			case Constants.CARGAS_CODE:
				this.mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#" + 0 + "#" + 0 + "*?N/";
				break;
			case Constants.ILUMINACION_CODE:
				this.mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#" + 0 + "#" + 0 + "*?N/";
				break;
			case Constants.PERSIANAS_CODE:
				this.mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#" + 0 + "#" + 0 + "*?N/";
				break;
			default:
				mMessageString = null;
		}

		return this.mMessageString;
	}

	/*--
	 * Metodo para crear el mensaje en formato ORDER --*/
	public void createOrderMessage() {

		// Returns nothing, so the result is read through getMessageString. The level code depends
		// on mModuleType at the time of the call.
		switch(mModuleType){

			case Constants.CLIMATIZACION_CODE:
				this.mMessageString = "D#" + mZone.getCode() + "#" + mModuleCount + "#" + 0 + "#" + 0 + "*T" + mCommand + "/";
				break;
			case Constants.CARGAS_CODE:
				this.mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#" + 0 + "#" + 0 + "*Q#" + mCommand + "/";
				break;
			case Constants.ILUMINACION_CODE:
				this.mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#" + 0 + "#" + 0 + "*L#"
										+ percentageToCode(mCommand) + "/";
				break;
			case Constants.PERSIANAS_CODE:
				this.mMessageString = "D#" + mModuleType + "#" + mZone.getCode() + "#" + mModuleCount + "#" + 0 + "#" + 0 + "*M#"
										+ percentageToCode(mCommand) + "/";
				break;
			default:
				mMessageString = null;
		}
	}

	/*--
	 * Metodo que devuelve el tipo de modulo a direccionar --*/
	public int getModuleType() {
		return mModuleType;
	}

	/*--
	 * Metodo que cambia el tipo de modulo a direccionar --*/
	public void setModuleType(int moduleType) {
		// Only the field changes, and mMessageString keeps its old frame until it is rebuilt.
		this.mModuleType = moduleType;
	}

	/*--
	 * Metodos GETTER / SETTER --*/
	public Zone getZone() {
		return mZone;
	}
	public void setZone(Zone zone) {
		this.mZone = zone;
	}
	public int getModuleCount() {
		return mModuleCount;
	}
	public void setModuleCount(int moduleCount) {
		this.mModuleCount = moduleCount;
	}
	public int getCommand() {
		return mCommand;
	}
	public void setCommand(int command) {
		this.mCommand = command;
	}
	public String getMessageString() {
		return mMessageString;
	}
	public void setMessageString(String mMessage) {
		this.mMessageString = mMessage;
	}

	/*--
	 * Metodo STATIC que devuelve el texto de una instruccion segun el tipo
	 * de modulo --*/
	public static String getTextualInstruction(int moduleType, int command, String units) {

		String instruction;

		switch (moduleType) {
			// CLIMATIZACION
			case Constants.CLIMATIZACION_CODE:
				instruction = (command == 0) ? "OFF" : String.valueOf(command)
						+ " \u00ba" + units;
				break;
			// CARGAS
			case Constants.CARGAS_CODE:
				switch (command) {
					case 1:
						instruction = "ON";
						break;
					default:
						instruction = "OFF";
				}
				break;
		// AGRUPACIONES
		default:
			// Any module type other than climate or load reads the command as a level code from
			// percentageToCode. Codes 1 and 15 both show "100 %", 2 shows "OFF" and 5 shows "0 %",
			// while unlisted codes such as 3 or 0 return null.
			switch (command) {
				case 1:
					instruction = "100 %";
					break;
				case 2:
					instruction = "OFF";
					break;
				case 5:
					instruction = "0 %";
					break;
				case 6:
					instruction = "10 %";
					break;
				case 7:
					instruction = "20 %";
					break;
				case 8:
					instruction = "30 %";
					break;
				case 9:
					instruction = "40 %";
					break;
				case 10:
					instruction = "50 %";
					break;
				case 11:
					instruction = "60 %";
					break;
				case 12:
					instruction = "70 %";
					break;
				case 13:
					instruction = "80 %";
					break;
				case 14:
					instruction = "90 %";
					break;
				case 15:
					instruction = "100 %";
					break;
				default:
					instruction = null;
				}
			}
		return instruction;
	}

	/*--
	 * Metodo STATIC que devuelve el texto a mostrar para una respuesta del
	 * servidor segun el tipo de modulo --*/
	public static String getValueToDisplayFromResp(int resp, int moduleType, int units) {

		String text;

		switch (moduleType) {
			// CLIMATIZACION
			case Constants.CLIMATIZACION_CODE:
				if ((units == Constants.HEATING_CL_FAHRENHEIT)
						|| (units == Constants.HEATING_XP_FAHRENHEIT)) {
					if (resp <= 32)
						text = "OFF";
					else {
						text = String.valueOf(resp) + " \u00baF";
					}
				} else {
					// Por defecto tratamos los valores en Celsius
					if (resp <= 0)
						text = "OFF";
					else
						text = String.valueOf(resp) + " \u00baC";
				}
				break;
			// CARGAS
			case Constants.CARGAS_CODE:
				switch (resp) {
					case 1:
						text = "ON";
						break;
					default:
						text = "OFF";
				}
				break;
		default:
		// Para el resto de módulos (persianas e iluminación)
			switch (resp) {
				case 0:
				case 2:
				case 4:
					if (moduleType == Constants.ILUMINACION_CODE)
						text = "OFF";
					else
						text = "0 %";
					break;
				case 1:
				case 3:
				case 100:
					text = "100 %";
					break;
				case 10:
					text = "10 %";
					break;
				case 20:
					text = "20 %";
					break;
				case 30:
					text = "30 %";
					break;
				case 40:
					text = "40 %";
					break;
				case 50:
					text = "50 %";
					break;
				case 60:
					text = "60 %";
					break;
				case 70:
					text = "70 %";
					break;
				case 80:
					text = "80 %";
					break;
				case 90:
					text = "90 %";
					break;
				default:
					text = resp + " %";
			}
		}
		
		return text;
	}

	/*--
	 * Obtencion del código de respuesta en enum. Si no se encuentra se supone
	 * un error. --*/
	public static ServerRespCode getRespCode(String response) {

		// The prefixes with a comma are checked first, because "OK,x" also starts with "OK". Both
		// "OK," and "OPOK," yield OK_PARAM, any unmatched reply yields OPER, and a null response
		// throws.
		ServerRespCode respCode = ServerRespCode.OPER;

		// ---- Respuestas que pueden llevar texto
		if (response.startsWith("OK,"))
			respCode = ServerRespCode.OK_PARAM;
		else if (response.startsWith("OPOK,"))
			respCode = ServerRespCode.OK_PARAM;

		// ---- Respuestas standar
		else if (response.startsWith("OK"))
			respCode = ServerRespCode.OK;
		else if (response.startsWith("OPOK"))
			respCode = ServerRespCode.OPOK;
		else if (response.startsWith("ER"))
			respCode = ServerRespCode.ER;
		// ---- OPER por defecto (else)
		else
			respCode = ServerRespCode.OPER;

		return respCode;		
	}


	/*--
	 * METODOS AUXILIARES --*/
	public int percentageToCode(int percentage) {
		
		// Same table as the static overload but keyed on this message's mModuleType. Only 0, 10,
		// 20 and so on up to 100 are mapped, and anything else, such as 55 or 110, returns -1.
		int code = -1;

		switch (percentage) {
		case 100:
			if (mModuleType == Constants.ILUMINACION_CODE)
				code = 1;
			else
				code = 15;
			break;
		case 90:
			code = 14;
			break;
		case 80:
			code = 13;
			break;
		case 70:
			code = 12;
			break;
		case 60:
			code = 11;
			break;
		case 50:
			code = 10;
			break;
		case 40:
			code = 9;
			break;
		case 30:
			code = 8;
			break;
		case 20:
			code = 7;
			break;
		case 10:
			code = 6;
			break;
		case 0:
			if (mModuleType == Constants.ILUMINACION_CODE)
				code = 2;
			else
				code = 5;
			break;
		}

		return code;
	}

	/*--
	 * Metodo STATIC para convertir los porcentajes en código que entiende
	 * el servidor --*/
	static public int percentageToCode(int percentage, int moduleType) {
		// Multiples of ten from 10 to 90 become 6 to 14. 100 becomes 1 for lighting and 15
		// otherwise, 0 becomes 2 for lighting and 5 otherwise, and unmapped values become -1.
		int code = -1;

		switch (percentage) {
		case 100:
			if (moduleType == Constants.ILUMINACION_CODE)
				code = 1;
			else
				code = 15;
			break;
		case 90:
			code = 14;
			break;
		case 80:
			code = 13;
			break;
		case 70:
			code = 12;
			break;
		case 60:
			code = 11;
			break;
		case 50:
			code = 10;
			break;
		case 40:
			code = 9;
			break;
		case 30:
			code = 8;
			break;
		case 20:
			code = 7;
			break;
		case 10:
			code = 6;
			break;
		case 0:
			if (moduleType == Constants.ILUMINACION_CODE)
				code = 2;
			else
				code = 5;
			break;
		}

		return code;
	}

	/*--
	 * Metodo STATIC para convertir el código que entiene el servidor en los
	 * porcentajes correspondientes. Funciona para las instrucciones en
	 * formato int, no para otro tipo de caracteres
	 * --*/
	public static int codeToPercentage(int code) {
		// Inverts percentageToCode, so code 10 gives 50. Both 1 and 15 give 100, both 2 and 5 give
		// 0, and any unknown code, including -1, also gives 0.
		int percentage;

		switch (code) {
		case 1:
			percentage = 100;
			break;
		case 15:
			percentage = 100;
			break;
		case 2:
			percentage = 0;
			break;
		case 5:
			percentage = 0;
			break;
		case 14:
			percentage = 90;
			break;
		case 13:
			percentage = 80;
			break;
		case 12:
			percentage = 70;
			break;
		case 11:
			percentage = 60;
			break;
		case 10:
			percentage = 50;
			break;
		case 9:
			percentage = 40;
			break;
		case 8:
			percentage = 30;
			break;
		case 7:
			percentage = 20;
			break;
		case 6:
			percentage = 10;
			break;
		default:
			percentage = 0;
			break;
		}
		return percentage;
	}

	/*--
	 * Definicion del tipo de mensaje y sus valores --*/
	public void setMessageType(MessageType type) {
		// Records the type only and does not rebuild mMessageString.
		this.mMessageType = type;
	}
	public MessageType getMessageType() {
		return mMessageType;
	}

}
// ------------------------ FIN de DirectMessage ------------------------
