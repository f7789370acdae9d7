/*
 * Holds app-wide constants and switches: a debug flag, AdMob ad unit ids, log tag strings, kana
 * index rows, key strings for shortcut and bean data, the characters allowed in a dial string, and
 * small integer mode values. All fields except kanaRows are public static and not final, so any
 * code can change them at run time.
 */
package jp.com.quavetia.contactsxpro;

public final class AppConstants {

	/**
	 * When false, the debug-only blocks in the fragments below are skipped.
	 */
	public static boolean debugEnabled = false;

	// admob広告IDの設定
	// 広告設定
	public static String adUnitId = "ca-app-pub-0000000000000000/0000000000";
	public static String testAdUnitId = "ca-app-pub-3940256099942544/6300978111";

	public static String logTag = "LogOutput";
	public static String logTagLife = "LogOutputLife";
	public static String logTagSearch = "LogOutputSearch";
	public static String logTagLife2 = "LogOutputLife2";
	public static String logTagIndex = "LogOutputIndex";
	public static String logTagTime = "LogOutputTime";
	public static String logTagGroup = "LogOutputGroup";
	public static String logTagTouch = "LogOutputTouch";
	/**
	 * Has the same text as logTagGroup, so output under either name appears under one tag.
	 */
	public static String logTagGroup2 = "LogOutputGroup";
	public static String logTagApp = "LogOutputApp";
	public static String logTagNameNumber = "LogOutputNameNumber";
	public static String logTagCallLog = "LogOutputCallLog";
	public static String logTagSearchDialPad = "LogOutputSearchDialPad";
	public static String logTagTest = "LogOutputTest";
	public static String logTagLicence = "LogOutputLicence";

	/**
	 * Twelve row strings; the last one holds the Latin letters A to Z.
	 */
	public static final String[] kanaRows = {"いうえお", "きくけこ", "しすせそ", "ちつてと", "にぬねの", "ひふへほ", "みむめも", "ゆよ", "りるれろ", "をん", "他", "ABCDEFGHIJKLMNOPQRSTUVWXYZ"};

	// ショートカットActivity設定用キー
	public static String shortcutMapKey = "SHORTCUTX_MAP";
	public static String packageNameKey = "PACKAGE_NAME";
	public static String activityNameKey = "ACTIVITY_NAME";
	public static String actionNameKey = "ACTION_NAME";
	public static String actionValueKey = "ACTION_VALUE";

	public static String blockCallNumberBeanKey = "blockCallNumberBean";

// 電話番号に使用可能な文字定数
	public static String dialChars = "0123456789*#+";

	public static boolean enabled = true;
	public static boolean disabled = false;


	public static int modeZero = 0;
	public static int modeOne = 1;
	public static int modeTwo = 2;
	public static int modeThree = 3;
	public static int modeFour = 4;

	/**
	 * キー
	 */
	public static String rawContactIdKey = "keyRawContactId";
	public static String dataIdKey = "keyDataId";

	public static String callTimerNumberBeanKey = "callTimerNumberBean";
}
