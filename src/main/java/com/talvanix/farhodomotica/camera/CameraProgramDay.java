/*
 * Carries one weekday of a camera program: up to six time blocks, each with start, finish and
 * command values, plus the day index and the owning program id. CameraProgram.decodeDay reads the
 * block bounds as minutes by dividing them by 15, and getFormattedDays uses day to place the
 * result in the week.
 */
package com.talvanix.farhodomotica.camera;

import java.io.Serializable;

public class CameraProgramDay implements Serializable {
	
	private static final long serialVersionUID = 6L;
	/**
	 * Stays at 0 under both constructors; only direct assignment changes it.
	 */
	public int status=0;
	public int block1Init=0;
	public int block1Finish=0;
	public int block1Command=0;
	public int block2Init=0;
	public int block2Finish=0;
	public int block2Command=0;
	public int block3Init=0;
	public int block3Finish=0;
	public int block3Command=0;
	public int block4Init=0;
	public int block4Finish=0;
	public int block4Command=0;
	public int block5Init=0;
	public int block5Finish=0;
	public int block5Command=0;
	public int block6Init=0;
	public int block6Finish=0;
	public int block6Command=0;
	/**
	 * In getFormattedDays, 0 is Monday through 6 is Sunday, and other values are ignored.
	 */
	public int day;
	public long associatedProgram;
	
	
	public CameraProgramDay(){}
	
	/**
	 * Sets every block and the day but leaves status at 0; associatedProgram arrives as an int and
	 * is widened to long.
	 */
	public CameraProgramDay(int block1Init, int block1Finish, int block1Command, int block2Init, int block2Finish, int block2Command,
			int block3Init, int block3Finish, int block3Command, int block4Init, int block4Finish, int block4Command,int block5Init, int block5Finish, int block5Command,
			int block6Init, int block6Finish, int block6Command, int day, int associatedProgram){
		
		this.block1Init = block1Init;
		this.block1Finish = block1Finish;
		this.block1Command = block1Command;
		this.block2Init = block2Init;
		this.block2Finish = block2Finish;
		this.block2Command = block2Command;
		this.block3Init = block3Init;
		this.block3Finish = block3Finish;
		this.block3Command = block3Command;
		this.block4Init = block4Init;
		this.block4Finish = block4Finish;
		this.block4Command = block4Command;
		this.block5Init = block5Init;
		this.block5Finish = block5Finish;
		this.block5Command = block5Command;
		this.block6Init = block6Init;
		this.block6Finish = block6Finish;
		this.block6Command = block6Command;
		this.day = day;
		this.associatedProgram = associatedProgram;
	}
	
}
