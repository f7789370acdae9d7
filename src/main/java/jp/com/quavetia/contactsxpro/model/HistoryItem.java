/*
 * Call history entry with mutable public fields and an equality rule based only on number, date
 * and timestamp.
 */
package jp.com.quavetia.contactsxpro.model;

import java.util.Date;

public class HistoryItem {
	public long timestamp = 0;
	public int type;
	public String number = null;
	public String name = null;
	public int duration = 0;
	public Date date = null;
	public int status = 0;
	public String numberLabel = null;
	public int numberType = 0;
	public int presentation = 0;
	public long id = 0;
	public String lookupKey = null;
	public boolean checked = false;
	public boolean expanded = false;
	public boolean grouped = false;
	public boolean read = false;
	public String note = null;
	public boolean starred = false;
	public boolean archived = false;
	public int count = 0;
	public boolean visible = true;
	private String secret = null;
	public boolean deleted = false;
	public String memo = null;

	/**
	 * The null check must come first because getClass is called on o. Subclass instances also pass
	 * the isAssignableFrom test. Two items with the same number, date and timestamp are equal even
	 * when id, type or duration differ, and two null numbers or two null dates count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if(o == null) {
			return false;
		}
		if (!HistoryItem.class.isAssignableFrom(o.getClass())) {
			return false;
		}

		HistoryItem log = (HistoryItem) o;

		if (number != null ? !number.equals(log.number) : log.number != null) {
			return false;
		}

		if (date != null ? !date.equals(log.date) : log.date != null) {
			return false;
		}

		return timestamp == log.timestamp;
	}
}
