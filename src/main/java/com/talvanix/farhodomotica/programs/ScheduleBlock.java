package com.talvanix.farhodomotica.programs;

import com.talvanix.farhodomotica.utils.Constants;

import java.io.Serializable;

/**
 * One time block of a day's program: an instruction plus start and end times, each kept as an hour
 * and a minute.
 */
public class ScheduleBlock implements Serializable {

	private static final long serialVersionUID = 2L;

	private int id;
	public int moduleType, instruction;
	public boolean isDefined;
	public int initHour, initMinute, finishHour, finishMinute;

	// ///////// Constructors ///////////

	public ScheduleBlock(int id, int moduleType, int instructionResId) {
		this.id = id;
		this.moduleType = moduleType;
		instruction = instructionResId;
		isDefined = false;
	}

	public ScheduleBlock(int id, int moduleType, int instructionResId,
			int initTimeHour, int initTimeMinute, int finishTimeHour,
			int finishTimeMinute, boolean isDefined) {
		this.id = id;
		this.moduleType = moduleType;
		instruction = instructionResId;
		initHour = initTimeHour;
		initMinute = initTimeMinute;
		finishHour = finishTimeHour;
		finishMinute = finishTimeMinute;
		this.isDefined = isDefined;
	}

	// ///////////// Public functions /////////////////

	/**
	 * Set block times and whether it is defined or not
	 * 
	 * @param initTimeHour
	 * @param initTimeMinute
	 * @param finishTimeHour
	 * @param finishTimeMinute
	 * @param isDefined
	 */
	public void setValues(int initTimeHour, int initTimeMinute,
			int finishTimeHour, int finishTimeMinute, boolean isDefined) {
		initHour = initTimeHour;
		initMinute = initTimeMinute;
		finishHour = finishTimeHour;
		finishMinute = finishTimeMinute;
		this.isDefined = isDefined;
	}

