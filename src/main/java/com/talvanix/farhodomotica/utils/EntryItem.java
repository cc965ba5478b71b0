/*
 * A list entry that is never a section, holding a display title and an optional Zone, which the
 * one-argument constructor leaves null.
 */
package com.talvanix.farhodomotica.utils;

import com.talvanix.farhodomotica.utils.dbentities.Zone;

public class EntryItem implements Item {

    public final String title;
    public Zone zone;

    public EntryItem(String title){
        this.title = title;
    }

	public EntryItem (String title, Zone zone) {
		this.title = title;
		this.zone=zone;
	}

    @Override
    public boolean isSection() {
        return false;
    }
}
