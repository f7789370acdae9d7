/*
 * Orders filtered items by the end offset of their match: the first non-zero end among name,
 * furigana, type and date, smallest first. Items without any match count as 0 and sort first.
 */
package jp.com.quavetia.contactsxpro;

import java.util.Comparator;

import jp.com.quavetia.contactsxpro.model.ContactItem;

/**
 * 一致箇所の位置で、リストをソートするためのコンパレータです.
 */
/* package */final class MatchPositionComparator
    implements Comparator
{

    /**
     * 親フラグメントへの参照.
     */
    private EventListFragment parentFragment;

    /**
     * コンストラクタ.
     * @param parentFragment 親フラグメント
     */
    /* package */MatchPositionComparator(final EventListFragment parentFragment)
    {
        this.parentFragment = parentFragment;
    }

    @Override
    public int compare(final Object lhs, final Object rhs)
    {
        final ContactItem item1 = (ContactItem)lhs;
        final ContactItem item2 = (ContactItem)rhs;
        final int v1 = matchEnd(item1);
        final int v2 = matchEnd(item2);
        if (v1 != v2)
        {
            if (v1 < v2)
            {
                return -1;
            } else if (v1 > v2)
            {
                return 1;
            }
        }

        return 0;
    }

    /**
     * マッチの終了箇所を取得します.
     * @param item 項目
     * @return マッチの終了箇所
     */
    private static int matchEnd(final ContactItem item)
    {
        // A name match ending at 2 sorts before a furigana match ending at 5.
        if (item != null)
        {
            if (item.nameEnd != 0)
            {
                return item.nameEnd;
            } else if (item.furiganaEnd != 0)
            {
                return item.furiganaEnd;
            } else if (item.typeEnd != 0)
            {
                return item.typeEnd;
            } else if (item.dateEnd != 0)
            {
                return item.dateEnd;
            }
        }
        return 0;
    }
}
