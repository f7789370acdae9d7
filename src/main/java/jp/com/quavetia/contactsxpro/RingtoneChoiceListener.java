package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

final class RingtoneChoiceListener implements DialogInterface.OnClickListener {

    private final AddContactFragment fragment;
    private final String[] types;

    RingtoneChoiceListener(final AddContactFragment fragment, final String[] types) {
        this.fragment = fragment;
        this.types = types;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Only records the chosen label; RingtonePickListener later compares it against the same
        // array.
        fragment.ringtoneTypeLabel = types[which];
    }
}
