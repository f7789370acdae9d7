/*
 * Orders contacts by ascending nameMatchEnd, and equal values compare as 0. filterContacts sorts
 * its results with it, so contacts matched by reading or department (end 0) come before name
 * matches.
 */
package jp.com.quavetia.contactsxpro;

import java.util.Comparator;

import jp.com.quavetia.contactsxpro.model.Contact2;

final class MatchEndComparator implements Comparator<Object>
{
       @Override
       public int compare(Object lhs, Object rhs)
       {
         Contact2 leftContact = (Contact2) lhs;
         Contact2 rightContact = (Contact2) rhs;
         // 未入力部分の先頭文字の位置が等しくないなら...
         if (leftContact.nameMatchEnd != rightContact.nameMatchEnd)
         {
            if (leftContact.nameMatchEnd < rightContact.nameMatchEnd)
            {
               return -1;
            }
            else if (leftContact.nameMatchEnd > rightContact.nameMatchEnd)
               return 1;
       }

       return 0;

       }
}
