/*
 * Maps each of four ringtone kinds, matched by label, to a sound picker. labels[0] opens the
 * system ringtone picker with a silent choice, labels[1] alarm sounds, labels[2] notification
 * sounds, and labels[3] the media store's external audio. Each picker is preselected with the
 * entry's current ringtone URI when one exists. Results return to ContactDetailFragment with
 * request code 1 for the RingtoneManager pickers and 5 for the audio pick. The order of labels is
 * therefore fixed by meaning.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import jp.com.quavetia.contactsxpro.model.NameEntry;

/**
 * The ringtone-type dialog's listener. Built with the contact form, a tap on a type records its
 * label. Built with the detail screen, it handles the confirm button: it ignores the clicked index
 * i and acts on the type stored earlier in selectedRingtoneType.
 */
final class RingtoneChoiceListener implements DialogInterface.OnClickListener {

    private final AddContactFragment fragment;
    /**
     * outer and nameEntry are null in contact-form mode and fragment is null in detail mode;
     * onClick tells the modes apart by testing fragment.
     */
    final ContactDetailFragment outer;
    /**
     * Detail mode compares labels[0] to labels[3] in turn, so a shorter array throws once the
     * stored type fails to match the earlier entries.
     */
    final String[] labels;
    final NameEntry nameEntry;

    RingtoneChoiceListener(final AddContactFragment fragment, final String[] types) {
        this.fragment = fragment;
        this.labels = types;
        this.outer = null;
        this.nameEntry = null;
    }

    RingtoneChoiceListener(ContactDetailFragment outer, String[] labels, NameEntry nameEntry) {
        this.fragment = null;
        this.outer = outer;
        this.labels = labels;
        this.nameEntry = nameEntry;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int i) {
        if (fragment != null) {
            // i is the tapped row, so labels must be in the same order as the dialog items.
            fragment.ringtoneTypeLabel = labels[i];
            return;
        }
        // The label is the receiver of equals, so a null selectedRingtoneType matches nothing; if
        // none of the four match, no picker opens.
        if (labels[0].equals(outer.selectedRingtoneType)) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            // Only this first kind offers a silent choice, and no EXTRA_RINGTONE_TYPE is given
            // here, unlike the next two kinds.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            if (nameEntry != null && nameEntry.ringtoneUri != null) {
                // The stored string is parsed back into a Uri so the picker can mark the current
                // sound.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(nameEntry.ringtoneUri));
            }
            outer.startActivityForResult(intent, 1);
        } else if (labels[1].equals(outer.selectedRingtoneType)) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
            if (nameEntry != null && nameEntry.ringtoneUri != null) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(nameEntry.ringtoneUri));
            }
            outer.startActivityForResult(intent, 1);
        } else if (labels[2].equals(outer.selectedRingtoneType)) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            if (nameEntry != null && nameEntry.ringtoneUri != null) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(nameEntry.ringtoneUri));
            }
            outer.startActivityForResult(intent, 1);
        } else if (labels[3].equals(outer.selectedRingtoneType)) {
            // Both this path and the fallback use request code 5, so the result arrives the same
            // way whichever app answers.
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                if (nameEntry != null && nameEntry.ringtoneUri != null) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(nameEntry.ringtoneUri));
                }
                outer.startActivityForResult(intent, 5);
            } catch (Exception e) {
                // No media picker available: fall back to any audio content provider
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("audio/*");
                if (nameEntry != null && nameEntry.ringtoneUri != null) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(nameEntry.ringtoneUri));
                }
                outer.startActivityForResult(intent, 5);
            }
        }
    }
}
