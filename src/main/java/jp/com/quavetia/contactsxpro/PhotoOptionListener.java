/*
 * Maps the tapped index of a photo options dialog to an action on ContactDetailFragment. Index 0
 * sets the photo URI from the loaded contact, 1 and 2 crop its photo data with mode 1 or 2, and 3
 * and 4 call launchImageIntent with 7 or 2. Index 5 clears the photo and puts a full-size
 * placeholder in photoView, and higher indices do nothing.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

final class PhotoOptionListener implements DialogInterface.OnClickListener {
    final ContactDetailFragment outer;

    PhotoOptionListener(ContactDetailFragment outer) {
        this.outer = outer;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            case 0: {
                ContactDetailFragment instance = this.outer;
                // Cases 0 to 2 read outer.contact, so a contact must be loaded before the dialog
                // offers them.
                instance.setPhotoUri(instance.contact.photoUri);
                break;
            }
            case 1: {
                ContactDetailFragment instance = this.outer;
                instance.cropPhoto(instance.contact.photoData, 1);
                break;
            }
            case 2: {
                ContactDetailFragment instance = this.outer;
                instance.cropPhoto(instance.contact.photoData, 2);
                break;
            }
            case 3:
                this.outer.launchImageIntent(7);
                break;
            case 4:
                this.outer.launchImageIntent(2);
                break;
            case 5:
                this.outer.clearPhoto();
                // defaultPicture "0" picks the light placeholder and "1" the dark one; any other
                // value, or a null photoView, leaves the view as clearPhoto left it.
                if (outer.photoView != null && "0".equals(outer.defaultPicture)) {
                    this.outer.photoView.setImageResource(R.drawable.ic_contact_picture_holo_light);
                } else if (outer.photoView != null && "1".equals(outer.defaultPicture)) {
                    this.outer.photoView.setImageResource(R.drawable.ic_contact_picture_holo_dark);
                }
                break;
        }
    }
}
