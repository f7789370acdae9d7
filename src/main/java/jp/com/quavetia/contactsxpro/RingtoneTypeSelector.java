/*
 * Stores the label at the tapped index in ContactDetailFragment.selectedRingtoneType. labels must
 * cover every index the dialog can report, or the lookup throws.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

final class RingtoneTypeSelector implements DialogInterface.OnClickListener {
    final ContactDetailFragment outer;
    final String[] labels;

    RingtoneTypeSelector(ContactDetailFragment outer, String[] labels) {
        this.outer = outer;
        this.labels = labels;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        outer.selectedRingtoneType = labels[i];
    }
}
