/*
 * Stores an email address tied to a camera identifier, marked as either a recipient or a sender.
 * Sender entries may also carry a password. The static helpers split a mixed list into senders and
 * non-senders.
 */
package com.talvanix.farhodomotica.utils.dbentities;

import java.util.ArrayList;
import java.util.List;

public class CameraEmail {

	public static final int TYPE_RECIPIENT = 0;
	public static final int TYPE_SENDER = 1;

	private long id;
	private String email, password;
	private String associatedCamera;
	private int type;
	
	/**
	 * Defaults the type to recipient and leaves password null.
	 */
	public CameraEmail(long id, String email, String associatedCamera){
		this.id = id;
		this.email = email;
		this.associatedCamera = associatedCamera;
		type = TYPE_RECIPIENT;
	}
	
	public CameraEmail(long id, String email, String associatedCamera, int type, String password){
		this.id = id;
		this.email = email;
		this.associatedCamera = associatedCamera;
		this.type = type;
		this.password = password;
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getAssociatedCamera() {
		return associatedCamera;
	}
	
	public void setAssociatedCamera(String associatedCamera) {
		this.associatedCamera = associatedCamera;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	
	
	/**
	 * The text form is the bare address, so anything that shows these objects as strings shows
	 * only the email.
	 */
	@Override
	public String toString() {
		return email;
	}
	
	
	/**
	 * Returns a new list and leaves the input unchanged. Any type other than TYPE_SENDER is kept,
	 * not only TYPE_RECIPIENT.
	 */
	public static List<CameraEmail> removeSenders(List<CameraEmail> list){
		List<CameraEmail> newList = new ArrayList<CameraEmail>();
		
		for (CameraEmail ce : list) {
			if(ce.getType() != TYPE_SENDER)
				newList.add(ce);
		}
		
		return newList;
	}
	
	/**
	 * The input list is not changed; an empty input gives an empty list.
	 */
	public static List<CameraEmail> getSenders(List<CameraEmail> list){
		List<CameraEmail> newList = new ArrayList<CameraEmail>();
		
		for (CameraEmail ce : list) {
			if(ce.getType() == TYPE_SENDER)
				newList.add(ce);
		}
		
		return newList;
	}
	
}
