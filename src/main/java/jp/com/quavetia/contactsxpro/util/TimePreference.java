/*
 * Dialog preference that stores a duration as a "minutes:seconds" string and edits it with a
 * TimePickerView. The string lives in the time field. It is split at the colon to fill the picker
 * when the dialog binds, and rebuilt from the picker when the dialog is confirmed. Durations under
 * ten seconds are refused with a toast and not saved.
 */
package jp.com.quavetia.contactsxpro.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import jp.com.quavetia.contactsxpro.AppConstants;
import jp.com.quavetia.contactsxpro.R;

public class TimePreference extends DialogPreference {
	private String time;
	private TimePickerView picker;
	private int minute;
	private int second;
	
	private boolean initialized;
	
	@Override
	protected View onCreateDialogView() {
		// The key "callTimerTime" opens the picker in call-timer mode; any other key uses the
		// default mode.
		picker = new TimePickerView(getContext(), "callTimerTime".equals(getKey()) ? TimePickerDelegate.MODE_CALL_TIMER : TimePickerDelegate.MODE_DEFAULT);
		return picker;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		String getTime = time;
		// The stored text must hold numbers on both sides of a colon, or parseInt throws; the
		// title is set only when a time exists.
		if(!TextUtils.isEmpty(getTime)){
			picker.setMinute(Integer.parseInt(getTime.split(":")[0]));
			picker.setSecond(Integer.parseInt(getTime.split(":")[1]));
			picker.setTitle(TextUtils.isEmpty(getTitle().toString()) ? "" : getTitle().toString());
		}
		
		Log.d(AppConstants.logTag, "onBindDialogView:" + picker.getMinute() + ":" + picker.getSecond());
	}
	
	@Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            minute = picker.getMinute();
            second = picker.getSecond();

            // E.g. 0:05 is refused and nothing is stored, while 0:10 or 1:00 pass.
            if(minute == 0 && second < 10){
                ContactUtils.showToast(getContext(), getContext().getString(R.string.lessCallTimerMess));
            	return;
            }
            
            // Not zero-padded: 1 minute 5 seconds is stored as "1:5".
            final String value = String.valueOf(minute) + ":" + String.valueOf(second);
            
            if (callChangeListener(value)) {
            	Log.d(AppConstants.logTag, "onDialogClosed:" + value);
            	
                time = value;
                persistString(value);
            }
        }
    }
	
	@Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
		Log.d(AppConstants.logTag, "onGetDefaultValue:" + a.getString(index));
        return a.getString(index);
    }
 
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String value;
        
        if (restoreValue) {
            // Falls back to the current time field when nothing is persisted.
            value = getPersistedString(time);
        } else {
            value = (String) defaultValue;
        }
        
        final boolean changed = !TextUtils.equals(time, value);
        // The first call always persists and sets initialized; dependents and views are notified
        // only when the value differs.
        if(changed || !initialized){
        	time = value;
        	
        	initialized = true;
        	//変更されなくても値を保存する
        	persistString(value);
        	
        	if(changed){
        		notifyDependencyChange(shouldDisableDependents());
    	        notifyChanged();
        	}
        }
        Log.d(AppConstants.logTag, "onSetInitialValue:" + time);
    }

    /** Inflation from a preferences XML uses this one. */
    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected TimePreference() {
        super(null);
    }

}
