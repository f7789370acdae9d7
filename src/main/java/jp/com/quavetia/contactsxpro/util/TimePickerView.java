package jp.com.quavetia.contactsxpro.util;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The minute/second picker of TimePreference: a title over the text-entry form. The minute and
 * second are those last typed or set. In call-timer mode a time under 0:10 shows the form's
 * error label, as TimePreference refuses it.
 */
public class TimePickerView extends LinearLayout implements TimePickerDelegate.OnValueTypedListener {
	private final int mode;
	private final TextView titleView;
	private final TextInputTimePickerView textInput;
	private int minute;
	private int second;

	public TimePickerView(Context context, int mode) {
		super(context);
		this.mode = mode;
		setOrientation(VERTICAL);
		titleView = new TextView(context);
		addView(titleView);
		textInput = new TextInputTimePickerView(context, null);
		textInput.setListener(this);
		addView(textInput);
	}

	@Override
	public void onValueTyped(int type, int value) {
		if (type == 1) {
			minute = value;
		} else if (type == 3) {
			second = value;
		}
		if (mode == TimePickerDelegate.MODE_CALL_TIMER) {
			textInput.setError(minute == 0 && second < 10);
		}
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}

	/** The form's watchers report the shown values back through onValueTyped. */
	public void setMinute(int minute) {
		textInput.setTime(minute, second);
	}

	public void setSecond(int second) {
		textInput.setTime(minute, second);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}
}
