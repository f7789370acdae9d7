package jp.com.quavetia.contactsxpro.util;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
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
import android.graphics.drawable.ColorDrawable;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.StateListDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.BlockedNumberContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.com.quavetia.contactsxpro.AppConstants;
import jp.com.quavetia.contactsxpro.ContactDetailActivity;
import jp.com.quavetia.contactsxpro.ContactsApplication;
import jp.com.quavetia.contactsxpro.GroupMemberActivity;
import jp.com.quavetia.contactsxpro.GroupSmsAdapter;
import jp.com.quavetia.contactsxpro.MainActivity;
import jp.com.quavetia.contactsxpro.R;
import jp.com.quavetia.contactsxpro.db.BlockCallHelper;
import jp.com.quavetia.contactsxpro.db.CallTimerHelper;
import jp.com.quavetia.contactsxpro.db.ContactsGroupDbHelper;
import jp.com.quavetia.contactsxpro.db.GroupFolderHelper;
import jp.com.quavetia.contactsxpro.model.Account2;
import jp.com.quavetia.contactsxpro.model.AddressEntry;
import jp.com.quavetia.contactsxpro.model.AddressInfo;
import jp.com.quavetia.contactsxpro.model.BaseContact;
import jp.com.quavetia.contactsxpro.model.Contact;
import jp.com.quavetia.contactsxpro.model.CallStats;
import jp.com.quavetia.contactsxpro.model.ContactBook;
import jp.com.quavetia.contactsxpro.model.CountStat;
import jp.com.quavetia.contactsxpro.model.Credential;
import jp.com.quavetia.contactsxpro.model.Email;
import jp.com.quavetia.contactsxpro.model.EmailEntry;
import jp.com.quavetia.contactsxpro.model.GroupEntry;
import jp.com.quavetia.contactsxpro.model.GroupFolder;
import jp.com.quavetia.contactsxpro.model.HistoryItem;
import jp.com.quavetia.contactsxpro.model.ImEntry;
import jp.com.quavetia.contactsxpro.model.Label;
import jp.com.quavetia.contactsxpro.model.Note;
import jp.com.quavetia.contactsxpro.model.Organization;
import jp.com.quavetia.contactsxpro.model.PhotoEntry;
import jp.com.quavetia.contactsxpro.model.PrefixEntry;
import jp.com.quavetia.contactsxpro.model.Recipient;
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
		app.matchMode = prefs.getString("searchFunction", "0");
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

	// ---- settings: the call timer's picker, ContactTargets ----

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

	// ---- blocked numbers: the block list in db.BlockCallHelper, its numbers in the application ----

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

	// ---- events and companies: event rows, their labels and dates ----

	/**
	 * An event's type as the editor's list shows it (editEventEntries); a custom type shows its
	 * own label.
	 */
	public static String getEventTypeLabel(Context context, int type, String label) {
		if (type == ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM && !TextUtils.isEmpty(label)) {
			return label;
		}
		final String[] values = context.getResources().getStringArray(R.array.editEventValues);
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(String.valueOf(type))) {
				return context.getResources().getStringArray(R.array.editEventEntries)[i];
			}
		}
		return label == null ? "" : label;
	}

	/**
	 * The month and day of an event date as four digits, MMdd: "1990-04-15", "--04-15" and
	 * "04-15" all give "0415". Null stays null.
	 */
	public static String extractMonthDay(String date) {
		if (date == null) {
			return null;
		}
		final String digits = date.replaceAll("[^0-9]", "");
		return digits.length() > 4 ? digits.substring(digits.length() - 4) : digits;
	}

	/**
	 * The height of a header row: one line of text at the given size in sp, with 8 dp above and
	 * below.
	 */
	public static int computeItemHeight(Context context, Activity activity, long textSize) {
		final Paint paint = new Paint();
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, context.getResources().getDisplayMetrics()));
		return Math.round(paint.getFontSpacing()) + dpToPx(activity, 16);
	}

	// ---- call log: the call log, dial prefixes, call-log actions, shortcuts, blocking from a row ----

	private static final String[] CALL_LOG_COLUMNS = {CallLog.Calls._ID, CallLog.Calls.NUMBER,
			CallLog.Calls.NUMBER_PRESENTATION, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE,
			CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.CACHED_NUMBER_LABEL,
			CallLog.Calls.IS_READ};

	/**
	 * The device's call log, newest first. With resolveNames each number is looked up in the
	 * contacts, so a row shows the name and lookup key of the contact that has it now.
	 */
	public static ArrayList<HistoryItem> getHistoryItems(Context context, boolean resolveNames) {
		final ArrayList<HistoryItem> items = new ArrayList<>();
		final Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, CALL_LOG_COLUMNS,
				null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
		if (cursor == null) {
			return items;
		}
		final HashMap<String, HistoryItem> contacts = new HashMap<>();
		try {
			while (cursor.moveToNext()) {
				final HistoryItem item = new HistoryItem();
				item.id = cursor.getLong(0);
				item.number = cursor.getString(1);
				item.presentation = cursor.getInt(2);
				item.timestamp = cursor.getLong(3);
				item.date = new Date(item.timestamp);
				item.duration = cursor.getInt(4);
				item.type = cursor.getInt(5);
				item.name = cursor.getString(6);
				item.numberType = cursor.getInt(7);
				item.numberLabel = cursor.getString(8);
				item.read = cursor.getInt(9) != 0;
				if (resolveNames && !TextUtils.isEmpty(item.number)) {
					HistoryItem contact = contacts.get(item.number);
					if (contact == null) {
						contact = new HistoryItem();
						loadContactInfo(context, contact, item.number);
						contacts.put(item.number, contact);
					}
					if (contact.lookupKey != null) {
						item.name = contact.name;
						item.lookupKey = contact.lookupKey;
						item.numberType = contact.numberType;
						item.numberLabel = contact.numberLabel;
					}
				}
				items.add(item);
			}
		} finally {
			cursor.close();
		}
		return items;
	}

	/**
	 * Reads the call log into app.callLogs and hands it to the call-log tab of the MainActivity given.
	 */
	public static void reloadCallLog(Context context) {
		final ContactsApplication app = (ContactsApplication) context.getApplicationContext();
		app.callLogs = getHistoryItems(context, true);
		app.callLogLoaded = true;
		if (context instanceof MainActivity && ((MainActivity) context).callLogCallbacks != null) {
			((MainActivity) context).callLogCallbacks.onDataRefresh();
		}
	}

	/**
	 * Drops the call log read last, so the tab waits for the next reload.
	 */
	public static void clearCallLogCache(Context context) {
		final ContactsApplication app = (ContactsApplication) context.getApplicationContext();
		app.callLogs = null;
		app.callLogLoaded = false;
	}

	private static final String[] PHONE_LOOKUP_COLUMNS = {Phone.NUMBER, Phone.LOOKUP_KEY, Phone.DISPLAY_NAME,
			Phone.TYPE, Phone.LABEL};

	/**
	 * Fills the item's name, lookup key and number type from the first contact phone that matches
	 * the number; leaves it as it is when none does.
	 */
	public static void loadContactInfo(Context context, HistoryItem item, String number) {
		if (TextUtils.isEmpty(number)) {
			return;
		}
		final Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, PHONE_LOOKUP_COLUMNS, null, null, null);
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				if (PhoneNumberUtils.compare(number, cursor.getString(0))) {
					item.lookupKey = cursor.getString(1);
					item.name = cursor.getString(2);
					item.numberType = cursor.getInt(3);
					item.numberLabel = cursor.getString(4);
					return;
				}
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Opens the contact of the lookup key, or else the contact that has the number; with none, the
	 * app's own screen that saves the number as a new contact or into an existing one.
	 */
	public static void openContact(Activity activity, String lookupKey, String number, String name) {
		if (TextUtils.isEmpty(lookupKey)) {
			final HistoryItem found = new HistoryItem();
			loadContactInfo(activity, found, number);
			lookupKey = found.lookupKey;
		}
		if (!TextUtils.isEmpty(lookupKey)) {
			activity.startActivity(new Intent(activity, ContactDetailActivity.class)
					.putExtra("URI", Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey).toString()));
			return;
		}
		final Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT).setType(Contacts.CONTENT_ITEM_TYPE).setPackage(activity.getPackageName());
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		if (name != null) {
			intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		}
		activity.startActivity(intent);
	}

	/** Opens the dialer with the number, to be edited before the call. */
	public static void editNumberBeforeCall(Activity activity, String number) {
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
	}

	/** The index of the page that shows the tab, or -1. */
	public static int findTabIndex(int[] tabOrder, int tabId) {
		for (int i = 0; i < tabOrder.length; i++) {
			if (tabOrder[i] == tabId) {
				return i;
			}
		}
		return -1;
	}

	/** Nothing needs preparing before the call-log list is set up. */
	public static void prepareListView() {
	}

	public static boolean isNameEmpty(String name) {
		return name == null || name.trim().isEmpty();
	}

	/**
	 * The phone type's label as the editor lists it (editPhoneNumberEntries), the label itself for
	 * a custom type.
	 */
	public static String getPhoneTypeLabel(Context context, int type, String label) {
		if (type == Phone.TYPE_CUSTOM && !TextUtils.isEmpty(label)) {
			return label;
		}
		final String[] values = context.getResources().getStringArray(R.array.editPhoneNumberValues);
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(String.valueOf(type))) {
				return context.getResources().getStringArray(R.array.editPhoneNumberEntries)[i];
			}
		}
		return Phone.getTypeLabel(context.getResources(), type, label).toString();
	}

	/** A call's length as "m:ss" or "h:mm:ss". */
	public static String formatDuration(int seconds) {
		return DateUtils.formatElapsedTime(seconds);
	}

	/** How long ago the date was, such as "5 minutes ago". */
	public static CharSequence getElapsedTimeText(Context context, Date date) {
		return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
	}

	/** The colour of a selected filter button: the button's colour, darker. */
	public static int getFilterActiveColor(int color) {
		final float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.7f;
		return Color.HSVToColor(Color.alpha(color), hsv);
	}

	/** The button shows the colour, and the active colour while it is selected. */
	public static void setFilterButtonColor(ImageView button, int color, int activeColor) {
		final StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(activeColor));
		states.addState(new int[0], new ColorDrawable(color));
		button.setBackground(states);
	}

	/**
	 * As setFilterButtonColor, for a button of a group of which one at most is selected; the click
	 * listeners deselect the other two.
	 */
	public static void setExclusiveFilterButtonColor(ImageView button, int color, int activeColor, ImageView other, ImageView other2) {
		setFilterButtonColor(button, color, activeColor);
	}

	// ---- call log: the phone app's role ----

	/**
	 * True where the device lets this user block numbers (the platform's blocked-number provider
	 * says so); the app then acts as the phone app. Elsewhere the stock call log may take over.
	 */
	public static boolean isBlockedNumberSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				&& BlockedNumberContract.canCurrentUserBlockNumbers(ContactsApplication.getAppContext());
	}

	/** True where the call log is the default phone app's: from Android 7 on. */
	public static boolean needsDefaultDialer() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	public static boolean isDefaultDialer(Context context) {
		final TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
		return telecom != null && context.getPackageName().equals(telecom.getDefaultDialerPackage());
	}

	/** True when the stock phone app, whose call log can take the tab's place, is installed. */
	public static boolean isStockDialerAvailable() {
		try {
			ContactsApplication.getAppContext().getPackageManager().getPackageInfo("com.android.dialer", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean canWriteCallLog(Context context) {
		return context.checkSelfPermission(Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
	}

	/** Clears the missed-call notification, which only the default phone app may do. */
	public static void cancelMissedCallNotification(Context context) {
		try {
			((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).cancelMissedCallsNotification();
		} catch (SecurityException e) {
			Log.w(AppConstants.logTagCallLog, "Not the default phone app: the missed-call notification stays", e);
		}
	}

	/**
	 * Puts the number on the block list (it is blocked, and rejected if rejectCall), unless it is
	 * there already; the number's row text, if given, then shows it as blocked.
	 */
	public static void addBlockedNumber(Context context, String name, String number, boolean rejectCall, TextView numberView) {
		if (isBlockCallNumberRegistered(number)) {
			showToast(context, context.getString(R.string.haveBlockCallMess));
			return;
		}
		final Settings bean = new Settings();
		bean.name = name;
		bean.callNumber = number;
		bean.disallowCall = true;
		bean.rejectCall = rejectCall;
		registerBlockCallNumber(number);
		addBlockCall(context, bean);
		refreshBlockCallSettings(context);
		if (numberView != null) {
			numberView.setText(number + " (" + context.getString(R.string.blockCallTitle) + ")");
		}
	}

	// ---- call log: dial prefixes ----

	/**
	 * A dial prefix as a preferences file holds it (the default one is in "DEFAULT_PREFIX").
	 */
	public static PrefixEntry readPrefix(SharedPreferences prefs) {
		final PrefixEntry prefix = new PrefixEntry();
		prefix.outsideEnabled = prefs.getInt("outsideEnabled", 0);
		prefix.outsidePrefix = prefs.getString("outsidePrefix", null);
		prefix.otherPrefix = prefs.getString("otherPrefix", null);
		prefix.nationalZero = prefs.getInt("nationalZero", 0);
		prefix.otherZero = prefs.getInt("otherZero", 0);
		prefix.outsideZero = prefs.getInt("outsideZero", 0);
		return prefix;
	}

	public static PrefixEntry getDefaultPrefix(Context context) {
		return readPrefix(context.getSharedPreferences("DEFAULT_PREFIX", 0));
	}

	/**
	 * The dial prefixes offered for a call: the preferences file "PREFIX_LIST" holds their number
	 * ("size"), the files "PREFIX_LIST0", "PREFIX_LIST1"... each one of them.
	 */
	public static List<PrefixEntry> getPrefixList() {
		final Context context = ContactsApplication.getAppContext();
		final ArrayList<PrefixEntry> prefixes = new ArrayList<>();
		final int size = context.getSharedPreferences("PREFIX_LIST", 0).getInt("size", 0);
		for (int i = 0; i < size; i++) {
			prefixes.add(readPrefix(context.getSharedPreferences("PREFIX_LIST" + i, 0)));
		}
		return prefixes;
	}

	public static boolean isSamePrefix(PrefixEntry prefix, PrefixEntry other) {
		return prefix.outsideEnabled == other.outsideEnabled && TextUtils.equals(prefix.outsidePrefix, other.outsidePrefix)
				&& TextUtils.equals(prefix.otherPrefix, other.otherPrefix) && prefix.nationalZero == other.nationalZero
				&& prefix.otherZero == other.otherZero && prefix.outsideZero == other.outsideZero;
	}

	/** The menu entry of a prefix: "Call with" the prefix that the call puts in front. */
	public static CharSequence getPrefixLabel(PrefixEntry prefix) {
		final String dialled = prefix.outsideEnabled == 1 ? prefix.outsidePrefix : prefix.otherPrefix;
		return ContactsApplication.getAppContext().getString(R.string.prefixCallLabel, dialled == null ? "" : dialled);
	}

	/** The digits of a number, with a leading "+"; "" for none. */
	public static String normalizeNumber(String number) {
		return PhoneNumberUtils.normalizeNumber(number);
	}

	/** The number without its separators, or the fallback when there is no number. */
	public static String stripNumber(String number, String fallback) {
		return number == null ? fallback : PhoneNumberUtils.stripSeparators(number);
	}

	/**
	 * Calls the number with the prefix in front: the outside prefix when calling from outside, else
	 * the other prefix. The number's leading "0" goes when nationalZero is 1, or the flag of the
	 * prefix used (outsideZero, otherZero) is 1.
	 */
	public static void callWithPrefix(Activity activity, String name, boolean fromOutside, String outsidePrefix,
			String otherPrefix, int nationalZero, String number, int otherZero, int outsideZero) {
		String dialled = normalizeNumber(number);
		if (dialled.startsWith("0") && (nationalZero == 1 || (fromOutside ? outsideZero : otherZero) == 1)) {
			dialled = dialled.substring(1);
		}
		callNumber(activity, name, (fromOutside ? outsidePrefix : otherPrefix) + dialled);
	}

	/**
	 * Calls the number with no prefix added; with the default-prefix setting on (useDefaultPrefix),
	 * the default prefix the number starts with is taken off first, as a tap on a call-log row does.
	 */
	public static void callWithoutPrefix(Activity activity, String name, String number, boolean useDefaultPrefix) {
		if (useDefaultPrefix && !TextUtils.isEmpty(number)) {
			final PrefixEntry prefix = getDefaultPrefix(activity);
			final String outsidePrefix = normalizeNumber(prefix.outsidePrefix);
			final String otherPrefix = normalizeNumber(prefix.otherPrefix);
			final String normalized = normalizeNumber(number);
			if (!outsidePrefix.isEmpty() && normalized.startsWith(outsidePrefix)) {
				number = normalized.substring(outsidePrefix.length());
				if (prefix.nationalZero == 1 || prefix.outsideEnabled == 1 && prefix.outsideZero == 1) {
					number = "0" + number;
				}
			} else if (!otherPrefix.isEmpty() && normalized.startsWith(otherPrefix)) {
				number = normalized.substring(otherPrefix.length());
				if (prefix.outsideEnabled == 1 && prefix.otherZero == 1) {
					number = "0" + number;
				}
			}
		}
		callNumber(activity, name, number);
	}

	// ---- call log: home-screen shortcuts of a contact ----

	/** A shortcut that opens the contact (its URI) in the app, with its photo as the icon. */
	public static void createContactShortcut(Context context, ContactBook contact, String uri) {
		pinShortcut(context, contact, "contact:" + uri,
				new Intent(context, ContactDetailActivity.class).setAction(Intent.ACTION_VIEW).putExtra("URI", uri));
	}

	/** A shortcut that calls the number. */
	public static void createCallShortcut(Context context, ContactBook contact, String number) {
		pinShortcut(context, contact, "call:" + number, new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
	}

	/** A shortcut that calls the contact's default number, else its first. */
	public static void createCallShortcut(Context context, ContactBook contact) {
		createCallShortcut(context, contact, getDefaultNumber(contact));
	}

	/** A shortcut that writes an SMS to the number. */
	public static void createSmsShortcut(Context context, ContactBook contact, String number) {
		pinShortcut(context, contact, "sms:" + number, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null)));
	}

	/** A shortcut that writes an SMS to the contact's default number, else its first. */
	public static void createSmsShortcut(Context context, ContactBook contact) {
		createSmsShortcut(context, contact, getDefaultNumber(contact));
	}

	private static String getDefaultNumber(ContactBook contact) {
		for (CallStats phone : contact.phones) {
			if (phone.superPrimaryFlag == 1 || phone.defaultFlag == 1) {
				return phone.number;
			}
		}
		return contact.phones.isEmpty() ? null : contact.phones.get(0).number;
	}

	/** Asks the launcher to pin a shortcut named after the contact. */
	private static void pinShortcut(Context context, ContactBook contact, String id, Intent intent) {
		final IconCompat icon = contact.photoBytes != null
				? IconCompat.createWithBitmap(BitmapFactory.decodeByteArray(contact.photoBytes, 0, contact.photoBytes.length))
				: IconCompat.createWithResource(context, R.drawable.ic_contact_picture_holo_light);
		final String label = TextUtils.isEmpty(contact.displayName) ? id.substring(id.indexOf(':') + 1) : contact.displayName;
		ShortcutManagerCompat.requestPinShortcut(context,
				new ShortcutInfoCompat.Builder(context, id).setShortLabel(label).setIcon(icon).setIntent(intent).build(), null);
	}

	// ---- contacts: the contact lists, their search, T9 and side index ----

	/** The Data columns a contact row is read from. */
	private static final String[] CONTACT_DATA_PROJECTION = {ContactsContract.Data.CONTACT_ID,
			ContactsContract.Data.LOOKUP_KEY, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.PHOTO_THUMBNAIL_URI,
			ContactsContract.Data.PHOTO_URI, ContactsContract.Data.STARRED, ContactsContract.Data.RAW_CONTACT_ID,
			ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.Data._ID,
			ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2,
			ContactsContract.Data.DATA3, ContactsContract.Data.DATA7, ContactsContract.Data.DATA9};

	/** The letters on the digit keys, and the key of each. */
	private static final String T9_LETTERS = "abcdefghijklmnopqrstuvwxyz";
	private static final String T9_LETTER_DIGITS = "22233344455566677778889999";

	/**
	 * The contacts, sorted for the side index: Japanese names first, then the others, then the Latin
	 * ones, each by reading ("J_LIST_SIZE" and "O_LIST_SIZE" count the first two parts). Only those
	 * in visible groups when visibleOnly; only the members of group groupId (-1: of no group) when
	 * inGroup; only the members of the groups groupIds when inGroups. The list is under "DATA".
	 */
	public static java.util.Map<String, Object> getContacts(Context context, boolean visibleOnly, boolean inGroup,
			long groupId, boolean inGroups, ArrayList<Long> groupIds) {
		final java.util.LinkedHashMap<Long, Contact> byId = new java.util.LinkedHashMap<>();
		final HashSet<Long> members = new HashSet<>();
		final Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, CONTACT_DATA_PROJECTION,
				visibleOnly ? ContactsContract.Data.IN_VISIBLE_GROUP + "=1" : null, null,
				ContactsContract.Data.CONTACT_ID + "," + ContactsContract.Data.IS_SUPER_PRIMARY + " DESC," + ContactsContract.Data._ID);
		try {
			while (cursor != null && cursor.moveToNext()) {
				final long id = cursor.getLong(0);
				Contact contact = byId.get(id);
				if (contact == null) {
					contact = new Contact();
					contact.id = (int) id;
					contact.lookupKey = cursor.getString(1);
					contact.contactUri = ContactsContract.Contacts.getLookupUri(id, contact.lookupKey).toString();
					contact.displayName = cursor.getString(2);
					contact.thumbUri = cursor.getString(3);
					contact.photoUri = cursor.getString(4);
					contact.starred = cursor.getString(5);
					contact.rawContactId = cursor.getInt(6);
					contact.accountType = cursor.getString(7);
					contact.accountName = cursor.getString(8);
					contact.phones = new ArrayList<>();
					contact.emails = new ArrayList<>();
					contact.nicknames = new ArrayList<>();
					contact.organizations = new ArrayList<>();
					byId.put(id, contact);
				}
				final String mimetype = cursor.getString(10);
				final String data1 = cursor.getString(11);
				if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype) && contact.dataId == 0) {
					contact.dataId = cursor.getInt(9);
					contact.givenName = cursor.getString(12);
					contact.familyName = cursor.getString(13);
					contact.phoneticGivenName = cursor.getString(14);
					contact.phoneticFamilyName = cursor.getString(15);
				} else if (data1 == null) {
					continue;
				} else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
					contact.phones.add(data1);
				} else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
					contact.emails.add(data1);
				} else if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimetype)) {
					contact.nicknames.add(data1);
				} else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
					contact.organizations.add(data1);
				} else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
					contact.note = data1;
				} else if (ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimetype)) {
					final long group = Long.parseLong(data1);
					members.add(id);
					if ((inGroup && group == groupId) || (inGroups && groupIds != null && groupIds.contains(group))) {
						contact.groupDataId = cursor.getInt(9);
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		final java.util.List<Contact> japanese = new ArrayList<>();
		final java.util.List<Contact> other = new ArrayList<>();
		final java.util.List<Contact> latin = new ArrayList<>();
		for (Contact contact : byId.values()) {
			if ((inGroup && (groupId == -1 ? members.contains((long) contact.id) : contact.groupDataId == 0))
					|| (inGroups && contact.groupDataId == 0)) {
				continue;
			}
			final String phonetic = (contact.phoneticFamilyName == null ? "" : contact.phoneticFamilyName)
					+ (contact.phoneticGivenName == null ? "" : contact.phoneticGivenName);
			final String name = (contact.familyName == null ? "" : contact.familyName)
					+ (contact.givenName == null ? "" : contact.givenName);
			final String reading = !phonetic.isEmpty() ? phonetic : !name.isEmpty() ? name : contact.displayName;
			contact.sortKey = convertToSortKey(normalizeForSearch(reading)).toUpperCase(getLocale(context));
			contact.t9Key = toT9Digits(reading == null ? "" : reading.replace(" ", "").replace("\u3000", ""));
			final char first = contact.sortKey.isEmpty() ? ' ' : contact.sortKey.charAt(0);
			(isJapaneseChar(first) ? japanese : isAlphabet(first) ? latin : other).add(contact);
		}
		final java.util.Comparator<Contact> bySortKey = new java.util.Comparator<Contact>() {
			@Override
			public int compare(Contact lhs, Contact rhs) {
				return lhs.sortKey.compareTo(rhs.sortKey);
			}
		};
		java.util.Collections.sort(japanese, bySortKey);
		java.util.Collections.sort(other, bySortKey);
		java.util.Collections.sort(latin, bySortKey);
		final ArrayList<Contact> contacts = new ArrayList<>(japanese);
		contacts.addAll(other);
		contacts.addAll(latin);
		final java.util.Map<String, Object> map = new java.util.HashMap<>();
		map.put("DATA", contacts);
		map.put("J_LIST_SIZE", japanese.size());
		map.put("O_LIST_SIZE", other.size());
		return map;
	}

	/**
	 * The contacts that hold the keyword, in their order: at the start of a field when matchMode
	 * is "1", anywhere in it when "0". The flags choose the fields: name, reading, numbers and
	 * nicknames, mail addresses and companies, note. A name match is kept for highlighting.
	 */
	public static java.util.List<Contact> filterContacts(java.util.List<Contact> contacts, String keyword, String matchMode,
			boolean name, boolean reading, boolean numberOrNickname, boolean mailOrCompany, boolean other) {
		if (contacts == null) {
			return null;
		}
		final String key = normalizeForSearch(keyword);
		final String digits = key.replaceAll("[^0-9+*#]", "");
		final boolean prefix = "1".equals(matchMode);
		final java.util.List<Contact> found = new ArrayList<>();
		for (Contact contact : contacts) {
			contact.matchStart = 0;
			contact.matchEnd = 0;
			contact.nameMatchStart = 0;
			contact.nameMatchEnd = 0;
			final int at = name ? findKeyword(contact.displayName, key, prefix) : -1;
			if (at != -1) {
				contact.matchStart = at;
				contact.matchEnd = at + key.length();
			}
			boolean hit = at != -1 || (reading && findKeyword((contact.phoneticFamilyName == null ? "" : contact.phoneticFamilyName)
					+ (contact.phoneticGivenName == null ? "" : contact.phoneticGivenName), key, prefix) != -1);
			if (numberOrNickname && !digits.isEmpty() && contact.phones != null) {
				for (String number : contact.phones) {
					hit |= findKeyword(number.replaceAll("[^0-9+*#]", ""), digits, prefix) != -1;
				}
			}
			hit |= (numberOrNickname && findKeyword(contact.nicknames, key, prefix))
					|| (mailOrCompany && (findKeyword(contact.emails, key, prefix) || findKeyword(contact.organizations, key, prefix)))
					|| (other && findKeyword(contact.note, key, prefix) != -1);
			if (hit) {
				found.add(contact);
			}
		}
		return found;
	}

	/** Where the normalized keyword stands in the text (only at 0 for a prefix match), or -1. */
	private static int findKeyword(String text, String key, boolean prefix) {
		final int at = key.isEmpty() ? -1 : normalizeForSearch(text).indexOf(key);
		return prefix && at > 0 ? -1 : at;
	}

	private static boolean findKeyword(java.util.List<String> texts, String key, boolean prefix) {
		if (texts != null) {
			for (String text : texts) {
				if (findKeyword(text, key, prefix) != -1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the keyword can be typed on the digit keys: digits, Latin letters and kana.
	 */
	public static boolean isT9Keyword(String keyword) {
		final String text = normalizeForSearch(keyword);
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (!Character.isDigit(c) && T9_LETTERS.indexOf(c) == -1 && !(c >= '\u3041' && c <= '\u3096')) {
				return false;
			}
		}
		return !text.isEmpty();
	}

	/** True when the device types on a twelve-key pad, so that keywords arrive as digits. */
	public static boolean usesDigitKeypad() {
		return ContactsApplication.getInstance().getResources().getConfiguration().keyboard
				== android.content.res.Configuration.KEYBOARD_12KEY;
	}

	/**
	 * The keys of the text on a digit pad: 2 for ABC ... 9 for WXYZ, 1 for the あ row ... 9 for the
	 * ら row and 0 for the わ row. Other characters stay, so positions match the text.
	 */
	public static String toT9Digits(String text) {
		final String plain = normalizeForSearch(text);
		final StringBuilder digits = new StringBuilder(plain.length());
		for (int i = 0; i < plain.length(); i++) {
			char c = plain.charAt(i);
			final int letter = T9_LETTERS.indexOf(c);
			final int row = getSectionIndex(convertToSortKey(String.valueOf(c)));
			if (letter != -1) {
				c = T9_LETTER_DIGITS.charAt(letter);
			} else if (c >= '\u3041' && c <= '\u3096' && row < 10) {
				c = (char) ('0' + (row + 1) % 10);
			}
			digits.append(c);
		}
		return digits.toString();
	}

	/**
	 * The side index's main heads and the first position under each, in a list sorted by
	 * getContacts: the kana rows (あ ... わ) in its Japanese part, "他" at the start of its other part,
	 * "英" and each Latin letter in its Latin part, and "#" at the top for the Latin index.
	 */
	public static java.util.Map<String, Integer> createIndexMapWithSizes(Context context, java.util.List<Contact> contacts,
			Integer japaneseListSize, Integer otherListSize) {
		final java.util.Map<String, Integer> positions = new java.util.HashMap<>();
		final int japanese = japaneseListSize == null ? 0 : japaneseListSize;
		final int other = japanese + (otherListSize == null ? 0 : otherListSize);
		for (int i = contacts == null ? 0 : contacts.size() - 1; i >= 0; i--) {
			final String key = contacts.get(i).sortKey;
			final char first = TextUtils.isEmpty(key) ? ' ' : key.charAt(0);
			if (i < japanese) {
				for (char head : "あかさたなはまやらわ".toCharArray()) {
					if (KanaCharMatcher.matches(context, first, head)) {
						positions.put(String.valueOf(head), i);
					}
				}
			} else if (i < other) {
				positions.put("他", i);
			} else {
				positions.put("英", i);
				positions.put(String.valueOf(first), i);
			}
			if (i < other) {
				positions.put("#", i);
			}
		}
		return positions;
	}

	/**
	 * The side index's second heads (each kana, "他", each Latin letter) and the first position of
	 * a sort key that starts with it.
	 */
	public static java.util.Map<String, Integer> createExtraIndexMap(Context context, java.util.List<Contact> contacts) {
		final java.util.Map<String, Integer> positions = new java.util.HashMap<>();
		for (int i = contacts == null ? 0 : contacts.size() - 1; i >= 0; i--) {
			final String key = contacts.get(i).sortKey;
			final char first = TextUtils.isEmpty(key) ? ' ' : key.charAt(0);
			positions.put(isJapaneseChar(first) || isAlphabet(first) ? String.valueOf(first) : "他", i);
		}
		return positions;
	}

	/**
	 * Puts the side index that was built in the background (the application's sectionIndex and
	 * sectionPositions) in use.
	 */
	public static void applySectionIndex() {
		final ContactsApplication app = ContactsApplication.getInstance();
		app.indexMap = app.sectionIndex;
		app.extraIndexMap = app.sectionPositions;
	}

	/** Keeps the loaded contacts as the list the picker, bulk delete and favourites screens reuse. */
	public static void storeContacts(java.util.List<Contact> contacts) {
		ContactsApplication.getInstance().contactList = contacts;
	}

	/** The index setting asks for the second heads too, unless it is "0". */
	public static boolean useFullIndex(String indexSetting) {
		return !"0".equals(indexSetting);
	}

	/** Shows or hides the toolbar, as scrolling does. */
	public static void setToolbarVisible(AppCompatActivity activity, boolean visible) {
		final View toolbar = activity == null ? null : activity.findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTranslationY(visible ? 0 : -toolbar.getHeight());
		}
	}

	// ---- contact form: the editors' labels, rules, accounts, groups and raw contacts ----

	/** The message of an action that failed, shown on the main thread whatever thread found it. */
	public static void reportError() {
		final Context context = ContactsApplication.getAppContext();
		new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				showToast(context, context.getString(R.string.actionFailedMess));
			}
		});
	}

	/** A dialog with the message and an OK button. */
	public static void showMessageDialog(Context context, String title, String message) {
		new android.app.AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	/** Focuses the field and opens the keyboard for it once the focus has settled. */
	public static void showSoftInput(final Activity activity, final android.widget.EditText editText) {
		editText.requestFocus();
		editText.post(new Runnable() {
			@Override
			public void run() {
				((android.view.inputmethod.InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
						.showSoftInput(editText, 0);
			}
		});
	}

	public static void hideSoftInput(android.widget.EditText editText) {
		((android.view.inputmethod.InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/** A field for a new label: one line, with the keyboard open. */
	public static void setupCustomLabelInput(Activity activity, android.widget.EditText editText) {
		editText.setSingleLine(true);
		showSoftInput(activity, editText);
	}

	/** The colour of the spinner's shown entry. */
	public static void setSpinnerTextColor(android.widget.Spinner spinner, int color) {
		final View selected = spinner.getSelectedView();
		if (selected instanceof TextView) {
			((TextView) selected).setTextColor(color);
		}
	}

	/** The window is laid out under the status bar, which takes this colour. */
	public static void applyDisplaySetting(Activity activity, int statusBarColor) {
		activity.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		activity.getWindow().setStatusBarColor(statusBarColor);
	}

	/** The status bar's colour: the theme's. */
	public static int readDisplaySetting(Activity activity) {
		return getThemeColor(activity);
	}

	/** The type's entry in the editors' label list, or the custom label for a type the list lacks. */
	private static String getTypeLabel(Context context, int entries, int values, int type, String label) {
		final String[] names = context.getResources().getStringArray(entries);
		final String[] codes = context.getResources().getStringArray(values);
		// The last entry is the custom label's.
		for (int i = 0; i < codes.length - 1 && i < names.length; i++) {
			if (!isCustomLabel(codes[i]) && Integer.parseInt(codes[i]) == type) {
				return names[i];
			}
		}
		return label;
	}

	public static String getEmailTypeLabel(Context context, int type, String label) {
		return getTypeLabel(context, R.array.editEmailEntries, R.array.editEmailValues, type, label);
	}

	public static String getAddressTypeLabel(Context context, int type, String label) {
		return getTypeLabel(context, R.array.editAddressEntries, R.array.editAddressValues, type, label);
	}

	public static String getOrganizationTypeLabel(Context context, int type, String label) {
		return getTypeLabel(context, R.array.editOrgEntries, R.array.editOrgValues, type, label);
	}

	public static String getWebsiteTypeLabel(Context context, int type, String label) {
		return getTypeLabel(context, R.array.editWebSiteEntries, R.array.editWebSiteValues, type, label);
	}

	public static String getImProtocolLabel(int protocol, String customProtocol) {
		return getTypeLabel(ContactsApplication.getAppContext(), R.array.editIMEntries, R.array.editIMValues, protocol, customProtocol);
	}

	/** True for a label list value that is no type code, so that its text is the label itself. */
	public static boolean isCustomLabel(String value) {
		try {
			Integer.parseInt(value);
			return false;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	/** True when another of the events is a birthday, so that the type lists leave the birthday out. */
	public static boolean hasBirthday(java.util.List<jp.com.quavetia.contactsxpro.model.Email> events,
			jp.com.quavetia.contactsxpro.model.Email event) {
		if (events != null) {
			for (jp.com.quavetia.contactsxpro.model.Email other : events) {
				if (other != null && other != event && other.type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
					return true;
				}
			}
		}
		return false;
	}

	/** The address as one line: the formatted address, else its parts. */
	public static String formatAddress(jp.com.quavetia.contactsxpro.model.AddressEntry address) {
		if (!TextUtils.isEmpty(address.formattedAddress)) {
			return address.formattedAddress;
		}
		final StringBuilder text = new StringBuilder();
		for (String part : new String[] {address.postcode, address.country, address.region, address.city,
				address.street, address.neighborhood}) {
			if (!TextUtils.isEmpty(part)) {
				text.append(text.length() == 0 ? "" : " ").append(part);
			}
		}
		return text.toString();
	}

	public static boolean isValidAddress(jp.com.quavetia.contactsxpro.model.AddressEntry address) {
		return address != null && !formatAddress(address).isEmpty();
	}

	public static boolean isValidOrganization(jp.com.quavetia.contactsxpro.model.BaseContact organization) {
		return organization != null && !(TextUtils.isEmpty(organization.company) && TextUtils.isEmpty(organization.department)
				&& TextUtils.isEmpty(organization.jobTitle));
	}

	/** A contact may be saved when its name or one of its rows holds something; else the user is told. */
	public static boolean isValidContact(Context context, String accountType, String accountName,
			jp.com.quavetia.contactsxpro.model.ContactBook contact) {
		boolean valid = !TextUtils.isEmpty(contact.familyName) || !TextUtils.isEmpty(contact.givenName)
				|| !TextUtils.isEmpty(contact.middleName) || !TextUtils.isEmpty(contact.phoneticFamilyName)
				|| !TextUtils.isEmpty(contact.phoneticGivenName) || (contact.notes != null && !contact.notes.isEmpty());
		for (java.util.List<?> rows : java.util.Arrays.asList(contact.phones, contact.emails, contact.ims,
				contact.addresses, contact.events, contact.websites, contact.organizations, contact.nicknames)) {
			for (int i = 0; rows != null && i < rows.size(); i++) {
				final Object row = rows.get(i);
				valid |= row instanceof jp.com.quavetia.contactsxpro.model.AddressEntry
						? isValidAddress((jp.com.quavetia.contactsxpro.model.AddressEntry) row)
						: row instanceof jp.com.quavetia.contactsxpro.model.BaseContact
						? isValidOrganization((jp.com.quavetia.contactsxpro.model.BaseContact) row)
						: row != null && !TextUtils.isEmpty(rowText(row));
			}
		}
		if (!valid) {
			showToast(context, context.getString(R.string.emptyContactMess));
		}
		return valid;
	}

	private static String rowText(Object row) {
		return row instanceof jp.com.quavetia.contactsxpro.model.CallStats ? ((jp.com.quavetia.contactsxpro.model.CallStats) row).number
				: row instanceof jp.com.quavetia.contactsxpro.model.EmailEntry ? ((jp.com.quavetia.contactsxpro.model.EmailEntry) row).address
				: row instanceof jp.com.quavetia.contactsxpro.model.ImEntry ? ((jp.com.quavetia.contactsxpro.model.ImEntry) row).data
				: row instanceof jp.com.quavetia.contactsxpro.model.Email ? ((jp.com.quavetia.contactsxpro.model.Email) row).startDate
				: row instanceof jp.com.quavetia.contactsxpro.model.AddressInfo ? ((jp.com.quavetia.contactsxpro.model.AddressInfo) row).url
				: ((jp.com.quavetia.contactsxpro.model.Note) row).name;
	}

	/** Two texts are the same when equal, an empty text being the same as none. */
	public static boolean sameText(String text, String other) {
		return TextUtils.equals(TextUtils.isEmpty(text) ? null : text, TextUtils.isEmpty(other) ? null : other);
	}

	/** Same given, family and phonetic names. */
	public static boolean sameName(jp.com.quavetia.contactsxpro.model.ContactBook contact, jp.com.quavetia.contactsxpro.model.ContactBook other) {
		return sameText(contact.givenName, other.givenName) && sameText(contact.familyName, other.familyName)
				&& sameText(contact.phoneticFamilyName, other.phoneticFamilyName)
				&& sameText(contact.phoneticGivenName, other.phoneticGivenName);
	}

	/** Same given, family and middle names. */
	public static boolean sameSimpleName(jp.com.quavetia.contactsxpro.model.ContactBook contact, jp.com.quavetia.contactsxpro.model.ContactBook other) {
		return sameText(contact.givenName, other.givenName) && sameText(contact.familyName, other.familyName)
				&& sameText(contact.middleName, other.middleName);
	}

	public static boolean sameAddress(jp.com.quavetia.contactsxpro.model.AddressEntry address, jp.com.quavetia.contactsxpro.model.AddressEntry other) {
		return sameText(address.postcode, other.postcode) && sameText(address.country, other.country)
				&& sameText(address.region, other.region) && sameText(address.city, other.city)
				&& sameText(address.street, other.street) && sameText(address.neighborhood, other.neighborhood)
				&& address.type == other.type && sameText(address.label, other.label);
	}

	/** Same organisation: company, department, title, type and label. */
	public static boolean sameValue(jp.com.quavetia.contactsxpro.model.BaseContact organization, jp.com.quavetia.contactsxpro.model.BaseContact other) {
		return sameText(organization.company, other.company) && sameText(organization.department, other.department)
				&& sameText(organization.jobTitle, other.jobTitle) && organization.type == other.type
				&& sameText(organization.label, other.label);
	}

	/** True when one of the contact's extras is starred ("1"). */
	public static boolean isStarred(jp.com.quavetia.contactsxpro.model.ContactBook contact) {
		for (int i = 0; contact != null && contact.photos != null && i < contact.photos.size(); i++) {
			if (contact.photos.get(i) != null && "1".equals(contact.photos.get(i).starred)) {
				return true;
			}
		}
		return false;
	}

	/** Stars or unstars the contact of the id. */
	public static void setStarred(Context context, String contactUri, int contactId, boolean starred) {
		final ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
		context.getContentResolver().update(android.content.ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId), values, null, null);
	}

	/** The editor writes names in two parts with their readings where the language is Japanese. */
	public static boolean usesSplitNames() {
		return isJapaneseLocale(ContactsApplication.getInstance().locale);
	}

	/** The Japanese name order setting ("1" on), or when unset the language's. */
	public static boolean isEnabled(String japaneseNameOrder) {
		return TextUtils.isEmpty(japaneseNameOrder) ? usesSplitNames() : "1".equals(japaneseNameOrder);
	}

	/** Which accounts' contacts are shown: "visibleAccountType" and "visibleAccountName", both unset for all. */
	public static java.util.Map<String, String> getVisibleAccountSettings(Context context) {
		final SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		final java.util.Map<String, String> settings = new java.util.HashMap<>();
		settings.put("visibleAccountType", prefs.getString("visibleAccountType", null));
		settings.put("visibleAccountName", prefs.getString("visibleAccountName", null));
		return settings;
	}

	/** True when the device holds an account of the type, the Google type when none is given. */
	public static boolean isValidAccount(String accountType) {
		return android.accounts.AccountManager.get(ContactsApplication.getAppContext())
				.getAccountsByType(TextUtils.isEmpty(accountType) ? "com.google" : accountType).length > 0;
	}

	/** The name of the device's first account of the type, or null. */
	public static String getDefaultAccountName(Context context, String accountType) {
		final android.accounts.Account[] accounts = android.accounts.AccountManager.get(context).getAccountsByType(accountType);
		return accounts.length > 0 ? accounts[0].name : null;
	}

	public static boolean containsAccount(java.util.List<jp.com.quavetia.contactsxpro.model.ContactRow> accounts,
			String accountType, String accountName) {
		for (jp.com.quavetia.contactsxpro.model.ContactRow row : accounts) {
			if (TextUtils.equals(row.accountType, accountType) && TextUtils.equals(row.accountName, accountName)) {
				return true;
			}
		}
		return false;
	}

	/** A raw contact's account, with its authenticator's package (note) and icon (type) when the device knows it. */
	public static jp.com.quavetia.contactsxpro.model.ContactRow loadContactRow(android.content.ContentResolver resolver, long rawContactId) {
		final jp.com.quavetia.contactsxpro.model.ContactRow row = new jp.com.quavetia.contactsxpro.model.ContactRow();
		row.rawContactId = rawContactId;
		try (Cursor c = resolver.query(android.content.ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
				new String[] {ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE}, null, null, null)) {
			if (c != null && c.moveToFirst()) {
				row.accountName = c.getString(0);
				row.accountType = c.getString(1);
			}
		}
		for (android.accounts.AuthenticatorDescription description
				: android.accounts.AccountManager.get(ContactsApplication.getAppContext()).getAuthenticatorTypes()) {
			if (description.type.equals(row.accountType)) {
				row.type = description.iconId;
				row.note = description.packageName;
			}
		}
		return row;
	}

	/** The raw contacts of a contact, with their accounts. */
	public static java.util.List<jp.com.quavetia.contactsxpro.model.ContactRow> getRawContactAccounts(Context context, long contactId) {
		final java.util.List<jp.com.quavetia.contactsxpro.model.ContactRow> rows = new ArrayList<>();
		try (Cursor c = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
				new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE},
				ContactsContract.RawContacts.CONTACT_ID + " = ? AND " + ContactsContract.RawContacts.DELETED + " = 0",
				new String[] {String.valueOf(contactId)}, null)) {
			while (c != null && c.moveToNext()) {
				final jp.com.quavetia.contactsxpro.model.ContactRow row = new jp.com.quavetia.contactsxpro.model.ContactRow();
				row.rawContactId = c.getLong(0);
				row.accountName = c.getString(1);
				row.accountType = c.getString(2);
				rows.add(row);
			}
		}
		return rows;
	}

	/** The groups under "DATA": every group's id, or the visible groups' only. */
	public static java.util.Map<String, Object> loadGroups(Context context, boolean all) {
		return queryGroupIds(context, all ? null : ContactsContract.Groups.GROUP_VISIBLE + " = 1");
	}

	/** The ids of an account's groups under "DATA". */
	public static java.util.Map<String, Object> getAccountSettings(Context context, String accountType, String accountName) {
		return queryGroupIds(context, ContactsContract.Groups.ACCOUNT_TYPE + (accountType == null ? " IS NULL" : " = ?") + " AND "
				+ ContactsContract.Groups.ACCOUNT_NAME + (accountName == null ? " IS NULL" : " = ?"), accountType, accountName);
	}

	private static java.util.Map<String, Object> queryGroupIds(Context context, String selection, String... values) {
		final java.util.List<String> args = new ArrayList<>();
		for (String value : values) {
			if (value != null) {
				args.add(value);
			}
		}
		final java.util.List<Long> ids = new ArrayList<>();
		try (Cursor c = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[] {ContactsContract.Groups._ID},
				(selection == null ? "" : selection + " AND ") + ContactsContract.Groups.DELETED + " = 0", args.toArray(new String[0]), null)) {
			while (c != null && c.moveToNext()) {
				ids.add(c.getLong(0));
			}
		}
		final java.util.Map<String, Object> map = new java.util.HashMap<>();
		map.put("DATA", ids);
		return map;
	}

	/** The distinct group ids of a list. */
	public static java.util.List<Long> extractGroupIds(java.util.List<?> data) {
		final java.util.List<Long> ids = new ArrayList<>();
		for (Object id : data) {
			if (id != null && !ids.contains(((Number) id).longValue())) {
				ids.add(((Number) id).longValue());
			}
		}
		return ids;
	}

	/** The groups of the ids, in their order, with title, account and system id. */
	public static java.util.List<jp.com.quavetia.contactsxpro.model.GroupEntry> toGroupEntries(Context context, java.util.List<Long> groupIds) {
		final java.util.List<jp.com.quavetia.contactsxpro.model.GroupEntry> groups = new ArrayList<>();
		for (Long groupId : groupIds) {
			try (Cursor c = context.getContentResolver().query(android.content.ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, groupId),
					new String[] {ContactsContract.Groups.TITLE, ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.ACCOUNT_TYPE,
							ContactsContract.Groups.SYSTEM_ID, ContactsContract.Groups.GROUP_VISIBLE}, null, null, null)) {
				if (c != null && c.moveToFirst()) {
					final jp.com.quavetia.contactsxpro.model.GroupEntry group = new jp.com.quavetia.contactsxpro.model.GroupEntry();
					group.groupId = groupId;
					group.title = c.getString(0);
					group.accountName = c.getString(1);
					group.accountType = c.getString(2);
					group.systemId = c.getString(3);
					group.visible = c.getInt(4);
					groups.add(group);
				}
			}
		}
		return groups;
	}

	/** The picture as PNG bytes. */
	public static byte[] toByteArray(android.graphics.Bitmap bitmap) {
		final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, bytes);
		return bytes.toByteArray();
	}

	// ---- groups: groups, folders, their icons and order, group members and their index ----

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
				// The cached URI is the contact's lookup URI (contacts/lookup/key/id), which holds its key.
				contact.lookupKey = Uri.parse(contact.contactUri).getPathSegments().get(2);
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
	 * Reads the visible contacts again into the application (ContactsApplication.contacts), that
	 * the screens choosing among all contacts offer.
	 */
	public static void reloadContacts(Context context) {
		ContactsApplication.getInstance().contactList = (List<Contact>) getContacts(context, true, false, 0, false, null).get("DATA");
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
		pinGroupShortcut(context, "group" + groupId, title, iconNo, iconColor, intent);
	}

	private static void startOrPin(Activity activity, Intent intent, boolean asShortcut, String title, int iconNo, int iconColor) {
		if (asShortcut) {
			pinGroupShortcut(activity, intent.getScheme() + title, title, iconNo, iconColor, intent);
		} else {
			activity.startActivity(intent);
		}
	}

	/**
	 * Asks the launcher to pin a shortcut with the group icon in its colour.
	 */
	private static void pinGroupShortcut(Context context, String id, String label, int iconNo, int iconColor, Intent intent) {
		final Drawable icon = context.getDrawable(getGroupIconResId(context, iconNo)).mutate();
		icon.setColorFilter(resolveIconColor(context, null, iconColor), PorterDuff.Mode.SRC_IN);
		final Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		icon.draw(new Canvas(bitmap));
		ShortcutManagerCompat.requestPinShortcut(context, new ShortcutInfoCompat.Builder(context, id).setShortLabel(label)
				.setIcon(IconCompat.createWithBitmap(bitmap)).setIntent(intent).build(), null);
	}

	// ---- contact detail: the detail and group-summary loads, the rows' icons, the header, sharing ----

	private static final String[] DETAIL_COLUMNS = {ContactsContract.Data._ID, ContactsContract.Data.RAW_CONTACT_ID,
			ContactsContract.Data.MIMETYPE, ContactsContract.Data.IS_PRIMARY, ContactsContract.Data.IS_SUPER_PRIMARY,
			ContactsContract.RawContacts.ACCOUNT_NAME, "data1", "data2", "data3", "data4", "data5", "data6", "data7",
			"data8", "data9", "data10", "data15"};

	/**
	 * The contact that the contact URI (or lookup key, else the id) names, with all its data rows, under "DATA";
	 * null when no such contact is stored.
	 */
	public static Map<String, Object> getContactDetail(Context context, String lookupKey, long contactId) {
		final ContentResolver resolver = context.getContentResolver();
		final Uri uri = lookupKey == null ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
				: lookupKey.startsWith("content:") ? Uri.parse(lookupKey)
				: Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
		final Map<String, Object> result = new HashMap<>();
		ContactBook contact = null;
		Cursor c = resolver.query(uri, new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
				ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.STARRED,
				ContactsContract.Contacts.CUSTOM_RINGTONE}, null, null, null);
		try {
			if (c != null && c.moveToFirst()) {
				contact = new ContactBook();
				contact.contactId = c.getLong(0);
				contact.lookupKey = c.getString(1);
				contact.displayName = c.getString(2);
				contact.photoUri = c.getString(3);
				contact.photoData = contact.photoUri;
				contact.uri = ContactsContract.Contacts.getLookupUri(contact.contactId, contact.lookupKey).toString();
				final PhotoEntry extras = new PhotoEntry();
				extras.photoUri = contact.photoUri;
				extras.starred = c.getInt(4) != 0 ? "1" : "0";
				extras.ringtoneUri = c.getString(5);
				if (extras.ringtoneUri != null) {
					final Ringtone tone = RingtoneManager.getRingtone(context, Uri.parse(extras.ringtoneUri));
					extras.ringtoneTitle = tone == null ? null : tone.getTitle(context);
				}
				contact.photos = new ArrayList<>(Collections.singletonList(extras));
				final Label star = new Label();
				star.id = (int) contact.contactId;
				contact.primaryItems = new ArrayList<>(Collections.singletonList(star));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if (contact == null) {
			return null;
		}
		result.put("DATA", contact);
		contact.phones = new ArrayList<>();
		contact.emails = new ArrayList<>();
		contact.ims = new ArrayList<>();
		contact.addresses = new ArrayList<>();
		contact.events = new ArrayList<>();
		contact.notes = new ArrayList<>();
		contact.websites = new ArrayList<>();
		contact.organizations = new ArrayList<>();
		contact.nicknames = new ArrayList<>();
		contact.groups = new ArrayList<>();
		contact.nameRows = new ArrayList<>();
		contact.rawContactIds = new ArrayList<>();
		c = resolver.query(ContactsContract.Data.CONTENT_URI, DETAIL_COLUMNS, ContactsContract.Data.CONTACT_ID + " = ?",
				new String[] {String.valueOf(contact.contactId)}, ContactsContract.Data.RAW_CONTACT_ID + ", " + ContactsContract.Data._ID);
		try {
			while (c != null && c.moveToNext()) {
				readDetailRow(resolver, contact, c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	/** Adds one data row of the contact to the list of its kind. */
	private static void readDetailRow(ContentResolver resolver, ContactBook contact, Cursor c) {
		final int dataId = c.getInt(0);
		final int rawContactId = c.getInt(1);
		final String mimeType = c.getString(2);
		final String accountName = c.getString(5);
		if (contact.rawContactId == 0) {
			contact.rawContactId = rawContactId;
		}
		if (contact.rawContactIds.isEmpty() || contact.rawContactIds.get(contact.rawContactIds.size() - 1).id != rawContactId) {
			final Label raw = new Label();
			raw.id = rawContactId;
			raw.name = accountName;
			contact.rawContactIds.add(raw);
		}
		if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
			final Organization name = new Organization();
			name.dataId = dataId;
			name.rawContactId = rawContactId;
			name.notes = c.getString(6);
			name.name = c.getString(7);
			name.title = c.getString(8);
			name.department = c.getString(10);
			name.symbol = c.getString(12);
			name.phonetic = c.getString(14);
			if (contact.nameRows.isEmpty()) {
				contact.givenName = name.name;
				contact.familyName = name.title;
				contact.middleName = name.department;
				contact.phoneticGivenName = name.symbol;
				contact.phoneticFamilyName = name.phonetic;
			}
			contact.nameRows.add(name);
		} else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
			final CallStats phone = new CallStats();
			phone.number = c.getString(6);
			phone.type = c.getInt(7);
			phone.label = c.getString(8);
			phone.dataId = dataId;
			phone.rawContactId = rawContactId;
			phone.defaultFlag = c.getInt(3);
			phone.superPrimaryFlag = c.getInt(4);
			phone.accountName = accountName;
			contact.phones.add(phone);
		} else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
			final EmailEntry email = new EmailEntry();
			email.address = c.getString(6);
			email.type = c.getInt(7);
			email.label = c.getString(8);
			email.dataId = dataId;
			email.rawContactId = rawContactId;
			email.defaultFlag = c.getInt(3);
			email.superPrimaryFlag = c.getInt(4);
			email.accountName = accountName;
			contact.emails.add(email);
		} else if (CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
			final ImEntry im = new ImEntry();
			im.data = c.getString(6);
			im.protocol = c.isNull(10) ? CommonDataKinds.Im.PROTOCOL_CUSTOM : c.getInt(10);
			im.customProtocol = c.getString(11);
			im.dataId = dataId;
			im.rawContactId = rawContactId;
			im.accountName = accountName;
			contact.ims.add(im);
		} else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
			final AddressEntry address = new AddressEntry();
			address.formattedAddress = c.getString(6);
			address.type = c.getInt(7);
			address.label = c.getString(8);
			address.street = c.getString(9);
			address.neighborhood = c.getString(11);
			address.city = c.getString(12);
			address.region = c.getString(13);
			address.postcode = c.getString(14);
			address.country = c.getString(15);
			address.dataId = dataId;
			address.rawContactId = rawContactId;
			address.accountName = accountName;
			contact.addresses.add(address);
		} else if (CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
			final Email event = new Email();
			event.startDate = c.getString(6);
			event.type = c.getInt(7);
			event.label = c.getString(8);
			event.dataId = dataId;
			event.rawContactId = rawContactId;
			event.accountName = accountName;
			contact.events.add(event);
		} else if (CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
			final Recipient memo = new Recipient();
			memo.text = c.getString(6);
			memo.dataId = dataId;
			memo.accountName = accountName;
			contact.notes.add(memo);
		} else if (CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
			final AddressInfo website = new AddressInfo();
			website.url = c.getString(6);
			website.type = c.getInt(7);
			website.label = c.getString(8);
			website.dataId = dataId;
			website.rawContactId = rawContactId;
			website.accountName = accountName;
			contact.websites.add(website);
		} else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
			final BaseContact organization = new BaseContact();
			organization.company = c.getString(6);
			organization.type = c.getInt(7);
			organization.label = c.getString(8);
			organization.jobTitle = c.getString(9);
			organization.department = c.getString(10);
			organization.dataId = dataId;
			organization.rawContactId = rawContactId;
			organization.accountName = accountName;
			contact.organizations.add(organization);
		} else if (CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
			final Note nickname = new Note();
			nickname.name = c.getString(6);
			nickname.dataId = dataId;
			nickname.rawContactId = rawContactId;
			contact.nicknames.add(nickname);
		} else if (CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
			if (contact.photoBytes == null) {
				contact.photoBytes = c.getBlob(16);
			}
		} else if (CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
			final GroupEntry group = new GroupEntry();
			group.groupId = c.getLong(6);
			group.dataId = dataId;
			final Cursor g = resolver.query(ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, group.groupId),
					new String[] {ContactsContract.Groups.TITLE, ContactsContract.Groups.ACCOUNT_NAME,
							ContactsContract.Groups.ACCOUNT_TYPE, ContactsContract.Groups.SYSTEM_ID}, null, null, null);
			try {
				if (g != null && g.moveToFirst()) {
					group.title = g.getString(0);
					group.accountName = g.getString(1);
					group.accountType = g.getString(2);
					group.systemId = g.getString(3);
					contact.groups.add(group);
				}
			} finally {
				if (g != null) {
					g.close();
				}
			}
		}
	}

	/** The URI of the contact's photo, or null when it has none. */
	public static String getPhotoUri(ContactBook contact) {
		return contact == null ? null : contact.photoUri;
	}

	/** A list of copies of the contact's group memberships, for the detail row to hold. */
	public static ArrayList<GroupEntry> copyGroupList(Context context, ArrayList<GroupEntry> groups) {
		final ArrayList<GroupEntry> copies = new ArrayList<>();
		for (GroupEntry group : groups) {
			final GroupEntry copy = new GroupEntry();
			copy.groupId = group.groupId;
			copy.title = group.title;
			copy.dataId = group.dataId;
			copy.accountName = group.accountName;
			copy.accountType = group.accountType;
			copy.systemId = group.systemId;
			copies.add(copy);
		}
		return copies;
	}

	/** A detail row's icon as the settings say: iconType "0" shows none, any other the icon in the colour. */
	private static Drawable getDetailIcon(Context context, String iconType, int color, int resId) {
		if ("0".equals(iconType)) {
			return null;
		}
		final Drawable icon = context.getDrawable(resId).mutate();
		icon.setTint(color);
		return icon;
	}

	public static Drawable getCallIcon(Context context, String iconType, int color) {
		return getDetailIcon(context, iconType, color, android.R.drawable.sym_action_call);
	}

	public static Drawable getMailIcon(Context context, String iconType, int color) {
		return getDetailIcon(context, iconType, color, android.R.drawable.sym_action_email);
	}

	public static Drawable getImIcon(Context context, String iconType, int color) {
		return getDetailIcon(context, iconType, color, android.R.drawable.sym_action_chat);
	}

	public static Drawable getAddressIcon(Context context, String iconType, int color) {
		return getDetailIcon(context, iconType, color, android.R.drawable.ic_dialog_map);
	}

	public static Drawable getCalendarIcon(Context context, String iconType, int color) {
		return getDetailIcon(context, iconType, color, android.R.drawable.ic_menu_my_calendar);
	}

	public static Drawable getMemoIcon(Context context, String iconType, int color) {
		return getDetailIcon(context, iconType, color, android.R.drawable.ic_menu_edit);
	}

	public static Drawable getWebsiteIcon(Context context, String iconType, int color) {
		return getDetailIcon(context, iconType, color, android.R.drawable.ic_menu_view);
	}

	public static Drawable getOrganizationIcon(Context context, String iconType, int color) {
		return getDetailIcon(context, iconType, color, android.R.drawable.ic_menu_info_details);
	}

	public static Drawable getGroupIcon(Context context, String iconType, int color) {
		return getDetailIcon(context, iconType, color, android.R.drawable.ic_menu_agenda);
	}

	public static Drawable getSoundIcon(Context context, String iconType, int color) {
		return getDetailIcon(context, iconType, color, android.R.drawable.ic_lock_idle_alarm);
	}

	/**
	 * Colours the status bar, under which the screen is laid out from then on (see needsStatusBarPadding).
	 */
	public static void applyStatusBarStyle(Activity activity, int color) {
		activity.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		activity.getWindow().setStatusBarColor(color);
	}

	/** True where applyStatusBarStyle lays the screen out under the status bar. */
	public static boolean needsStatusBarPadding() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/** The header's colour: blue, pink, or the custom toolbar colour (else the default colour) of the custom theme. */
	public static int getStatusBarColor(Context context) {
		final SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		final String theme = prefs.getString("theme_color", "0");
		if ("2".equals(theme)) {
			return prefs.getBoolean("key_test_color8_enabled", false) ? prefs.getInt("key_test_color8", -1) : getDefaultColor();
		}
		return context.getColor("1".equals(theme) ? R.color.pink : R.color.blue2);
	}

	/** The custom theme's colour for headers and icons: the accent colour. */
	public static int getDefaultColor() {
		return ContactsApplication.getInstance().accentColor;
	}

	/** The toolbar's title and menu icon in the custom colour, else white over the header. */
	public static void styleToolbar(Toolbar toolbar, boolean customColor, int color) {
		final int tint = customColor ? color : Color.WHITE;
		toolbar.setTitleTextColor(tint);
		if (toolbar.getOverflowIcon() != null) {
			toolbar.getOverflowIcon().setTint(tint);
		}
	}

	/** True where drawables can be tinted. */
	public static boolean isTintEnabled() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/** Tints an image, or another view's background. */
	public static void tintView(View view, int color) {
		if (view instanceof ImageView) {
			((ImageView) view).setImageTintList(ColorStateList.valueOf(color));
		} else {
			view.setBackgroundTintList(ColorStateList.valueOf(color));
		}
	}

	/** Whether the phonetic (furigana) names show: the setting, else in Japanese. */
	public static boolean isPhoneticNameEnabled(String setting) {
		return TextUtils.isEmpty(setting) ? isJapaneseLocale() : !"0".equals(setting);
	}

	/** Addresses read from the country down to the street, as in Japanese. */
	public static boolean isJapaneseAddressOrder() {
		return isJapaneseLocale();
	}

	/** The years since an event date ("yyyy-MM-dd"); 0 when it has no year or can't be read. */
	public static int getAgeYears(String date) {
		final Calendar start = parseDate(date);
		if (start == null || date.startsWith("--")) {
			return 0;
		}
		final Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - start.get(Calendar.YEAR);
		if (today.get(Calendar.MONTH) < start.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == start.get(Calendar.MONTH)
				&& today.get(Calendar.DAY_OF_MONTH) < start.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return Math.max(age, 0);
	}

	/** Sends the contact as a vCard to an app the user picks. */
	public static void shareContact(Activity activity, String contactUri, ContactBook contact) {
		if (contact == null || contact.lookupKey == null) {
			return;
		}
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(ContactsContract.Contacts.CONTENT_VCARD_TYPE);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, contact.lookupKey));
		intent.putExtra(Intent.EXTRA_SUBJECT, contact.displayName);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
	}

	/** The default (super-primary, else primary) numbers first; the others keep their order. */
	public static void sortPhones(ArrayList<CallStats> phones) {
		Collections.sort(phones, new Comparator<CallStats>() {
			@Override
			public int compare(CallStats a, CallStats b) {
				return (b.superPrimaryFlag * 2 + b.defaultFlag) - (a.superPrimaryFlag * 2 + a.defaultFlag);
			}
		});
	}

	/** Takes the number off the block list. */
	public static void unblockNumber(String number) {
		for (Settings bean : getBlockCallList()) {
			if (TextUtils.equals(bean.callNumber, number)) {
				deleteBlockCall(bean.id);
			}
		}
		refreshBlockCallSettings(ContactsApplication.getAppContext());
	}

	/**
	 * True when the number is marked to be called with a prefix; prefs holds the marks, null for the app's
	 * own file "PREFIX_NUMBERS".
	 */
	public static boolean isPrefixNumber(Context context, SharedPreferences prefs, String number) {
		return (prefs != null ? prefs : context.getSharedPreferences("PREFIX_NUMBERS", 0)).getBoolean(number, false);
	}

	public static void addPrefix(Context context, String number) {
		context.getSharedPreferences("PREFIX_NUMBERS", 0).edit().putBoolean(number, true).apply();
	}

	public static void removePrefix(Context context, String number) {
		context.getSharedPreferences("PREFIX_NUMBERS", 0).edit().remove(number).apply();
	}

	/** A shortcut that writes a mail to the address. */
	public static void createMailShortcut(Context context, ContactBook contact, String address) {
		pinShortcut(context, contact, "mail:" + address, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null)));
	}

	/** A shortcut that writes a mail to the contact's default address, else its first; none without one. */
	public static void createMailShortcut(Context context, ContactBook contact) {
		for (EmailEntry email : contact.emails) {
			if (email.superPrimaryFlag == 1 || email.defaultFlag == 1) {
				createMailShortcut(context, contact, email.address);
				return;
			}
		}
		if (!contact.emails.isEmpty()) {
			createMailShortcut(context, contact, contact.emails.get(0).address);
		}
	}
}
