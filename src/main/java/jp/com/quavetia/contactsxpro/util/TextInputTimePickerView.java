/*
 * Text-entry form of a minutes-and-seconds picker with two EditText fields. Each field's watcher
 * reports every edit to a TimePickerDelegate.OnValueTypedListener first, then rewrites
 * out-of-range text. So the listener hears each value before its field is corrected. Minutes
 * accept 0 to 60 and seconds 0 to 59, and 60 minutes forces the seconds to 00.
 */
package jp.com.quavetia.contactsxpro.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.com.quavetia.contactsxpro.R;

public class TextInputTimePickerView extends RelativeLayout {
    final EditText minuteInput;
    final EditText secondInput;
    final TextView separator;
    private final TextView errorLabel;
    private final TextView minuteLabel;
    private final TextView secondLabel;
    boolean initialized;
    private TimePickerDelegate.OnValueTypedListener listener;
    boolean hasError;
    boolean interactive = true;
    public TextInputTimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);
        inflate(context, R.layout.time_picker_text_input, this);
        minuteInput = (EditText) findViewById(R.id.input_minute);
        secondInput = (EditText) findViewById(R.id.input_second);
        separator = (TextView) findViewById(R.id.input_separator);
        errorLabel = (TextView) findViewById(R.id.label_error);
        minuteLabel = (TextView) findViewById(R.id.label_minute);
        secondLabel = (TextView) findViewById(R.id.label_second);
        
        minuteInput.addTextChangedListener(new TextWatcher() {
			@Override
			public final void beforeTextChanged(CharSequence charSequence, int start,
					int count, int after) {
			}
			
			@Override
			public final void onTextChanged(CharSequence charSequence, int start,
					int before, int count) {
				
			}
			
			@Override
			public final void afterTextChanged(Editable editable) {
				// Reports the raw value before the corrections below; each setText call from here
				// re-enters this watcher with the new text.
				TextInputTimePickerView.this.updateMinute(editable.toString());
				
				int minute = 0;
				if(TextUtils.isEmpty(editable.toString())){
					minute = 0;
				}else{
					try {
						minute = Integer.parseInt(editable.toString());
					} catch (NumberFormatException e) {
						// Input time was invalid.
						return;
					}
				}
				
				// Text parsing to a negative number, such as "-3", becomes "00"; above 60 it
				// becomes "60", e.g. "75" → "60".
				if(minute < 0){
					minuteInput.setText("00");
				}else if(minute > 60){
					minuteInput.setText("60");
					minute = 60;
				}
				
				// A typed 60 and one clamped from a larger value both reset the seconds, which
				// fires the second watcher.
				if(minute == 60){
					secondInput.setText("00");
				}
			}
		});
        
        secondInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public final void onTextChanged(CharSequence charSequence, int start,
					int before, int count) {
			}
			
			@Override
			public final void beforeTextChanged(CharSequence charSequence, int start,
					int count, int after) {
			}
			
			@Override
			public final void afterTextChanged(Editable editable) {
				TextInputTimePickerView.this.updateSecond(editable.toString());
				
				int minute;
				int second = 0;
				try {
					// The minute is reread from its field, so unparsable minute text also leaves
					// the seconds uncorrected.
					minute = TextUtils.isEmpty(minuteInput.getText())? 0 : Integer.parseInt(minuteInput.getText().toString());
					if(!TextUtils.isEmpty(editable.toString())){
						second = Integer.parseInt(editable.toString());
					}
				} catch (NumberFormatException e) {
					// Input time was invalid.
					return;
				}
				
				// At 60 minutes only 0 seconds is allowed, e.g. 60 and 15 becomes 60:00.
				if (minute >= 60 && second > 0) {
					secondInput.setText("00");
				} else if (second < 0) { 
					secondInput.setText("00");   
				} else if(second > 59){
					secondInput.setText("59");
				}
			}
		});
    }

    /**
     * Must be called before either field's text changes, because the update methods call the
     * listener without a null check.
     */
    void setListener(TimePickerDelegate.OnValueTypedListener listener) {
        this.listener = listener;
    }

    /**
     * INVISIBLE rather than GONE keeps each hidden label's layout space, so the fields do not
     * shift.
     */
    void setError(boolean errorEnabled) {
        hasError = errorEnabled;
        errorLabel.setVisibility(errorEnabled ? View.VISIBLE : View.INVISIBLE);
        minuteLabel.setVisibility(errorEnabled ? View.INVISIBLE : View.VISIBLE);
        secondLabel.setVisibility(errorEnabled ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Pads to two digits, e.g. 5 → "05"; each setText runs the watchers, so the listener receives
     * both values.
     */
    final void setTime(int minute, int second) {
    	minuteInput.setText(String.format("%02d", minute));
    	secondInput.setText(String.format("%02d", second));
    }

    /**
     * Empty text counts as 0. A value in 0..60 goes to the listener and returns true. Other
     * numbers go through ContactUtils.clamp with 60 and return false. Unparsable text reaches no
     * listener and returns false.
     */
    final boolean updateMinute(String minuteText) {
    	try {
    		// Parse input time and update the timepicker.
    		final int minute = TextUtils.isEmpty(minuteText)? 0 : Integer.parseInt(minuteText);
    		if (minute >= 0 && minute <= 60) {
    			listener.onValueTyped(1, minute);
    			return true;
    		} else {
    			listener.onValueTyped(1, ContactUtils.clamp(minute, 60));
    			return false;
    		}
    	} catch (NumberFormatException e) {
    		// Input time was invalid.
    	}
    	return false;
    }

    /**
     * Same scheme as updateMinute, with the range 0..59 and 59 as the clamp bound.
     */
    final boolean updateSecond(String secondText) {
        try {
        	int second = TextUtils.isEmpty(secondText)? 0 : Integer.parseInt(secondText);
        	if (second >= 0 && second <= 59) {
        		listener.onValueTyped(3, second);
        		return true;
        	} else {
        		listener.onValueTyped(3, ContactUtils.clamp(second, 59));
        		return false;
        	}
        } catch (NumberFormatException e) {
            // Input time was invalid.
        }
        return false;
    }
}
