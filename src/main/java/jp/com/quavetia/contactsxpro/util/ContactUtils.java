package jp.com.quavetia.contactsxpro.util;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.com.quavetia.contactsxpro.AppConstants;
import jp.com.quavetia.contactsxpro.ContactsApplication;
import jp.com.quavetia.contactsxpro.GroupMemberActivity;
import jp.com.quavetia.contactsxpro.GroupSmsAdapter;
import jp.com.quavetia.contactsxpro.R;
import jp.com.quavetia.contactsxpro.db.BlockCallHelper;
import jp.com.quavetia.contactsxpro.db.CallTimerHelper;
import jp.com.quavetia.contactsxpro.db.ContactsGroupDbHelper;
import jp.com.quavetia.contactsxpro.db.GroupFolderHelper;
import jp.com.quavetia.contactsxpro.model.Account2;
import jp.com.quavetia.contactsxpro.model.Contact;
import jp.com.quavetia.contactsxpro.model.ContactRow;
import jp.com.quavetia.contactsxpro.model.CountStat;
import jp.com.quavetia.contactsxpro.model.Credential;
import jp.com.quavetia.contactsxpro.model.GroupEntry;
import jp.com.quavetia.contactsxpro.model.GroupFolder;
import jp.com.quavetia.contactsxpro.model.Settings;

/**
 * Shared helpers of the screens: contacts, call log, settings and views.
 */
public final class ContactUtils {

	/** The permissions the app's jobs need. */
	private static final String[] REQUIRED_PERMISSIONS = {
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.READ_CALL_LOG,
			Manifest.permission.WRITE_CALL_LOG,
			Manifest.permission.CALL_PHONE,
	};

	private ContactUtils() {
	}

	/**
	 * True where permissions are granted at run time, so that a missing one can be told.
	 */
	public static boolean isDeviceSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * The required permissions that are not granted.
	 */
	public static ArrayList<String> getMissingPermissions(Context context) {
		final ArrayList<String> missing = new ArrayList<>();
		for (String permission : REQUIRED_PERMISSIONS) {
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		return missing;
	}

	public static void showAlert(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Copies the settings that the screens read from the application into it.
	 */
	public static void applyPreferences(Activity activity, SharedPreferences prefs) {
		final ContactsApplication app = (ContactsApplication) activity.getApplication();
		app.themeColor = prefs.getString("theme_color", "0");
		app.accentColor = prefs.getInt("key_test_color6", -13388315);
		app.backgroundColor = prefs.getInt("key_test_color3", -16777216);
		app.searchFunction = prefs.getString("searchFunction", "0");
		app.showDivider = prefs.getBoolean("showDivider", false);
	}

	// ---- shared: views, colours, toolbar ----

	public static int dpToPx(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	public static void setViewBackground(View view, Drawable background) {
		view.setBackground(background);
	}

	/**
	 * Tints a button's background and its text or icon with a readable colour over it.
	 */
	public static void setButtonColors(View button, int backgroundColor, int foregroundColor) {
		if (button.getBackground() != null) {
			button.getBackground().mutate().setTint(backgroundColor);
		}
		if (button instanceof TextView) {
			((TextView) button).setTextColor(foregroundColor);
		} else if (button instanceof ImageView) {
			((ImageView) button).setColorFilter(foregroundColor);
		}
	}

	/**
	 * Black or white, whichever reads better on the colour.
	 */
	public static int getContrastColor(int color) {
		final double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return luminance > 150 ? Color.BLACK : Color.WHITE;
	}

	public static ColorStateList toColorStateList(int color) {
		return ColorStateList.valueOf(color);
	}

	public static int getStatusBarHeight(Context context) {
		final int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * Scrolling down past the toolbar hides it; scrolling back up or reaching the top shows it.
	 */
	public static void updateToolbarOnScroll(AppCompatActivity activity, int scrollY, int savedScrollY) {
		final View toolbar = activity == null ? null : activity.findViewById(R.id.toolbar);
		if (toolbar == null) {
			return;
		}
		final boolean hide = scrollY > savedScrollY && scrollY > toolbar.getHeight();
		toolbar.setTranslationY(hide ? -toolbar.getHeight() : 0);
	}

	/**
	 * Colours the toolbar as the settings say: the custom toolbar colour when it is enabled,
	 * else the theme's colour.
	 */
	public static void setupToolbar(Context context, Toolbar toolbar, Drawable icon) {
		final SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		final String theme = prefs.getString("theme_color", "0");
		int color = context.getColor("1".equals(theme) ? R.color.pink : R.color.blue2);
		if ("2".equals(theme) && prefs.getBoolean("key_test_color8_enabled", false)) {
			color = prefs.getInt("key_test_color8", -1);
		}
		toolbar.setBackgroundColor(color);
		if (icon != null) {
			toolbar.setNavigationIcon(icon);
		}
	}

	/**
	 * The TextView that shows the toolbar's title, or null before a title is set.
	 */
	public static TextView getToolbarTitleView(Toolbar toolbar) {
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			final View child = toolbar.getChildAt(i);
			if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), toolbar.getTitle())) {
				return (TextView) child;
			}
		}
		return null;
	}

	public static void setTransitionName(View view, String transitionName) {
		view.setTransitionName(transitionName);
	}

	/**
	 * True when list dividers are switched off: the custom theme with its divider colour disabled.
	 */
	public static boolean isDividerHidden(ContactsApplication app, SharedPreferences prefs) {
		return "2".equals(app.getThemeType()) && !prefs.getBoolean("key_test_color5_enabled", true);
	}

	/**
	 * Long names wrap when line breaks are on, else they stay on one line, cut at the end.
	 */
	public static void applyLineBreak(boolean lineBreak, TextView textView, TextUtils.TruncateAt ellipsize) {
		textView.setSingleLine(!lineBreak);
		textView.setEllipsize(lineBreak ? null : (ellipsize != null ? ellipsize : TextUtils.TruncateAt.END));
	}

