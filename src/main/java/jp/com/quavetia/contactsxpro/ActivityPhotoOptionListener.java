/*
 * Maps the tapped index of a photo options dialog to an action on ContactDetailFragment2. Index 0
 * sets the photo URI from the loaded contact, 1 and 2 crop its photo data with mode 1 or 2, and 3
 * and 4 call launchImageIntent with 7 or 2. Index 5 clears the photo and shows a small
 * placeholder, and higher indices do nothing.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;
import android.widget.ImageView;

final class ActivityPhotoOptionListener implements DialogInterface.OnClickListener {
    final ContactDetailFragment2 outer;

    ActivityPhotoOptionListener(ContactDetailFragment2 outer) {
        this.outer = outer;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            case 0: {
                ContactDetailFragment2 instance = this.outer;
                // Cases 0 to 2 read outer.contact, so a contact must be loaded before the dialog
                // offers them.
                instance.setPhotoUri(instance.contact.photoUri);
                break;
            }
            case 1: {
                ContactDetailFragment2 instance = this.outer;
                instance.cropPhoto(instance.contact.photoData, 1);
                break;
            }
            case 2: {
                ContactDetailFragment2 instance = this.outer;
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
                ImageView imageView = (ImageView)outer.contentView.findViewById(R.id.photo);
                // defaultPicture "0" picks the light placeholder and "1" the dark one; any other
                // value, or no photo view in contentView, leaves the view as clearPhoto left it.
                if (imageView != null && "0".equals(outer.defaultPicture)) {
                    imageView.setImageResource(R.drawable.ic_contact_picture_holo_light_small);
                } else if (imageView != null && "1".equals(outer.defaultPicture)) {
                    imageView.setImageResource(R.drawable.ic_contact_picture_holo_dark_small);
                }
                break;
        }
    }
}
