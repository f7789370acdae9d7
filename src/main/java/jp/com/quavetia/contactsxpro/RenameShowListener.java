/*
 * Once the system group rename dialog shows, replaces its OK button handler so that a tap renames
 * the group, refreshes contacts, reloads the fragment's list and then closes the dialog itself.
 */
package jp.com.quavetia.contactsxpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import jp.com.quavetia.contactsxpro.util.ContactUtils;

final class RenameShowListener implements DialogInterface.OnShowListener {
   final GroupListFragment fragment;
   final AlertDialog dialog;
   final long groupId;
   final EditText nameField;

   RenameShowListener(GroupListFragment fragment, AlertDialog dialog, long groupId, EditText nameField) {
      this.fragment = fragment;
      this.dialog = dialog;
      this.groupId = groupId;
      this.nameField = nameField;
   }

   @Override
   public final void onShow(DialogInterface shownDialog) {
      // Setting the button's own click listener replaces the handler AlertDialog installs, which
      // is why dismiss is called explicitly below.
      this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View button) {
            // The typed text goes to renameGroup as entered; the list reload then shows the new
            // name.
            ContactUtils.renameGroup(fragment.getActivity(), groupId, nameField.getText().toString());
            ContactUtils.refreshContacts(fragment.getActivity());
            fragment.reloadGroups();
            dialog.dismiss();
         }
      });
   }
}
