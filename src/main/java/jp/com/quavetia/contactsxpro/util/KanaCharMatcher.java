package jp.com.quavetia.contactsxpro.util;

import android.content.Context;

import jp.com.quavetia.contactsxpro.AppConstants;

/**
 * Tells whether the first character of a sort key falls under a character of the side index.
 */
public final class KanaCharMatcher {

	/** The first characters of the ten kana rows, in the order of AppConstants.kanaRows. */
	private static final String KANA_ROW_HEADS = "あかさたなはまやらわ";

	private KanaCharMatcher() {
	}

	/**
	 * True when c is the index head itself, or when head starts a kana row and c is one of that
	 * row's other characters (AppConstants.kanaRows): う falls under あ, B only under B.
	 */
	public static boolean matches(Context context, char c, char head) {
		if (c == head) {
			return true;
		}
		final int row = KANA_ROW_HEADS.indexOf(head);
		return row != -1 && AppConstants.kanaRows[row].indexOf(c) != -1;
	}
}
