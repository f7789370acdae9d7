/*
 * Mirrors one compound button's checked state onto a second CheckBox. Whenever the watched button
 * changes, the stored checkbox is set to the same value.
 */
package jp.com.quavetia.contactsxpro;

import android.widget.CheckBox;
import android.widget.CompoundButton;

final class CheckBoxSyncListener implements CompoundButton.OnCheckedChangeListener {

    private final AddContactFragment fragment;
    private final CheckBox checkBox;

    CheckBoxSyncListener(final AddContactFragment fragment, final CheckBox check) {
        this.fragment = fragment;
        checkBox = check;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        checkBox.setChecked(isChecked);
    }
}
