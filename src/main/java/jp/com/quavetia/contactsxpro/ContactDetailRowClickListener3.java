/*
 * Handles the add-IM button: a click makes the layout visible and hides addImButton. It then has
 * the fragment's addEntryRow add a row for a newly constructed ImEntry to imRows, passing along
 * the button it just hid.
 */
package jp.com.quavetia.contactsxpro;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import jp.com.quavetia.contactsxpro.model.ImEntry;

final class ContactDetailRowClickListener3 implements View.OnClickListener {
	private final LinearLayout layout;
	private final ContactDetailFragment3 fragment;
	private final LayoutInflater inflater;

	ContactDetailRowClickListener3(ContactDetailFragment3 fragment,
                                   LinearLayout layout, LayoutInflater inflater) {
		super();
		this.fragment = fragment;
		this.layout = layout;
		this.inflater = inflater;
	}

	public final void onClick(View arg0) {
		layout.setVisibility(View.VISIBLE);
		fragment.addImButton.setVisibility(View.GONE);
		this.fragment.addEntryRow(inflater, layout, this.fragment.addImButton,
				this.fragment.imRows, new ImEntry());
	}
}
