package jp.com.quavetia.contactsxpro.model;

import java.util.ArrayList;

/**
 * Holds a list of history items and whether it is expanded; the list starts null and the section
 * starts collapsed.
 */
public final class Section {
	public ArrayList<HistoryItem> items = null;
	public boolean expanded = false;
	
}
