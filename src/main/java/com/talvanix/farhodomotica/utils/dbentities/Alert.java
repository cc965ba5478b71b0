/*
 * Holds one numbered alert (a command, a delay and whether it is set) and can be serialized. Its
 * static helpers turn stored command and timing codes into values the UI can show, using the same
 * blind percentage table as Utils plus temperature and quarter-minute conversions.
 */
package com.talvanix.farhodomotica.utils.dbentities;

import com.talvanix.farhodomotica.utils.Constants;
import java.io.Serializable;

public class Alert implements Serializable{

	private static final long serialVersionUID = 1L;

	private int id, command, delay;
	private boolean isDefined;
	
	/**
	 * Creates an alert that is not defined yet, with command and delay both zero.
	 */
	public Alert(int id){
		this.id = id;
		isDefined = false;
		command=0;
		delay = 0;
	}
	
	public Alert(int id, int command, int delay, boolean isDefined){
		this.id = id;
		this.command = command;
		this.delay = delay;
		this.isDefined = isDefined;
	}
	
	public void setValues(int command, int delay, boolean isDefined){
		this.command = command;
		this.delay = delay;
		this.isDefined = isDefined;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getCommand() {
		return command;
	}
	public void setCommand(int command) {
		this.command = command;
	}
	public int getDelay() {
		return delay;
	}
	public void setDelay(int delay) {
		this.delay = delay;
	}
	public boolean isDefined() {
		return isDefined;
	}
	public void setDefined(boolean isDefined) {
		this.isDefined = isDefined;
	}
	
	/**
	 * Pads minutes below 10 with a leading zero. A zero second value becomes "00" and any other
	 * value is written as it is, so (3, 30) gives "03:30" and (12, 0) gives "12:00".
	 */
	public static String getDelayToDisplay(int minutes, int seconds){
		String sec, min;
		if(seconds==0)
			sec = "00";
		else
			sec = ""+seconds;
		if(minutes < 10)
			min = "0"+minutes;
		else
			min = ""+minutes;
		
		return min+":"+sec;
	}
	
	
	/**
	 * Convierte un comando de persianas en el porcentaje a mostrar.
	 */
	public static int getPercToDisplayFromCommand(int command){
		// Codes 5 to 14 give (command - 5) * 10, and both 1 and 15 give 100. Codes 2 and 5 give 0,
		// code 3 gives 10, code 4 gives -10, and any unlisted code gives 0.
		int perc;
		switch (command) {
		
		case 1:
		case 15:
			perc = 100;
			break;

		case 2:
		case 5:
			perc = 0;
			break;
			
		case 6:
			perc = 10;
			break;
			
		case 7:
			perc = 20;
			break;
			
		case 8:
			perc = 30;
			break;
			
		case 9:
			perc = 40;
			break;
		case 10:
			perc = 50;
			break;
		case 11:
			perc = 60;
			break;
		case 12:
			perc = 70;
			break;
		case 13:
			perc = 80;
			break;
		case 14:
			perc = 90;
			break;
		case 3:
			perc = 10;
			break;
		case 4:
			perc = -10;
			break;

		default:
			perc = 0;
			break;
		}
		return perc;
	}
	
	/**
	 * Code 3 becomes 1 and code 4 becomes -1. Code 0 becomes 41 in either Fahrenheit unit and 5
	 * otherwise; every other command is returned unchanged as the temperature.
	 */
	public static int getTempToDisplayFromCommand(int command, int units){
		switch (command) {
		case 3:
			command = 1;
			break;

		case 4:
			command = -1;
			break;
			
		case 0:
			if(units == Constants.HEATING_CL_FAHRENHEIT || units == Constants.HEATING_XP_FAHRENHEIT)
				command = 41;
			else
				command = 5;
			break;

		default:
			break;
		}
		
		
		return command;
	}
	
	/**
	 * Quarters 1 to 3 give 15, 30 and 45 seconds; any other quarter, including 0 or 4, gives 0.
	 */
	public static int getSecondToDisplay(int quarter){
		int seconds;
		
		switch (quarter) {
		case 1:
			seconds = 15;
			break;
			
		case 2:
			seconds = 30;
			break;
			
		case 3:
			seconds = 45;
			break;

		default:
			seconds=00;
			break;
		}
		
		return seconds;
	}
}
