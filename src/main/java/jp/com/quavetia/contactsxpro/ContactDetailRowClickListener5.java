/*
 * On click, the fragment's addEntryRow adds a row for a new EmailEntry to emailEntryRows, and
 * addEmailEntryButton is hidden only after that call. The layout's visibility is not touched. Note
 * the constructor order: inflater, then layout.
 */
package jp.com.quavetia.contactsxpro;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import jp.com.quavetia.contactsxpro.model.EmailEntry;

final class ContactDetailRowClickListener5 implements View.OnClickListener {
	private final LinearLayout layout;
	private final ContactDetailFragment3 fragment;
	private final LayoutInflater inflater;

	ContactDetailRowClickListener5(ContactDetailFragment3 fragment,
                                   LayoutInflater inflater, LinearLayout layout) {
		super();
		this.fragment = fragment;
		this.inflater = inflater;
		this.layout = layout;
	}

	public final void onClick(View arg0) {
		this.fragment.addEntryRow(inflater, layout, this.fragment.addEmailEntryButton,
				this.fragment.emailEntryRows, new EmailEntry());
		this.fragment.addEmailEntryButton.setVisibility(View.GONE);
	}
}
