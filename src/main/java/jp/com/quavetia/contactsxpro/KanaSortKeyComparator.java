/*
 * Orders contacts by sortKey using String.compareTo, placing contacts whose key is null after
 * those that have one. sortContacts uses it for the block whose keys begin with a Japanese
 * character.
 */
package jp.com.quavetia.contactsxpro;

import java.util.Comparator;

import jp.com.quavetia.contactsxpro.model.Contact2;

/**
 * 和名の読み仮名でのソート用Comparator
 */
final class KanaSortKeyComparator implements Comparator<Object>
{
       @Override
       public int compare(Object lhs, Object rhs)
       {
               Contact2 leftContact = (Contact2) lhs;
               Contact2 rightContact = (Contact2) rhs;
               if ((leftContact.sortKey == null) && (rightContact.sortKey == null))
               {
                       return 0;
               }
               if ((leftContact.sortKey == null) && (rightContact.sortKey != null))
               {
                       return 1;
               }
               if ((leftContact.sortKey != null) && (rightContact.sortKey == null))
               {
                       return -1;
               }

               // Both keys are non-null here, so the order follows UTF-16 code unit values, not
               // locale collation.
               return leftContact.sortKey.compareTo(rightContact.sortKey);
       }
}
