/*
 * An empty Fragment subclass that adds nothing to the platform Fragment.
 */
package jp.com.quavetia.contactsxpro;

import android.app.Fragment;

public class EmptyFragment extends Fragment
{
}
