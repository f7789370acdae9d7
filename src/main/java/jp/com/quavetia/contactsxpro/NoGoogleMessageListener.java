/*
 * Button handler for the non-Google account message dialog. If the given checkbox is ticked when
 * the button is pressed, it writes false to "noSelectGoogleAccountMess", which AccountPickListener
 * checks before showing that message.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

final class NoGoogleMessageListener implements DialogInterface.OnClickListener {
    private final AddContactFragment fragment;
    private final CheckBox checkBox;

    NoGoogleMessageListener(final AddContactFragment fragment, final CheckBox check) {
        this.fragment = fragment;
        checkBox = check;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // チェックボックスをONにしてくれた場合にメッセージを出さない
        if (checkBox != null && checkBox.isChecked()) {
            final SharedPreferences.Editor editorp = fragment.prefs.edit();
            // 通知を表示しない
            editorp.putBoolean("noSelectGoogleAccountMess", false);
            // commit writes synchronously. A null or unticked checkbox leaves the preference
            // unchanged.
            editorp.commit();
        }
    }
}
