/*
 * Holds a camera program's id, camera and status, and turns a weekly schedule into the integer
 * form built by getFormattedDays. Status moves between the PROGRAM_STATUS enum, the STATE_*
 * integer codes and localized strings, and any unrecognized value falls to NOT_PROGRAMMED. For the
 * schedule, decodeDay expands each CameraProgramDay into 96 quarter-hour slots. The three get*Byte
 * helpers then pack those slots into three 32-bit words per day, giving 21 ints for a week ordered
 * Sunday through Saturday.
 */
package com.talvanix.farhodomotica.camera;

import android.content.Context;

import com.talvanix.farhodomotica.R;
import com.talvanix.farhodomotica.utils.Constants.PROGRAM_STATUS;

import java.io.Serializable;
import java.util.List;

public class CameraProgram implements Serializable {
	
	private static final long serialVersionUID = 4L;
	public long id;
	public String associatedCamera;
	public PROGRAM_STATUS status;
	public static final int ALARM_SCHEDULE_DISABLE = 0;
	public static final int ALARM_SCHEDULE_ENABLE = 1;
	
	/**
	 * Integer codes for PROGRAM_STATUS used by the conversion methods below; any other integer is
	 * read as NOT_PROGRAMMED.
	 */
	public static final int STATE_INACTIVE = 0;
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_NOT_PROGRAMMED = 2;
	
	public CameraProgram(long id, PROGRAM_STATUS status, String associatedCamera){
		this.id=id;
		this.status=status;
		this.associatedCamera=associatedCamera;
	}
	
	
	public long getId(){
		return id;
	}
	public void setId(long value){
		id = value;
	}
	
	public String getAssociatedCamera() {
		return associatedCamera;
	}

	public void setAssociatedCamera(String associatedCamera) {
		this.associatedCamera = associatedCamera;
	}

	public PROGRAM_STATUS getStatus() {
		return status;
	}
	
	/**
	 * Maps this program's status to its STATE_* code; any enum value other than INACTIVE and
	 * ACTIVE yields STATE_NOT_PROGRAMMED, and a null status makes the switch throw
	 * NullPointerException.
	 */
	public int getStatusAsInt() {
		int result;
		switch(status){
		case INACTIVE:
			result = STATE_INACTIVE;
			break;
		case ACTIVE:
			result = STATE_ACTIVE;
			break;
		default:
			result = STATE_NOT_PROGRAMMED;
			break;
			
		}
		return result;
	}
	
	/**
	 * Same mapping as the instance method, for a status not held in a CameraProgram.
	 */
	public static int getStatusAsInt(PROGRAM_STATUS status) {
		int result;
		switch(status){
		case INACTIVE:
			result = STATE_INACTIVE;
			break;
		case ACTIVE:
			result = STATE_ACTIVE;
			break;
		default:
			result = STATE_NOT_PROGRAMMED;
			break;
			
		}
		return result;
	}
	
	/**
	 * Inverse of getStatusAsInt: 0 gives INACTIVE, 1 gives ACTIVE, and 2 or any other number, such
	 * as -1 or 7, gives NOT_PROGRAMMED.
	 */
	public static PROGRAM_STATUS parseStatus(int status) {
		PROGRAM_STATUS result;
		switch(status){
		case STATE_INACTIVE:
			result = PROGRAM_STATUS.INACTIVE;
			break;
		case STATE_ACTIVE:
			result = PROGRAM_STATUS.ACTIVE;
			break;
		default:
			result = PROGRAM_STATUS.NOT_PROGRAMMED;
			break;
			
		}
		return result;
	}

	public void setStatus(PROGRAM_STATUS status) {
		this.status = status;
	}
	
	/**
	 * Gives the same results as parseStatus, since STATE_NOT_PROGRAMMED shares the default branch.
	 */
	public static PROGRAM_STATUS getProgramStatus(int status){
		PROGRAM_STATUS result;
		switch(status){
		case STATE_INACTIVE:
			result = PROGRAM_STATUS.INACTIVE;
			break;
		case STATE_ACTIVE:
			result = PROGRAM_STATUS.ACTIVE;
			break;
		case STATE_NOT_PROGRAMMED:
		default:
			result = PROGRAM_STATUS.NOT_PROGRAMMED;
			break;
		}
		return result;
	}
	
	/**
	 * Looks up the localized label, so it needs a Context that can reach the app's resources;
	 * statuses other than INACTIVE and ACTIVE use the not-programmed string.
	 */
	public static String getProgramStatusAsString(Context c,PROGRAM_STATUS ps){
		String result;
		switch(ps){
			case INACTIVE:
				result=c.getString(R.string.prog_inactive);
				break;
			case ACTIVE:
				result=c.getString(R.string.prog_active);
				break;
			default:
				result=c.getString(R.string.not_progrmmed);
				break;
		}
		return result;
	}
	
