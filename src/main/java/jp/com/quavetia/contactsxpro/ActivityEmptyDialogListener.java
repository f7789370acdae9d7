/*
 * Dialog click handler for ContactDetailFragment2 whose onClick is empty, so choosing its item or
 * button runs no code of its own.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

final class ActivityEmptyDialogListener implements DialogInterface.OnClickListener {
    final ContactDetailFragment2 outer;

    ActivityEmptyDialogListener(ContactDetailFragment2 outer) {
        this.outer = outer;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
