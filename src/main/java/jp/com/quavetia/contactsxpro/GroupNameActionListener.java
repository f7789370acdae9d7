/*
 * Handles the one-item menu for a top-level system group: item 0 opens the rename dialog for the
 * group, and any other value does nothing.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

final class GroupNameActionListener implements DialogInterface.OnClickListener {
   final GroupListFragment fragment;
   final String title;
   final long groupId;

   GroupNameActionListener(GroupListFragment fragment, String title, long groupId) {
      this.fragment = fragment;
      this.title = title;
      this.groupId = groupId;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      if(which == 0) {
         this.fragment.showRenameSystemGroupDialog(this.title, this.groupId);
      }

   }
}