	/**
	 * Integer form of the label lookup; codes other than 0 and 1 are labelled as not programmed.
	 */
	public static String getProgramStatusAsString(Context c,int ps){
		String result;
		switch(ps){
			case STATE_INACTIVE:
				result=c.getString(R.string.prog_inactive);
				break;
			case STATE_ACTIVE:
				result=c.getString(R.string.prog_active);
				break;
			default:
				result=c.getString(R.string.not_progrmmed);
				break;
		}
		return result;
	}
	
	/**
	 * Builds the week's 21-int mask with three ints per day, Sunday at indices 0-2 and then Monday
	 * through Saturday, even though CameraProgramDay.day counts 0 as Monday and 6 as Sunday.
	 */
	public static int[] getFormattedDays(List<CameraProgramDay> programDaylist){
		int[] result = new int[21]; 
		boolean mondaysFlag = false;
		boolean tuesdaysFlag = false;
		boolean wednesdaysFlag = false;
		boolean thursdaysFlag = false;
		boolean fridaysFlag =  false;
		boolean saturdaysFlag =  false;
		boolean sundaysFlag =  false;
		
		char[] mondaysByteArray = new char[96]; 
		char[] tuesdaysByteArray = new char[96]; 
		char[] wednesdaysByteArray = new char[96]; 
		char[] thursdaysByteArray = new char[96]; 
		char[] fridaysByteArray = new char[96];
		char[] saturdaysByteArray = new char[96];
		char[] sundaysByteArray = new char[96];
		
		for(int i=0;i<programDaylist.size();i++){
			CameraProgramDay currentDay = programDaylist.get(i);
			
			// A day value outside 0-6 matches no case and is dropped; if the list holds the same
			// day twice, the later entry replaces the earlier one.
			switch(currentDay.day){
			case 0:
				mondaysFlag = true;
				mondaysByteArray = decodeDay(currentDay);
				break;
			case 1:
				tuesdaysFlag = true;
				tuesdaysByteArray = decodeDay(currentDay);
				break;
			case 2:
				wednesdaysFlag = true;
				wednesdaysByteArray = decodeDay(currentDay);
				break;
			case 3:
				thursdaysFlag = true;
				thursdaysByteArray = decodeDay(currentDay);
				break;
			case 4:
				fridaysFlag = true;
				fridaysByteArray = decodeDay(currentDay);
				break;
			case 5:
				saturdaysFlag = true;
				saturdaysByteArray = decodeDay(currentDay);
				break;
			case 6:
				sundaysFlag = true;
				sundaysByteArray = decodeDay(currentDay);
				break;
			}
		}
		// Days absent from the list keep all three words at 0, meaning no slot is scheduled.
		int sun0 = 0;
		int sun1 = 0;
		int sun2 = 0;
		int mon0 = 0;
		int mon1 = 0;
		int mon2 = 0;
		int tue0 = 0;
		int tue1 = 0;
		int tue2 = 0;
		int wed0 = 0;
		int wed1 = 0;
		int wed2 = 0;
		int thu0 = 0;
		int thu1 = 0;
		int thu2 = 0;
		int fri0 = 0;
		int fri1 = 0;
		int fri2 = 0;
		int sat0 = 0;
		int sat1 = 0;
		int sat2 = 0;
		
		if(sundaysFlag){
			sun0 =getFirstByte(sundaysByteArray);
			sun1 =getSecondByte(sundaysByteArray);
			sun2 =getThirdByte(sundaysByteArray);
		}
		
		if(mondaysFlag){
			mon0 =getFirstByte(mondaysByteArray);
			mon1 =getSecondByte(mondaysByteArray);
			mon2 =getThirdByte(mondaysByteArray);
		}
		
		if(tuesdaysFlag){ 
			tue0 =getFirstByte(tuesdaysByteArray);
			tue1 =getSecondByte(tuesdaysByteArray);
			tue2 =getThirdByte(tuesdaysByteArray);
		}
		
		if(wednesdaysFlag){ 
			wed0 =getFirstByte(wednesdaysByteArray);
			wed1 =getSecondByte(wednesdaysByteArray);
			wed2 =getThirdByte(wednesdaysByteArray);
		}
		
		if(thursdaysFlag){ 
			thu0 =getFirstByte(thursdaysByteArray);
			thu1 =getSecondByte(thursdaysByteArray);
			thu2 =getThirdByte(thursdaysByteArray);
		}
		
		if(fridaysFlag){ 
			fri0 =getFirstByte(fridaysByteArray);
			fri1 =getSecondByte(fridaysByteArray);
			fri2 =getThirdByte(fridaysByteArray);
		}
		
		if(saturdaysFlag){ 
			sat0 =getFirstByte(saturdaysByteArray);
			sat1 =getSecondByte(saturdaysByteArray);
			sat2 =getThirdByte(saturdaysByteArray);
		}
		
		// Example: a Monday block from 480 to 600 fills slots 32-39, so result[4] becomes 255
		// while result[3] and result[5] stay 0.
		result[0]=sun0;
		result[1]=sun1;
		result[2]=sun2;
		result[3]=mon0;
		result[4]=mon1;
		result[5]=mon2;
		result[6]=tue0;
		result[7]=tue1;
		result[8]=tue2;
		result[9]=wed0;
		result[10]=wed1;
		result[11]=wed2;
		result[12]=thu0;
		result[13]=thu1;
		result[14]=thu2;
		result[15]=fri0;
		result[16]=fri1;
		result[17]=fri2;
		result[18]=sat0;
		result[19]=sat1;
		result[20]=sat2;
		
		return result;
		
	}
	// Marks each 15-minute slot of the day (96 slots) covered by one of the six blocks
	protected static char[] decodeDay(CameraProgramDay day) {
		char[] byteArray = new char[96];
		int initIndex;
		int finishIndex;
		
		// Each bound is divided by 15 to give a slot index, so 480 becomes slot 32; integer
		// division drops any remainder, rounding both ends down.
		initIndex = day.block1Init/15;
		finishIndex = day.block1Finish/15;
		// A finish of slot 0 with a non-zero start means the block runs to the end of the day, so
		// 1380 to 0 fills slots 92-95; a block with both bounds at 0 marks nothing.
		if(finishIndex == 0 && initIndex!=0){
			finishIndex = 96;
		}
		// Blocks may overlap because they only ever set slots to 1; a start at or after the finish
		// marks nothing, and the finish index must not pass 96 or the write throws
		// ArrayIndexOutOfBoundsException.
		for(int k=initIndex;k< finishIndex;k++){
			byteArray[k] = 1;
		}
        
        initIndex = day.block2Init/15;
        finishIndex = day.block2Finish/15;
        if(finishIndex == 0 && initIndex!= 0){
        	finishIndex = 96;
        }
        for(int k=initIndex;k< finishIndex;k++){
			byteArray[k] = 1;
		}
        
        initIndex = day.block3Init/15;
        finishIndex = day.block3Finish/15;
        if(finishIndex == 0 && initIndex!= 0){
        	finishIndex = 96;
        }
        for(int k=initIndex;k< finishIndex;k++){
			byteArray[k] = 1;
		}
        
        initIndex = day.block4Init/15;
        finishIndex = day.block4Finish/15;
        if(finishIndex == 0 && initIndex!= 0){
        	finishIndex = 96;
        }
        for(int k=initIndex;k< finishIndex;k++){
			byteArray[k] = 1;
		}
        
        initIndex = day.block5Init/15;
        finishIndex = day.block5Finish/15;
        if(finishIndex == 0 && initIndex!= 0){
        	finishIndex = 96;
        }
        for(int k=initIndex;k< finishIndex;k++){
			byteArray[k] = 1;
		}
        
        initIndex = day.block6Init/15;
        finishIndex = day.block6Finish/15;
        if(finishIndex == 0 && initIndex!= 0){
        	finishIndex = 96;
        }
        for(int k=initIndex;k< finishIndex;k++){
			byteArray[k] = 1;
		}
        
		return byteArray;
	}
	
	protected static int getFirstByte(char[] byteArray) {
		int result = 0;
		// Slot k sets bit k, so slots 0-31 form the first word; slot 31 sets the sign bit, which
		// makes the int negative.
		for(int k=0;k<32;k++){
			result += byteArray[k]<<(k);
		}
		return result;
	}
	
	protected static int getSecondByte(char[] byteArray) {
		int result = 0;
		for(int k=32;k<64;k++){
			// Java uses only the low five bits of an int shift distance, so shifting by k here
			// shifts by k-32 and slot 32 lands in bit 0.
			result += byteArray[k]<<(k);
		}
		return result;
	}
	
	protected static int getThirdByte(char[] byteArray) {
		int result = 0;
		for(int k=64;k<96;k++){
			// Likewise the shift here is effectively k-64, which places slot 64 in bit 0 of the
			// third word.
			result += byteArray[k]<<(k);
		}
		return result;
	}
	
}
