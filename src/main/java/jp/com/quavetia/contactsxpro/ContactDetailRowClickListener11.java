/*
 * A click shows the given layout, hides the fragment's addEntryButton, and then calls the
 * fragment's addRow with the inflater, layout, that button and entryRows. Unlike most sibling
 * listeners, it passes no model object.
 */
package jp.com.quavetia.contactsxpro;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

final class ContactDetailRowClickListener11 implements View.OnClickListener {
	private final LinearLayout layout;
	private final ContactDetailFragment3 fragment;
	private final LayoutInflater inflater;

	ContactDetailRowClickListener11(ContactDetailFragment3 fragment,
                                    LinearLayout layout, LayoutInflater inflater) {
		super();
		this.fragment = fragment;
		this.layout = layout;
		this.inflater = inflater;
	}

	public final void onClick(View arg0) {
		layout.setVisibility(View.VISIBLE);
		fragment.addEntryButton.setVisibility(View.GONE);
		this.fragment.addRow(inflater, layout,
				this.fragment.addEntryButton, this.fragment.entryRows);
	}
}
