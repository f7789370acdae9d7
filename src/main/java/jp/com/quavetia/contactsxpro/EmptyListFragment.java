/*
 * An empty ListFragment subclass that adds nothing to the platform ListFragment.
 */
package jp.com.quavetia.contactsxpro;

import android.app.ListFragment;

public class EmptyListFragment extends ListFragment
{
}
