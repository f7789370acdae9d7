/*
 * On click, the fragment's addEntryRow adds a row for a new CallStats to callStatsRows, and
 * addCallStatsButton is hidden afterwards. The layout's visibility is left as it is. The
 * constructor takes the inflater before the layout, the reverse of several sibling listeners.
 */
package jp.com.quavetia.contactsxpro;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import jp.com.quavetia.contactsxpro.model.CallStats;

final class ContactDetailRowClickListener4 implements View.OnClickListener {
	private final LinearLayout layout;
	private final ContactDetailFragment3 fragment;
	private final LayoutInflater inflater;

	ContactDetailRowClickListener4(ContactDetailFragment3 fragment,
                                   LayoutInflater inflater, LinearLayout layout) {
		super();
		this.fragment = fragment;
		this.inflater = inflater;
		this.layout = layout;
	}

	public final void onClick(View arg0) {
		this.fragment.addEntryRow(inflater, layout, this.fragment.addCallStatsButton,
				this.fragment.callStatsRows, new CallStats());
		this.fragment.addCallStatsButton.setVisibility(View.GONE);

	}
}
