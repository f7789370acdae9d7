/*
 * Receives the date chosen in a date picker. It shows the date in a text view, formatted by
 * ContactUtils.formatDate in the fragment's text color, and stores it on the Email object's
 * startDate as a zero-padded year-month-day string.
 */
package jp.com.quavetia.contactsxpro;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

import jp.com.quavetia.contactsxpro.model.Email;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

final class DateSetListener implements DatePickerDialog.OnDateSetListener {

    private final AddContactFragment fragment;
    private final TextView dateView;
    private final Email data;

    DateSetListener(final AddContactFragment fragment, final TextView text, final Email mail) {
        this.fragment = fragment;
        dateView = text;
        data = mail;
    }

    @Override
    public final void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
        final Calendar cal = Calendar.getInstance();
        // Only the date fields are set; the time of day stays as the current time, and only
        // formatDate sees this Calendar.
        cal.set(year, monthOfYear, dayOfMonth);
        final String str = ContactUtils.formatDate(cal);
        dateView.setText(str);
        dateView.setTextColor(fragment.textColor);

        // "yyyy-MM-dd" 形式で保持する (月は0始まりなので1を足す)
        String dateFormat = "%1$02d";
        // Example: monthOfYear 0 and dayOfMonth 5 give "-01-05". "%1$02d" pads only up to two
        // digits, so a four-digit year is printed in full.
        final String dataStr = String.format(dateFormat, year) + "-" + String.format(dateFormat, monthOfYear + 1) + "-"
                + String.format(dateFormat, dayOfMonth);

        data.startDate = dataStr;
    }

}
