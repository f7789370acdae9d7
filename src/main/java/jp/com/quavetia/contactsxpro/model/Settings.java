package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable record with plain public fields and no logic. The first group holds display and
 * sorting options, and the second holds one blocked-number entry. Only sortMode, viewMode,
 * fontSize, accountName and accountType have explicit defaults.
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

	// 着信拒否の設定 (BlockCallActivity, BlockCallDetailActivity): one blocked number and its block rule
	public long id;
	public String name;
	public String callNumber;
	public boolean disallowCall;
	public boolean rejectCall;
	public boolean skipNotification;
	public boolean skipCallLog;
	public int blockMethod;

}
