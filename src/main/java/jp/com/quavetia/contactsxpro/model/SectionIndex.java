package jp.com.quavetia.contactsxpro.model;

import java.util.ArrayList;
import java.util.Map;

/**
 * Entries with name and id lookup maps, all null until assigned.
 */
public final class SectionIndex {
	public ArrayList<Contact2> entries = null;
	public Map<String, Integer> nameIndex = null;
	public Map<String, Integer> idIndex = null;
}
