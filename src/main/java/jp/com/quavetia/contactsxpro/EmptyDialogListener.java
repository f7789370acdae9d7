/*
 * Dialog click handler for ContactDetailFragment whose onClick is empty, so choosing its item or
 * button runs no code of its own.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

final class EmptyDialogListener implements DialogInterface.OnClickListener {
    final ContactDetailFragment outer;

    EmptyDialogListener(ContactDetailFragment outer) {
        this.outer = outer;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
