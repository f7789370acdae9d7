package jp.com.quavetia.contactsxpro.util;

/**
 * The modes of TimePickerView and the listener its text-entry form reports to.
 */
public interface TimePickerDelegate {
	/** A plain minute/second picker. */
	int MODE_DEFAULT = 0;
	/** The call timer's picker, which marks a time under 0:10 as refused. */
	int MODE_CALL_TIMER = 1;

	/**
	 * Told of each value typed: type 1 is the minute, type 3 the second.
	 */
	interface OnValueTypedListener {
		void onValueTyped(int type, int value);
	}
}
