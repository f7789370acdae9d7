package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable display options. sortMode, viewMode and fontSize start at zero, and the account
 * fields start null.
 */
public final class Settings implements Serializable {
	public boolean showPhotos;
	public boolean showNames;
	public int sortMode = 0;
	public boolean sortByName;
	public boolean groupByAccount;
	public String accountName = null;
	public String accountType = null;
	public int viewMode = 0;
	public int fontSize = 0;

}