	/**
	 * Sets the block values
	 * 
	 * @param instructionResId
	 *            -> command id
	 * @param initTimeHour
	 * @param initTimeMinute
	 * @param finishTimeHour
	 * @param finishTimeMinute
	 * @param isDefined
	 */
	public void setValues(int instructionResId, int initTimeHour,
			int initTimeMinute, int finishTimeHour, int finishTimeMinute,
			boolean isDefined) {
		instruction = instructionResId;
		initHour = initTimeHour;
		initMinute = initTimeMinute;
		finishHour = finishTimeHour;
		finishMinute = finishTimeMinute;
		this.isDefined = isDefined;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the moduleType
	 */
	public int getModuleType() {
		return moduleType;
	}

	/**
	 * @param moduleType
	 *            the moduleType to set
	 */
	public void setModuleType(int moduleType) {
		this.moduleType = moduleType;
	}

	/**
	 * @return the isDefined
	 */
	public boolean isDefined() {
		return isDefined;
	}

	/**
	 * @param isDefined
	 *            the isDefined to set
	 */
	public void setDefined(boolean isDefined) {
		this.isDefined = isDefined;
	}

	/**
	 * Returns the textual value of an instruction
	 * 
	 * 
	 * @return a string containing the textual representation of the instruction
	 */
	public String getTextualInstruction(int heatingUnits) {
		// heatingUnits matters only for CLIMATIZACION_CODE, where the instruction is a
		// temperature. It reads OFF at or below 32 in Fahrenheit and at or below 0 otherwise; for
		// example, 21 in Celsius gives "21 ºC". For loads and cameras, only 1 is ON. For other
		// types, 5 to 15 give 0 % to 100 % in steps of 10, and unknown values give an empty
		// string.
		String s;
		switch (moduleType) {
		case Constants.CLIMATIZACION_CODE:

			if (heatingUnits == Constants.HEATING_CL_FAHRENHEIT
					|| heatingUnits == Constants.HEATING_XP_FAHRENHEIT) {
				// Si la temperatura de instruccion es menor o igual que OFF
				if (instruction <= 32) {
					s = "OFF";
				} else {
					s = String.valueOf(instruction) + " \u00baF";
				}
			} else // Si unidades es celsius
			{
				// Si la temperatura de instruccion es menor o igual que OFF
				if (instruction <= 0) {
					s = "OFF";
				} else {
					s = String.valueOf(instruction) + " \u00baC";
				}
			}

			break;

		case Constants.CARGAS_CODE:
		case Constants.CAMERA_CODE:

			switch (instruction) {
			// Instruccion encendido
			case 1:
				s = "ON";
				break;
			// Instruccion apagado
			default:
				s = "OFF";
				break;
			}
			break;

		default:

			switch (instruction) {
			case 1:
				s = "100 %";
				break;
			case 2:
				s = "OFF";
				break;
			case 3:
				s = "100 %";
				break;
			case 4:
				s = "OFF";
				break;
			case 5:
				s = "0 %";
				break;
			case 6:
				s = "10 %";
				break;
			case 7:
				s = "20 %";
				break;
			case 8:
				s = "30 %";
				break;
			case 9:
				s = "40 %";
				break;
			case 10:
				s = "50 %";
				break;
			case 11:
				s = "60 %";
				break;
			case 12:
				s = "70 %";
				break;
			case 13:
				s = "80 %";
				break;
			case 14:
				s = "90 %";
				break;
			case 15:
				s = "100 %";
				break;

			default:
				s = "";
				break;

			}
			break;
		}

		return s;
	}

	/**
	 * @return int total de minutos que representa la hora de finalizacion
	 *         configurada para este bloque
	 */
	public int getFinishTime() {
		// Minutes since midnight; for example, 13:30 gives 810.
		return finishHour * 60 + finishMinute;
	}

	/**
	 * @return int total de minutos que representa la hora de inicio configurada
	 *         para este bloque
	 */
	public int getInitTime() {
		return initHour * 60 + initMinute;
	}

	/**
	 * Compara dos horas dadas en horas y minutos
	 * 
	 * @param firstHour
	 * @param firstMin
	 * @param lastHour
	 * @param lastMin
	 * @return un valor <i>true</i> si la primera hora es mayor o igual
	 *         que la segunda. <i>false</i> si la primera hora es menor que la
	 *         segunda
	 */
	public static boolean compareTime(int firstHour, int firstMin,
			int lastHour, int lastMin) {
		// Equal times return true.
		int firstTime = firstHour * 60 + firstMin;
		int lastTime = lastHour * 60 + lastMin;

		return firstTime >= lastTime;
	}

	public static int timeDiff(int firstHour, int firstMin, int secondHour,
			int secondMin) {
		// Positive when the first time is later; for example, 10:00 and 9:45 give 15.
		int firstTime = firstHour * 60 + firstMin;
		int lastTime = secondHour * 60 + secondMin;
		// Diferencia en minutos de la primera hora menos la segunda
		return firstTime - lastTime;
	}

	/**
	 * Esta funcion sirve para establecer la hora de inicio de un bloque
	 * 
	 * @param hour
	 *            entero de la hora
	 * @param minute
	 *            entero de los minutos
	 */
	public void setInitTime(int hour, int minute) {
		initHour = hour;
		initMinute = minute;
	}

	/**
	 * Esta funcion sirve para establecer la hora de finalizacion de un bloque
	 * 
	 * @param hour
	 *            entero de la hora
	 * @param minute
	 *            entero de los minutos
	 */
	public void setFinishTime(int hour, int minute) {
		finishHour = hour;
		finishMinute = minute;
	}

	/**
	 * Establece la hora de inicio de este bloque para que sea la mínima
	 * posible con relación a la hora de finalizacion actual.
	 */
	public void setMinimumInitTime() {
		// Keeps a 15-minute gap before the finish time; for example, a finish of 10:00 (600) gives
		// 585, which is 9:45.
		int finishTime = finishHour * 60 + finishMinute;
		initHour = (finishTime - 15) / 60;
		initMinute = (finishTime - 15) % 60;
	}

	/**
	 * Este metodo se utiliza en conjunto con <i>setMinimumInitTime()></i> para
	 * modificar de forma correcta la hora final del bloque, y que se mantengan
	 * las limitaciones de tiempo
	 */
	public void setMinimumFinishTime() {
		int initTime = initHour * 60 + initMinute, retHour, retMinute;

		// Sets the finish 15 minutes after the start; for example, 9:45 (585) gives 600, which is
		// 10:00.
		retHour = (initTime + 15) / 60;
		retMinute = (initTime + 15) % 60;

		finishHour = retHour;
		finishMinute = retMinute;
	}

	public void setValuesFromDB(int instructionID, int block1Init,
			int block1Finish) {
		instruction = instructionID;
		// Database times are minutes since midnight; for example, 570 gives 9:30.
		initHour = block1Init / 60;
		initMinute = block1Init % 60;
		// A stored finish of 0 means the end of the day, shown as 24:00. Without this, a block
		// ending at midnight would finish at 0:00, before its own start.
		if (block1Finish == 0)
			block1Finish = 1440;
		finishHour = block1Finish / 60;
		finishMinute = block1Finish % 60;
		isDefined = true;
	}
}
