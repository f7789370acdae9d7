/*
 * On click, the fragment's addEntryRow adds a row for a new Email to emailRows, and addEmailButton
 * is hidden after the call returns. The layout's visibility is left unchanged. The constructor
 * takes the inflater before the layout.
 */
package jp.com.quavetia.contactsxpro;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import jp.com.quavetia.contactsxpro.model.Email;

final class ContactDetailRowClickListener6 implements View.OnClickListener {
	private final LinearLayout layout;
	private final ContactDetailFragment3 fragment;
	private final LayoutInflater inflater;

	ContactDetailRowClickListener6(ContactDetailFragment3 fragment,
                                   LayoutInflater inflater, LinearLayout layout) {
		super();
		this.fragment = fragment;
		this.inflater = inflater;
		this.layout = layout;
	}

	public final void onClick(View arg0) {
		this.fragment.addEntryRow(inflater, layout, this.fragment.addEmailButton,
				this.fragment.emailRows, new Email());
		this.fragment.addEmailButton.setVisibility(View.GONE);
	}
}