	// ---- shared: locale, characters, dates ----

	public static boolean isJapaneseLocale() {
		return Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());
	}

	/**
	 * The locale setting ("ja", "en", ...) or, when unset, the device's.
	 */
	public static boolean isJapaneseLocale(String locale) {
		return TextUtils.isEmpty(locale) ? isJapaneseLocale() : locale.startsWith(Locale.JAPANESE.getLanguage());
	}

	public static boolean isAlphabet(char c) {
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= 'Ａ' && c <= 'Ｚ') || (c >= 'ａ' && c <= 'ｚ');
	}

	public static boolean isKanaChar(char c) {
		return (c >= '\u3041' && c <= '\u3096') || (c >= '\u30A1' && c <= '\u30FA') || c == '\u30FC';
	}

	/**
	 * Kana and kanji.
	 */
	public static boolean isJapaneseChar(char c) {
		return isKanaChar(c) || (c >= '\u4E00' && c <= '\u9FFF') || (c >= '\u3400' && c <= '\u4DBF');
	}

	/**
	 * An event date as the Contacts Provider stores it ("yyyy-MM-dd", or "--MM-dd" without a
	 * year), or null when it can't be read.
	 */
	public static Calendar parseDate(String date) {
		if (date == null) {
			return null;
		}
		final boolean noYear = date.startsWith("--");
		final SimpleDateFormat format = new SimpleDateFormat(noYear ? "--MM-dd" : "yyyy-MM-dd", Locale.US);
		format.setLenient(false);
		try {
			final Calendar calendar = Calendar.getInstance();
			calendar.setTime(format.parse(date));
			return calendar;
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The date in the form the Contacts Provider stores events in.
	 */
	public static String formatDate(Calendar calendar) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
	}

	// ---- shared: calls, messages, mail ----

	public static void callNumber(Activity activity, String name, String number) {
		activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
	}

	public static void sendSms(Activity activity, String number) {
		activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null)));
	}

	public static void sendEmail(Activity activity, String[] addresses) {
		final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, addresses);
		activity.startActivity(intent);
	}

	// ---- settings (issue 13): the call timer's picker, ContactTargets ----

	/**
	 * The value held to 0..max.
	 */
	public static int clamp(int value, int max) {
		return Math.max(0, Math.min(value, max));
	}

	/**
	 * The URI a stored string names, or null for none.
	 */
	public static Uri parseUri(String uri) {
		return uri == null ? null : Uri.parse(uri);
	}

	// ---- base: list fragments and their batch writes ----

	/**
	 * The theme's colour: blue, pink, or the custom colour the settings hold.
	 */
	public static int getThemeColor(Context context) {
		final SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		final String theme = prefs.getString("theme_color", "0");
		if ("0".equals(theme) || "1".equals(theme)) {
			return context.getColor("1".equals(theme) ? R.color.pink : R.color.blue2);
		}
		return prefs.getInt("key_test_color1", 0xFF989B9E);
	}

	/**
	 * Tells the contacts' observers that the contacts changed, so the lists load them again.
	 */
	public static void refreshContacts(Context context) {
		context.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}

	// ---- blocked numbers (issue 12): the block list in db.BlockCallHelper, its numbers in the application ----

	private static final String[] BLOCK_CALL_COLUMNS = {"_id", "NAME", "CALL_NUMBER", "DISALLOW_CALL", "REJECT_CALL",
			"SKIP_NOTIFICATION", "SKIP_CALL_LOG", "BLOCK_METHOD"};

	/**
	 * The blocked numbers with their block rules, in the order they were added.
	 */
	public static ArrayList<Settings> getBlockCallList() {
		final ArrayList<Settings> list = new ArrayList<>();
		final BlockCallHelper helper = new BlockCallHelper(ContactsApplication.getAppContext());
		final Cursor cursor = helper.getReadableDatabase().query("BLOCK_CALL", BLOCK_CALL_COLUMNS, null, null, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				final Settings bean = new Settings();
				bean.id = cursor.getLong(0);
				bean.name = cursor.getString(1);
				bean.callNumber = cursor.getString(2);
				bean.disallowCall = cursor.getInt(3) != 0;
				bean.rejectCall = cursor.getInt(4) != 0;
				bean.skipNotification = cursor.getInt(5) != 0;
				bean.skipCallLog = cursor.getInt(6) != 0;
				bean.blockMethod = cursor.getInt(7);
				list.add(bean);
			}
		} finally {
			cursor.close();
			helper.close();
		}
		return list;
	}

	/**
	 * True when the number is on the block list, or registered to be added to it.
	 */
	public static boolean isBlockCallNumberRegistered(String number) {
		return getBlockCallNumbers().contains(number);
	}

	/**
	 * Registers the number as blocked before its row is stored.
	 */
	public static void registerBlockCallNumber(String number) {
		getBlockCallNumbers().add(number);
	}

	/**
	 * The application's blocked numbers, read from the block list on first use.
	 */
	private static HashSet<String> getBlockCallNumbers() {
		if (ContactsApplication.getInstance().blockCallNumbers == null) {
			refreshBlockCallSettings(ContactsApplication.getInstance());
		}
		return ContactsApplication.getInstance().blockCallNumbers;
	}

	/**
	 * Stores a new row for the number and its rule; bean.id becomes the row's id.
	 */
	public static void addBlockCall(Context context, Settings bean) {
		final BlockCallHelper helper = new BlockCallHelper(context);
		try {
			bean.id = helper.getWritableDatabase().insert("BLOCK_CALL", null, toBlockCallValues(bean));
		} finally {
			helper.close();
		}
	}

	/**
	 * Saves the rule of the row bean.id.
	 */
	public static void updateBlockCall(Context context, Settings bean) {
		final BlockCallHelper helper = new BlockCallHelper(context);
		try {
			helper.getWritableDatabase().update("BLOCK_CALL", toBlockCallValues(bean), "_id=?", new String[] {String.valueOf(bean.id)});
		} finally {
			helper.close();
		}
	}

	public static void deleteBlockCall(long id) {
		final BlockCallHelper helper = new BlockCallHelper(ContactsApplication.getAppContext());
		try {
			helper.getWritableDatabase().delete("BLOCK_CALL", "_id=?", new String[] {String.valueOf(id)});
		} finally {
			helper.close();
		}
	}

	/**
	 * Reads the application's blocked numbers again from the block list, after a row was added or
	 * deleted.
	 */
	public static void refreshBlockCallSettings(Context context) {
		final HashSet<String> numbers = new HashSet<>();
		for (Settings bean : getBlockCallList()) {
			numbers.add(bean.callNumber);
		}
		((ContactsApplication) context.getApplicationContext()).blockCallNumbers = numbers;
	}

	private static ContentValues toBlockCallValues(Settings bean) {
		final ContentValues values = new ContentValues();
		values.put("NAME", bean.name);
		values.put("CALL_NUMBER", bean.callNumber);
		values.put("DISALLOW_CALL", bean.disallowCall);
		values.put("REJECT_CALL", bean.rejectCall);
		values.put("SKIP_NOTIFICATION", bean.skipNotification);
		values.put("SKIP_CALL_LOG", bean.skipCallLog);
		values.put("BLOCK_METHOD", bean.blockMethod);
		return values;
	}

	// ---- lists and index: names, sort keys, sections, photos ----

	/**
	 * The text as searches compare it: full-width letters and digits made half-width, katakana
	 * made hiragana, upper case made lower. Each character maps to one, so match positions found
	 * in the result stand in the original too. Null gives "".
	 */
	public static String normalizeForSearch(String text) {
		if (text == null) {
			return "";
		}
		final StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '\uFF01' && c <= '\uFF5E') {
				c = (char) (c - 0xFEE0);
			} else if (c >= '\u30A1' && c <= '\u30F6') {
				c = (char) (c - 0x60);
			}
			builder.append(Character.toLowerCase(c));
		}
		return builder.toString();
	}

	/**
	 * A normalized text as lists sort it: voiced and semi-voiced kana sort with their plain kana.
	 */
	public static String convertToSortKey(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("[\u3099\u309A]", "");
	}

	public static Locale getLocale(Context context) {
		return context.getResources().getConfiguration().getLocales().get(0);
	}

	/**
	 * The index head of a sort key, as a position in AppConstants.kanaRows: the kana row
	 * (あ to わ), else the Latin letters, else "他".
	 */
	public static int getSectionIndex(String sortKey) {
		final String heads = "あかさたなはまやらわ";
		final int other = heads.length();
		if (TextUtils.isEmpty(sortKey)) {
			return other;
		}
		final char c = sortKey.charAt(0);
		if (isAlphabet(c)) {
			return other + 1;
		}
		final String plain = convertToSortKey(String.valueOf(c));
		for (int row = 0; row < heads.length(); row++) {
			if (heads.charAt(row) == plain.charAt(0) || AppConstants.kanaRows[row].indexOf(plain.charAt(0)) >= 0) {
				return row;
			}
		}
		return other;
	}

	/**
	 * A name as it is shown: null as "", surrounding blanks dropped.
	 */
	public static String formatName(String name) {
		return name == null ? "" : name.trim();
	}

	public static boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isLegacyApi() {
		return !isMarshmallowOrLater();
	}

	/**
	 * A contact's photo, from a contact URI or a photo URI, scaled to fit the size; null when it
	 * has none.
	 */
	public static Bitmap loadContactPhoto(Context context, String uri, int size) {
		if (uri == null) {
			return null;
		}
		final Uri parsed = Uri.parse(uri);
		InputStream in = null;
		try {
			in = parsed.getPath() != null && parsed.getPath().endsWith("photo")
					? context.getContentResolver().openInputStream(parsed)
					: ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), parsed);
			if (in == null) {
				return null;
			}
			final Bitmap bitmap = BitmapFactory.decodeStream(in);
			return bitmap == null || size <= 0 ? bitmap : Bitmap.createScaledBitmap(bitmap, size, size, true);
		} catch (IOException | RuntimeException e) {
			Log.d(AppConstants.logTag, "loadContactPhoto: " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * A contact without a photo shows a plain round or square picture in the profile colour.
	 */
	public static void setDefaultProfileImage(Context context, ImageView view, boolean circle, int color) {
		final ShapeDrawable shape = new ShapeDrawable(
				circle ? new OvalShape() : new RectShape());
		shape.getPaint().setColor(color);
		shape.setIntrinsicWidth(dpToPx(context, 40));
		shape.setIntrinsicHeight(dpToPx(context, 40));
		view.setImageDrawable(shape);
	}

	// ---- groups (issue 10): groups, folders, their icons and order, group members and their index ----

	/** Sort number of a group or folder that was never placed. */
	private static final int UNSORTED = 999999999;

	/** The colour of a group or folder icon that was never coloured. */
	private static final int DEFAULT_ICON_COLOR = -614926;

	/** The icons a group can take, numbered from 1 (0 is group_default_icon), five to a row of the icon choice. */
	private static final int[] GROUP_ICONS = {R.drawable.group_icon_01, R.drawable.group_icon_02, R.drawable.group_icon_03,
			R.drawable.group_icon_04, R.drawable.group_icon_05, R.drawable.group_icon_06, R.drawable.group_icon_07,
			R.drawable.group_icon_08, R.drawable.group_icon_09, R.drawable.group_icon_10};

	/** The letters of the Japanese side index, in the order of AppConstants.kanaRows. */
	private static final String JAPANESE_INDEX = "あかさたなはまやらわ他英";

	/**
	 * The contact groups with their member counts under "DATA" (GroupEntry), all of them or only
	 * the visible ones.
	 */
	public static Map<String, Object> getContactSummary(Context context, boolean visibleOnly) {
		final ArrayList<GroupEntry> groups = new ArrayList<>();
		final Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI,
				new String[] {Groups._ID, Groups.TITLE, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE, Groups.SYSTEM_ID,
						Groups.GROUP_VISIBLE, Groups.SUMMARY_COUNT},
				Groups.DELETED + " = 0" + (visibleOnly ? " AND " + Groups.GROUP_VISIBLE + " = 1" : ""), null,
				Groups.ACCOUNT_NAME + ", " + Groups.TITLE);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					final GroupEntry group = new GroupEntry();
					group.groupId = cursor.getLong(0);
					group.title = cursor.getString(1);
					group.accountName = cursor.getString(2);
					group.accountType = cursor.getString(3);
					group.systemId = cursor.getString(4);
					group.visible = cursor.getInt(5);
					group.count = cursor.getInt(6);
					groups.add(group);
				}
			} finally {
				cursor.close();
			}
		}
		final Map<String, Object> map = new HashMap<>();
		map.put("DATA", groups);
		return map;
	}

	/**
	 * The groups shown in the groups tab: those marked visible.
	 */
	public static List<GroupEntry> filterGroups(List<GroupEntry> groups) {
		final List<GroupEntry> visible = new ArrayList<>();
		for (GroupEntry group : groups) {
			if (group.visible == 1) {
				visible.add(group);
			}
		}
		return visible;
	}

	/**
	 * The groups with their icon, icon colour and sort number from the group settings, in the
	 * order of their sort numbers (groups never placed keep their order, last).
	 */
	public static List<GroupEntry> loadGroupDetails(Context context, List<GroupEntry> groups) {
		final List<GroupEntry> sorted = new ArrayList<>(groups);
		for (GroupEntry group : sorted) {
			final GroupEntry setting = getGroupSetting(context, group.groupId);
			group.iconNo = setting == null ? 0 : setting.iconNo;
			group.iconColor = setting == null ? 0 : setting.iconColor;
			group.sortNo = setting == null ? UNSORTED : setting.sortNo;
		}
		Collections.sort(sorted, new Comparator<GroupEntry>() {
			@Override
			public int compare(GroupEntry a, GroupEntry b) {
				return Integer.compare(a.sortNo, b.sortNo);
			}
		});
		return sorted;
	}

	/**
	 * A group's icon number, icon colour and sort number, or null when they were never set.
	 */
	public static GroupEntry getGroupSetting(Context context, long groupId) {
		final GroupFolderHelper helper = new GroupFolderHelper(context);
		try {
			final Cursor cursor = helper.getReadableDatabase().query("GROUP_SETTING", new String[] {"ICON_NO", "ICON_COLOR", "SORT_NO"},
					"GROUP_ID=?", new String[] {String.valueOf(groupId)}, null, null, null);
			try {
				if (!cursor.moveToFirst()) {
					return null;
				}
				final GroupEntry setting = new GroupEntry();
				setting.groupId = groupId;
				setting.iconNo = cursor.getInt(0);
				setting.iconColor = cursor.getInt(1);
				setting.sortNo = cursor.getInt(2);
				return setting;
			} finally {
				cursor.close();
			}
		} finally {
			helper.close();
		}
	}

	public static void insertGroupSetting(Context context, long groupId, int iconNo, int iconColor) {
		final ContentValues values = new ContentValues();
		values.put("GROUP_ID", groupId);
		values.put("SORT_NO", UNSORTED);
		writeGroupSetting(context, values, iconNo, iconColor);
	}

	public static void updateGroupSetting(Context context, long groupId, int iconNo, int iconColor, int sortNo) {
		final ContentValues values = new ContentValues();
		values.put("GROUP_ID", groupId);
		values.put("SORT_NO", sortNo);
		writeGroupSetting(context, values, iconNo, iconColor);
	}

	private static void writeGroupSetting(Context context, ContentValues values, int iconNo, int iconColor) {
		values.put("ICON_NO", iconNo);
		values.put("ICON_COLOR", iconColor);
		final GroupFolderHelper helper = new GroupFolderHelper(context);
		try {
			helper.getWritableDatabase().insertWithOnConflict("GROUP_SETTING", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} finally {
			helper.close();
		}
		// The groups tab shows the settings with the groups: it reads them again.
		context.getContentResolver().notifyChange(Groups.CONTENT_SUMMARY_URI, null);
	}

	/**
	 * The folders, in the order of their sort numbers.
	 */
	public static List<GroupFolder> loadGroupFolders(Context context) {
		final List<GroupFolder> folders = new ArrayList<>();
		final GroupFolderHelper helper = new GroupFolderHelper(context);
		try {
			final Cursor cursor = helper.getReadableDatabase().query("GROUP_FOLDER",
					new String[] {"_id", "TITLE", "GROUP_VISIBLE", "ICON_COLOR", "SORT_NO"}, null, null, null, null, "SORT_NO, _id");
			try {
				while (cursor.moveToNext()) {
					final GroupFolder folder = new GroupFolder();
					folder.id = cursor.getInt(0);
					folder.title = cursor.getString(1);
					folder.groupVisible = cursor.getInt(2);
					folder.iconColor = cursor.getInt(3);
					folder.sortNo = cursor.getInt(4);
					folders.add(folder);
				}
			} finally {
				cursor.close();
			}
		} finally {
			helper.close();
		}
		return folders;
	}

	/**
	 * The links of groups to folders, each folder's groups in the order of their sort numbers.
	 */
	public static List<CountStat> loadFolderGroups(Context context) {
		final List<CountStat> links = new ArrayList<>();
		final GroupFolderHelper helper = new GroupFolderHelper(context);
		try {
			final Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT f._id, f.GROUP_ID, f.FOLDER_ID FROM FOLDER_GROUP f"
					+ " LEFT JOIN GROUP_SETTING s ON s.GROUP_ID = f.GROUP_ID ORDER BY IFNULL(s.SORT_NO, ?), f._id",
					new String[] {String.valueOf(UNSORTED)});
			try {
				while (cursor.moveToNext()) {
					final CountStat link = new CountStat();
					link.id = cursor.getInt(0);
					link.groupId = cursor.getLong(1);
					link.folderId = cursor.getInt(2);
					links.add(link);
				}
			} finally {
				cursor.close();
			}
		} finally {
			helper.close();
		}
		return links;
	}

	public static boolean containsGroup(List<CountStat> links, long groupId) {
		for (CountStat link : links) {
			if (link.groupId == groupId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Links each group ("groupid") to its folder ("groupfolderid").
	 */
	public static void addFolderGroups(Context context, List<Map<String, Object>> groups) {
		final GroupFolderHelper helper = new GroupFolderHelper(context);
		try {
			for (Map<String, Object> group : groups) {
				final ContentValues values = new ContentValues();
				values.put("GROUP_ID", (Long) group.get("groupid"));
				values.put("FOLDER_ID", (Integer) group.get("groupfolderid"));
				helper.getWritableDatabase().insert("FOLDER_GROUP", null, values);
			}
		} finally {
			helper.close();
		}
	}

	/**
	 * Drops the links named by their "id"; the groups stay.
	 */
	public static void removeFolderGroups(Context context, List<? extends Map<String, Object>> links) {
		final GroupFolderHelper helper = new GroupFolderHelper(context);
		try {
			for (Map<String, Object> link : links) {
				helper.getWritableDatabase().delete("FOLDER_GROUP", "_id=?", new String[] {String.valueOf(link.get("id"))});
			}
		} finally {
			helper.close();
		}
	}

	/**
	 * Deletes the folder with the links still left in it.
	 */
	public static void deleteGroupFolder(Context context, long folderId) {
		final GroupFolderHelper helper = new GroupFolderHelper(context);
		try {
			helper.getWritableDatabase().delete("FOLDER_GROUP", "FOLDER_ID=?", new String[] {String.valueOf(folderId)});
			helper.getWritableDatabase().delete("GROUP_FOLDER", "_id=?", new String[] {String.valueOf(folderId)});
		} finally {
			helper.close();
		}
	}

	public static void updateGroupFolder(Context context, String title, long folderId, int iconColor) {
		final ContentValues values = new ContentValues();
		values.put("TITLE", title);
		values.put("ICON_COLOR", iconColor);
		final GroupFolderHelper helper = new GroupFolderHelper(context);
		try {
			helper.getWritableDatabase().update("GROUP_FOLDER", values, "_id=?", new String[] {String.valueOf(folderId)});
		} finally {
			helper.close();
		}
	}

	/**
	 * A group that an account's sync adapter made (My Contacts, Starred in Android...).
	 */
	public static boolean isSystemGroup(String systemId) {
		return !TextUtils.isEmpty(systemId);
	}

	/**
	 * Google's sync adapter gives its system groups their names back, so they are renamed only on
	 * a device with no Google account.
	 */
	public static boolean canRenameSystemGroup(Context context) {
		return AccountManager.get(context).getAccountsByType("com.google").length == 0;
	}

	public static void renameGroup(Context context, long groupId, String title) {
		final ContentValues values = new ContentValues();
		values.put(Groups.TITLE, title);
		context.getContentResolver().update(Groups.CONTENT_URI, values, Groups._ID + "=?", new String[] {String.valueOf(groupId)});
	}

	/**
	 * The group icons' drawables in rows of five: icon number = row × 5 + column (1 to 5).
	 */
	public static List<Integer[]> getGroupIconList(Context context) {
		final List<Integer[]> rows = new ArrayList<>();
		for (int start = 0; start < GROUP_ICONS.length; start += 5) {
			final Integer[] row = new Integer[Math.min(5, GROUP_ICONS.length - start)];
			for (int i = 0; i < row.length; i++) {
				row[i] = GROUP_ICONS[start + i];
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * The drawable of a group icon number; 0 or an unknown number gives the default icon.
	 */
	public static int getGroupIconResId(Context context, int iconNo) {
		return iconNo >= 1 && iconNo <= GROUP_ICONS.length ? GROUP_ICONS[iconNo - 1] : R.drawable.group_default_icon;
	}

	/**
	 * The colour an icon is drawn in: its own colour, or the default one when it has none (0).
	 */
	public static int resolveIconColor(Context context, String theme, int color) {
		return color != 0 ? color : getDefaultIconColor(context);
	}

	public static int getDefaultIconColor(Context context) {
		return DEFAULT_ICON_COLOR;
	}

	/**
	 * The observer is told of changes to the URI and to the URIs under it.
	 */
	public static void registerContentObserver(Context context, ContentObserver observer, Uri uri) {
		context.getContentResolver().registerContentObserver(uri, true, observer);
	}

	/**
	 * Puts the focus in the field and opens the keyboard for it once it shows.
	 */
	public static void showSoftInput(Context context, final EditText editText) {
		final InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		editText.requestFocus();
		editText.post(new Runnable() {
			@Override
			public void run() {
				manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	/**
	 * Hands the picked contact back to the app that asked for one, with the URI it sent along.
	 */
	public static void returnPickedContact(Activity activity, int contactId, String lookupKey, String pickerUri) {
		final Intent result = new Intent().setData(ContactsContract.Contacts.getLookupUri(contactId, lookupKey));
		result.putExtra("ID", contactId).putExtra("LOOKUP_KEY", lookupKey).putExtra("CONTACT_PICKER_URI", pickerUri);
		activity.setResult(Activity.RESULT_OK, result);
		activity.finish();
	}

	public static void returnShimejiContact(Activity activity, String contactUri) {
		activity.setResult(Activity.RESULT_OK, new Intent().setData(Uri.parse(contactUri)));
		activity.finish();
	}

	/**
	 * True when the call timer already watches the number.
	 */
	public static boolean hasCallTimerNumber(String number) {
		final CallTimerHelper helper = new CallTimerHelper(ContactsApplication.getAppContext());
		try {
			return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "CALL_TIMER", "CALL_NUMBER=?", new String[] {number}) > 0;
		} finally {
			helper.close();
		}
	}

	public static void addCallTimerNumber(Context context, Account2 bean) {
		final ContentValues values = new ContentValues();
		values.put("NAME", bean.name);
		values.put("TYPE", bean.type);
		values.put("CALL_NUMBER", bean.number);
		values.put("COUNT", bean.count);
		final CallTimerHelper helper = new CallTimerHelper(context);
		try {
			bean.id = (int) helper.getWritableDatabase().insert("CALL_TIMER", null, values);
		} finally {
			helper.close();
		}
	}

	/**
	 * The contacts under "DATA": all visible ones, or the members of one group (-1: the contacts in
	 * no group; groupDataId is the membership row), or those of any group of the list. They are
	 * sorted by reading: kana first ("J_LIST_SIZE" of them), then the others ("O_LIST_SIZE"), then
	 * Latin letters.
	 */
	public static Map<String, Object> getContacts(Context context, boolean allContacts, boolean oneGroup, long groupId,
			boolean groupList, ArrayList<Long> groupIds) {
		final LinkedHashMap<Integer, Contact> found = new LinkedHashMap<>();
		final HashMap<Integer, Integer> memberships = new HashMap<>();
		final HashSet<Integer> grouped = new HashSet<>();
		final HashSet<Integer> visible = new HashSet<>();
		final Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] {Data.CONTACT_ID, Data.RAW_CONTACT_ID, Data._ID, Data.MIMETYPE, Data.DATA1, Data.DATA7, Data.DATA9,
						Data.LOOKUP_KEY, Data.DISPLAY_NAME, Data.PHOTO_URI, Data.PHOTO_THUMBNAIL_URI, Data.STARRED,
						Data.IN_VISIBLE_GROUP, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME},
				null, null, Data.RAW_CONTACT_ID + ", " + Data._ID);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					final int id = cursor.getInt(0);
					Contact contact = found.get(id);
					if (contact == null) {
						contact = new Contact();
						contact.id = id;
						contact.rawContactId = cursor.getInt(1);
						contact.lookupKey = cursor.getString(7);
						contact.displayName = cursor.getString(8);
						contact.contactUri = ContactsContract.Contacts.getLookupUri(id, contact.lookupKey).toString();
						contact.photoUri = cursor.getString(9);
						contact.thumbUri = cursor.getString(10);
						contact.starred = String.valueOf(cursor.getInt(11));
						contact.accountType = cursor.getString(13);
						contact.accountName = cursor.getString(14);
						contact.phones = new ArrayList<>();
						contact.emails = new ArrayList<>();
						contact.nicknames = new ArrayList<>();
						contact.organizations = new ArrayList<>();
						found.put(id, contact);
						if (cursor.getInt(12) == 1) {
							visible.add(id);
						}
					}
					final String mimeType = cursor.getString(3);
					final String data1 = cursor.getString(4);
					if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
						contact.dataId = cursor.getInt(2);
						contact.phoneticFamilyName = cursor.getString(6);
						contact.phoneticGivenName = cursor.getString(5);
					} else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType) && data1 != null) {
						contact.phones.add(data1);
					} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType) && data1 != null) {
						contact.emails.add(data1);
					} else if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType) && data1 != null) {
						contact.nicknames.add(data1);
					} else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType) && data1 != null) {
						contact.organizations.add(data1);
					} else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType) && data1 != null) {
						grouped.add(id);
						final long memberOf = Long.parseLong(data1);
						if (oneGroup ? memberOf == groupId : groupList && groupIds != null && groupIds.contains(memberOf)) {
							memberships.put(id, cursor.getInt(2));
						}
					}
				}
			} finally {
				cursor.close();
			}
		}
		final ArrayList<Contact> contacts = new ArrayList<>();
		for (Contact contact : found.values()) {
			final boolean wanted = allContacts ? visible.contains(contact.id)
					: oneGroup && groupId == -1 ? !grouped.contains(contact.id) : memberships.containsKey(contact.id);
			if (wanted) {
				if (memberships.containsKey(contact.id)) {
					contact.groupDataId = memberships.get(contact.id);
				}
				contact.sortKey = toSortKey(contact);
				contacts.add(contact);
			}
		}
		Collections.sort(contacts, new Comparator<Contact>() {
			@Override
			public int compare(Contact a, Contact b) {
				final int byKind = Integer.compare(sortKind(a.sortKey), sortKind(b.sortKey));
				return byKind != 0 ? byKind : a.sortKey.compareToIgnoreCase(b.sortKey);
			}
		});
		int japanese = 0;
		int other = 0;
		for (Contact contact : contacts) {
			japanese += sortKind(contact.sortKey) == 0 ? 1 : 0;
			other += sortKind(contact.sortKey) == 1 ? 1 : 0;
		}
		final Map<String, Object> map = new HashMap<>();
		map.put("DATA", contacts);
		map.put("J_LIST_SIZE", japanese);
		map.put("O_LIST_SIZE", other);
		return map;
	}

	/**
	 * The reading (else the name) as the lists sort it.
	 */
	private static String toSortKey(Contact contact) {
		final String phonetic = formatName(contact.phoneticFamilyName) + formatName(contact.phoneticGivenName);
		return convertToSortKey(normalizeForSearch(!phonetic.isEmpty() ? phonetic : contact.displayName));
	}

	/**
	 * 0 for a sort key in kana, 1 for one under 他, 2 for one in Latin letters (getSectionIndex
	 * gives 0 to 9 for the kana rows, 10 for 他, 11 for Latin).
	 */
	private static int sortKind(String sortKey) {
		return Math.max(0, getSectionIndex(sortKey) - 9);
	}

	/**
	 * The side-index letter a sort key falls under: its kana row's head, 他 or 英 in the Japanese
	 * index; its capital letter or # in the Latin one.
	 */
	private static String indexHead(String sortKey, boolean japanese) {
		if (japanese) {
			return String.valueOf(JAPANESE_INDEX.charAt(getSectionIndex(sortKey)));
		}
		final char first = TextUtils.isEmpty(sortKey) ? ' ' : Character.toUpperCase(sortKey.charAt(0));
		return first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
	}

	/**
	 * Side-index letter to the position of its first contact.
	 */
	public static Map<String, Integer> buildIndexMap(Context context, List<Contact> contacts) {
		final boolean japanese = isJapaneseLocale(ContactsApplication.getInstance().locale);
		final Map<String, Integer> map = new HashMap<>();
		for (int i = contacts.size() - 1; i >= 0; i--) {
			map.put(indexHead(contacts.get(i).sortKey, japanese), i);
		}
		return map;
	}

	/**
	 * The same, for a list sorted as getContacts sorts it, whose kana and other parts are given:
	 * past them come the Latin letters.
	 */
	public static Map<String, Integer> buildSectionIndexMap(Context context, List<Contact> contacts, int japaneseListSize, int otherListSize) {
		final boolean japanese = isJapaneseLocale(ContactsApplication.getInstance().locale);
		final Map<String, Integer> map = new HashMap<>();
		for (int i = contacts.size() - 1; i >= 0; i--) {
			final boolean other = i >= japaneseListSize && i < japaneseListSize + otherListSize;
			map.put(other ? (japanese ? "他" : "#") : indexHead(contacts.get(i).sortKey, japanese), i);
		}
		return map;
	}

	/**
	 * A sort key's first character (as the kana rows of the second index list them) to the
	 * position of its first contact.
	 */
	public static Map<String, Integer> buildMemberIndexMap(Context context, List<Contact> contacts) {
		final Map<String, Integer> map = new HashMap<>();
		for (int i = contacts.size() - 1; i >= 0; i--) {
			final String sortKey = contacts.get(i).sortKey;
			if (!TextUtils.isEmpty(sortKey)) {
				map.put(String.valueOf(Character.toUpperCase(sortKey.charAt(0))), i);
			}
		}
		return map;
	}

	/**
	 * The member lists keep the second, kana-row index unless the index setting is "0".
	 */
	public static boolean isMemberIndexEnabled(String indexSetting) {
		return !"0".equals(indexSetting);
	}

	/**
	 * The text as an SQL literal, or NULL.
	 */
	public static String toSqlString(String text) {
		return text == null ? "NULL" : "'" + text.replace("'", "''") + "'";
	}

	/**
	 * A group's members as the query over its cache (db.ContactsGroupDbHelper) reads them.
	 */
	public static List<Contact> queryGroupContacts(Context context, String sql) {
		final List<Contact> contacts = new ArrayList<>();
		final Cursor cursor = ContactsGroupDbHelper.getInstance(context).getReadableDatabase().rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				final Contact contact = new Contact();
				contact.id = cursor.getInt(cursor.getColumnIndexOrThrow("CONTACT_ID"));
				contact.dataId = cursor.getInt(cursor.getColumnIndexOrThrow("DATA_ID"));
				contact.groupDataId = cursor.getInt(cursor.getColumnIndexOrThrow("GROUP_DATA_ID"));
				contact.contactUri = cursor.getString(cursor.getColumnIndexOrThrow("CONTACT_URI"));
				contact.thumbUri = cursor.getString(cursor.getColumnIndexOrThrow("THUMNAIL_DATA"));
				contact.displayName = cursor.getString(cursor.getColumnIndexOrThrow("NAME"));
				contact.phoneticFamilyName = cursor.getString(cursor.getColumnIndexOrThrow("FURIGANA_SEI"));
				contact.phoneticGivenName = cursor.getString(cursor.getColumnIndexOrThrow("FURIGANA_NA"));
				contact.nicknames = listOf(cursor.getString(cursor.getColumnIndexOrThrow("NICKNAME")));
				contact.phones = listOf(cursor.getString(cursor.getColumnIndexOrThrow("PHONE_NUMBER")));
				contact.emails = listOf(cursor.getString(cursor.getColumnIndexOrThrow("MAIL_ADDRESS")));
				contact.organizations = listOf(cursor.getString(cursor.getColumnIndexOrThrow("ARGANIZATION")));
				contact.sortKey = cursor.getString(cursor.getColumnIndexOrThrow("SORT_STRING"));
				contacts.add(contact);
			}
		} finally {
			cursor.close();
		}
		return contacts;
	}

	private static ArrayList<String> listOf(String value) {
		final ArrayList<String> list = new ArrayList<>();
		if (value != null) {
			list.add(value);
		}
		return list;
	}

	/**
	 * The theme's colour, that the add tab of the group strip is tinted with.
	 */
	public static int getTabStyle(Context context) {
		return getThemeColor(context);
	}

	public static void applyTabStyle(RelativeLayout tab, int color) {
		tab.setBackgroundColor(Color.argb(0x33, Color.red(color), Color.green(color), Color.blue(color)));
	}

	/**
	 * The view that shows the toolbar's icon (ActionBar.setIcon), or null.
	 */
	public static View getToolbarIconView(Toolbar toolbar) {
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			final View child = toolbar.getChildAt(i);
			if (child instanceof ImageView && ((ImageView) child).getDrawable() == toolbar.getLogo()) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The contacts whose name (first option), reading (second), phone number or nickname (third),
	 * mail address or company (fourth) or note (fifth) contains the keyword, or starts with it when
	 * the search mode is "1", kana and width aside; a name match is marked for the row to show it.
	 */
	public static List<Contact> filterContacts(List<Contact> contacts, String keyword, String searchMode, boolean byName,
			boolean byReading, boolean byNumberOrNickname, boolean byMailOrCompany, boolean byOther) {
		final List<Contact> result = new ArrayList<>();
		if (contacts == null) {
			return result;
		}
		final String word = normalizeForSearch(keyword);
		for (Contact contact : contacts) {
			contact.matchStart = 0;
			contact.matchEnd = 0;
			final int at = byName ? matchAt(contact.displayName, word, searchMode) : -1;
			if (at >= 0) {
				contact.matchStart = at;
				contact.matchEnd = at + word.length();
			}
			if (at >= 0 || byReading && (matchAt(contact.phoneticFamilyName, word, searchMode) >= 0
					|| matchAt(contact.phoneticGivenName, word, searchMode) >= 0 || matchAt(contact.sortKey, word, searchMode) >= 0)
					|| byNumberOrNickname && (matchesAny(contact.phones, word, searchMode) || matchesAny(contact.nicknames, word, searchMode))
					|| byMailOrCompany && (matchesAny(contact.emails, word, searchMode) || matchesAny(contact.organizations, word, searchMode))
					|| byOther && matchAt(contact.note, word, searchMode) >= 0) {
				result.add(contact);
			}
		}
		return result;
	}

	private static int matchAt(String text, String word, String searchMode) {
		if (text == null) {
			return -1;
		}
		final int at = normalizeForSearch(text).indexOf(word);
		return "1".equals(searchMode) && at != 0 ? -1 : at;
	}

	private static boolean matchesAny(List<String> texts, String word, String searchMode) {
		if (texts != null) {
			for (String text : texts) {
				if (matchAt(text, word, searchMode) >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The raw contacts a contact joins, with their accounts.
	 */
	public static List<ContactRow> getRawContacts(Context context, long contactId) {
		final List<ContactRow> rows = new ArrayList<>();
		final Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
				new String[] {RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE},
				RawContacts.CONTACT_ID + "=? AND " + RawContacts.DELETED + "=0", new String[] {String.valueOf(contactId)}, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					final ContactRow row = new ContactRow();
					row.rawContactId = cursor.getLong(0);
					row.accountName = cursor.getString(1);
					row.accountType = cursor.getString(2);
					rows.add(row);
				}
			} finally {
				cursor.close();
			}
		}
		return rows;
	}

	/**
	 * Reads the visible contacts again into the application (ContactsApplication.contacts), that
	 * the screens choosing among all contacts offer.
	 */
	public static void reloadContacts(Context context) {
		ContactsApplication.getInstance().contacts = (List<Contact>) getContacts(context, true, false, 0, false, null).get("DATA");
	}

	/**
	 * A mail to the members' first addresses, or a shortcut that writes it.
	 */
	public static void sendGroupMail(Activity activity, List<Contact> contacts, boolean asShortcut, String title, int iconNo, int iconColor) {
		final ArrayList<String> addresses = new ArrayList<>();
		if (contacts != null) {
			for (Contact contact : contacts) {
				if (contact.emails != null && !contact.emails.isEmpty()) {
					addresses.add(contact.emails.get(0));
				}
			}
		}
		final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, addresses.toArray(new String[0]));
		startOrPin(activity, intent, asShortcut, title, iconNo, iconColor);
	}

	/**
	 * Lists the members' first numbers, all ticked; OK sends an SMS to the ticked ones, or makes a
	 * shortcut that writes it.
	 */
	public static void sendGroupSms(final Activity activity, List<Contact> contacts, final boolean asShortcut, final String title,
			final int iconNo, final int iconColor) {
		final ArrayList<Credential> recipients = new ArrayList<>();
		if (contacts != null) {
			for (Contact contact : contacts) {
				if (contact.phones != null && !contact.phones.isEmpty()) {
					final Credential recipient = new Credential();
					recipient.name = contact.displayName;
					recipient.sms = contact.phones.get(0);
					recipient.checked = true;
					recipients.add(recipient);
				}
			}
		}
		if (recipients.isEmpty()) {
			showToast(activity, activity.getString(R.string.noPhoneNumberMess));
			return;
		}
		final ListView list = new ListView(activity);
		list.setAdapter(new GroupSmsAdapter(activity, recipients));
		new AlertDialog.Builder(activity).setTitle(R.string.popupGroupSMSText).setView(list)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ArrayList<String> numbers = new ArrayList<>();
						for (Credential recipient : recipients) {
							if (recipient.checked) {
								numbers.add(recipient.sms);
							}
						}
						if (!numbers.isEmpty()) {
							startOrPin(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", numbers))),
									asShortcut, title, iconNo, iconColor);
						}
					}
				}).setNegativeButton("Cancel", null).show();
	}

	/**
	 * A launcher shortcut that opens the group's members, with the group's icon.
	 */
	public static void addGroupShortcut(Context context, String title, long groupId, String accountType, String accountName,
			int iconNo, int iconColor, boolean readOnly) {
		final Intent intent = new Intent(context, GroupMemberActivity.class).setAction(Intent.ACTION_VIEW)
				.putExtra("ID", groupId).putExtra("ACCOUNT_TYPE", accountType).putExtra("ACCOUNT_NAME", accountName)
				.putExtra("TITLE", title).putExtra("ICON_NO", iconNo).putExtra("ICON_COLOR", iconColor)
				.putExtra("IS_READ_ONLY", readOnly).putExtra("IS_GROUP_SHORTCUT", true);
		pinShortcut(context, "group" + groupId, title, iconNo, iconColor, intent);
	}

	private static void startOrPin(Activity activity, Intent intent, boolean asShortcut, String title, int iconNo, int iconColor) {
		if (asShortcut) {
			pinShortcut(activity, intent.getScheme() + title, title, iconNo, iconColor, intent);
		} else {
			activity.startActivity(intent);
		}
	}

	/**
	 * Asks the launcher to pin a shortcut with the group icon in its colour.
	 */
	private static void pinShortcut(Context context, String id, String label, int iconNo, int iconColor, Intent intent) {
		final Drawable icon = context.getDrawable(getGroupIconResId(context, iconNo)).mutate();
		icon.setColorFilter(resolveIconColor(context, null, iconColor), PorterDuff.Mode.SRC_IN);
		final Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		icon.draw(new Canvas(bitmap));
		ShortcutManagerCompat.requestPinShortcut(context, new ShortcutInfoCompat.Builder(context, id).setShortLabel(label)
				.setIcon(IconCompat.createWithBitmap(bitmap)).setIntent(intent).build(), null);
	}
}
