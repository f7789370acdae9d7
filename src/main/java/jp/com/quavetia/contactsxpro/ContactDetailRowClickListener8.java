/*
 * A click shows the layout and hides addFlaggedEntryButton. It then calls the fragment's
 * addFlaggedRow with that button, the entryRows collection (the same one the addEntryButton
 * listener passes to addRow) and a true flag.
 */
package jp.com.quavetia.contactsxpro;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

final class ContactDetailRowClickListener8 implements View.OnClickListener {
	private final LinearLayout layout;
	private final ContactDetailFragment3 fragment;
	private final LayoutInflater inflater;

	ContactDetailRowClickListener8(ContactDetailFragment3 fragment,
                                   LinearLayout layout, LayoutInflater inflater) {
		super();
		this.fragment = fragment;
		this.layout = layout;
		this.inflater = inflater;
	}

	public final void onClick(View arg0) {
		layout.setVisibility(View.VISIBLE);
		this.fragment.addFlaggedEntryButton.setVisibility(View.GONE);
		this.fragment.addFlaggedRow(inflater, layout, this.fragment.addFlaggedEntryButton,
				this.fragment.entryRows, true);
	}
}
