/*
 * Stores the label at the tapped index in ContactDetailFragment2.selectedRingtone, which
 * ActivityRingtoneChoiceListener later compares with its labels to choose a picker.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

final class ActivityRingtoneTypeSelector implements DialogInterface.OnClickListener {
    final ContactDetailFragment2 outer;
    final String[] labels;

    ActivityRingtoneTypeSelector(ContactDetailFragment2 outer, String[] labels) {
        this.outer = outer;
        this.labels = labels;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        outer.selectedRingtone = labels[i];
    }
}
