/*
 * Confirm-button handler for the contact form's ringtone dialog. It reads the kind stored earlier
 * in fragment.ringtoneTypeLabel by RingtoneChoiceListener's form mode and opens the matching
 * picker with the form's ringtoneUri preselected. types[0] to types[3] stand for ringtone with a
 * silent option, alarm, notification and media-store audio. Results reach the fragment under
 * request code 1 for the system pickers and 5 for the audio pick. The choice depends only on the
 * stored label, not on which button was pressed.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

final class RingtonePickListener implements DialogInterface.OnClickListener {

    private final AddContactFragment fragment;
    private final String[] types;

    RingtonePickListener(final AddContactFragment fragment, final String[] types) {
        this.fragment = fragment;
        this.types = types;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Ringtone選択
        if (types[0].equals(fragment.ringtoneTypeLabel)) {
            final Intent ringtone = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            ringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            if (fragment.ringtoneUri != null) {
                // ringtoneUri goes through toString and Uri.parse, giving a Uri with the same
                // string form.
                ringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(fragment.ringtoneUri.toString()));
            }
            fragment.startActivityForResult(ringtone, 1);
            return;
        }
        if (types[1].equals(fragment.ringtoneTypeLabel)) {
            final Intent ringtone = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            ringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            // TYPE_ALARM limits the list to alarm sounds; silent is hidden for this kind and the
            // next.
            ringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
            if (fragment.ringtoneUri != null) {
                ringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(fragment.ringtoneUri.toString()));
            }
            fragment.startActivityForResult(ringtone, 1);
            return;
        }
        if (types[2].equals(fragment.ringtoneTypeLabel)) {
            final Intent ringtone = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            ringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            ringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            if (fragment.ringtoneUri != null) {
                ringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(fragment.ringtoneUri.toString()));
            }
            fragment.startActivityForResult(ringtone, 1);
            return;
        }
        if (types[3].equals(fragment.ringtoneTypeLabel)) {
            try {
                final Intent galleryIntent = new Intent();
                galleryIntent.setAction(Intent.ACTION_PICK);
                galleryIntent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

                if (fragment.ringtoneUri != null) {
                    galleryIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(fragment.ringtoneUri.toString()));
                }
                fragment.startActivityForResult(galleryIntent, 5);

            } catch (Exception ignore) {
                final Intent selectIntent = new Intent(Intent.ACTION_GET_CONTENT);
                selectIntent.setType("audio/*");  //audioのみ
                if (fragment.ringtoneUri != null) {
                    selectIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(fragment.ringtoneUri.toString()));
                }
                fragment.startActivityForResult(selectIntent, 5);
            }
            return;
        }
    }
}
