/*
 * The contract for list rows, letting code tell section rows from entry rows through isSection.
 */
package com.talvanix.farhodomotica.utils;

public interface Item {
    
	public boolean isSection();

}
