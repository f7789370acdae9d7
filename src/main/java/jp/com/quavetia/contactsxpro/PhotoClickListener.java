/*
 * View click handler for ContactDetailFragment that ignores taps until the fragment's data has
 * loaded.
 */
package jp.com.quavetia.contactsxpro;

import android.view.View;

final class PhotoClickListener implements View.OnClickListener {
    final ContactDetailFragment outer;

    PhotoClickListener(ContactDetailFragment outer) {
        this.outer = outer;
    }

    @Override
    public final void onClick(View view) {
        if (!outer.dataLoaded) {
            return;
        }
        // Profile mode takes priority. Otherwise the editor opens only when a loaded contact has a
        // photo URI, so a contact without one ignores the tap.
        if (outer.profileMode) {
            outer.switchProfileMode();
        } else if (outer.contact != null && outer.contact.photoUri != null) {
            outer.openContactEditor();
        }
    }
}
