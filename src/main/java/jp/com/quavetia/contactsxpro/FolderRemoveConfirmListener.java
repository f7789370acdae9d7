/*
 * On OK of the remove-from-folder dialog, collects the folder links of the ticked rows, removes
 * them, then refreshes contacts and reloads the group list.
 */
package jp.com.quavetia.contactsxpro;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.com.quavetia.contactsxpro.util.ContactUtils;

final class FolderRemoveConfirmListener implements DialogInterface.OnClickListener {
   final GroupListFragment fragment;
   final boolean[] checkedItems;
   final List folderChildren;

   FolderRemoveConfirmListener(GroupListFragment fragment, boolean[] checkedItems, List folderChildren) {
      this.fragment = fragment;
      this.checkedItems = checkedItems;
      this.folderChildren = folderChildren;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      ArrayList<HashMap<String, Object>> removed = new ArrayList<>();

      // Index i of the ticks matches index i of folderChildren, because showRemoveFromFolderDialog
      // sizes the array from that list; e.g. ticks {false, true} remove only the second child.
      for(int i = 0; i < this.checkedItems.length; ++i) {
         if(this.checkedItems[i]) {
            HashMap entry = new HashMap<>();
            // The entry carries the child's link "id", which onLoadFinished took from the folder
            // link row, not the contact group's "groupid".
            entry.put("id", ((HashMap)this.folderChildren.get(i)).get("id"));
            removed.add(entry);
         }
      }

      ContactUtils.removeFolderGroups(ContactsApplication.getInstance(), removed);
      ContactUtils.refreshContacts(this.fragment.getActivity());
      this.fragment.reloadGroups();
   }
}
