/*
 * A dialog click handler whose onClick does nothing, for a button that should have no effect of
 * its own.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    private final AddContactFragment fragment;

    NoOpClickListener(final AddContactFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // 何もしない
    }
}
