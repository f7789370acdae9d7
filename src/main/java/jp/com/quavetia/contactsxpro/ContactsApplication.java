package jp.com.quavetia.contactsxpro;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.com.quavetia.contactsxpro.model.Contact;
import jp.com.quavetia.contactsxpro.model.HistoryItem;

/**
 * Process-wide state shared by the screens: the loaded lists and the settings they read.
 */
public class ContactsApplication extends Application {

	private static ContactsApplication instance;

	// 画面間で共有する一覧
	public List<HistoryItem> callLogs;
	public boolean callLogLoaded;
	public boolean launchingCallLogApp;
	public List<Contact> allContacts;
	public List<Contact> displayContacts;
	public List<Contact> contactList;
	public Integer japaneseListSize;
	public Integer otherListSize;
	/** The side index built in the background, until ContactUtils.applySectionIndex puts it in indexMap and extraIndexMap. */
	public Map<String, Integer> sectionIndex;
	public Map<String, Integer> sectionPositions;
	public Map<String, Integer> indexMap;
	public Map<String, Integer> extraIndexMap;
	/** The blocked numbers (ContactUtils.refreshBlockCallSettings), null until first read. */
	public HashSet<String> blockCallNumbers;

	// 設定値
	public String themeColor = "0";
	public int accentColor = 0xFF33B5E5;
	public int backgroundColor = 0xFF000000;
	public int headerColor = 0xFF33B5E5;
	public int iconColor = 0xFF33B5E5;
	public int starColor = 0xFF33B5E5;
	public int colorIndex;
	public String matchMode = "0";
	public String searchMode;
	public String indexSetting;
	public String indexLanguage;
	public String locale;
	public String account;
	public String furiganaEnabled;
	public String japaneseNameOrder;
	public boolean hideToolbarOnScroll;
	public boolean showDivider;
	/** The contact detail's header photo height in pixels: the screen's width. */
	public int headerPhotoHeight;
	/** The contact detail header's colour under the custom theme, "0" to "10" (null: blue). */
	public String titleBarColor;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		CrashHandler.getInstance(this);
		headerPhotoHeight = getResources().getDisplayMetrics().widthPixels;
	}

	public static ContactsApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance;
	}

	/**
	 * The theme chosen in the settings: "0" blue, "1" pink, "2" custom colours.
	 */
	public String getThemeType() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("theme_color", "0");
	}
}
