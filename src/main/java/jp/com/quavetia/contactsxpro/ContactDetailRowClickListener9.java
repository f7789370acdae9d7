/*
 * Opens the address-entry section: a click shows the layout and hides addAddressEntryButton. Only
 * then does the fragment's addEntryRow add a row for a newly constructed AddressEntry to
 * addressEntryRows, with the hidden button passed along.
 */
package jp.com.quavetia.contactsxpro;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import jp.com.quavetia.contactsxpro.model.AddressEntry;

final class ContactDetailRowClickListener9 implements View.OnClickListener {
	private final LinearLayout layout;
	private final ContactDetailFragment3 fragment;
	private final LayoutInflater inflater;

	ContactDetailRowClickListener9(ContactDetailFragment3 fragment,
                                   LinearLayout layout, LayoutInflater inflater) {
		super();
		this.fragment = fragment;
		this.layout = layout;
		this.inflater = inflater;
	}

	public final void onClick(View arg0) {
		layout.setVisibility(View.VISIBLE);
		this.fragment.addAddressEntryButton.setVisibility(View.GONE);

		this.fragment.addEntryRow(inflater, layout, this.fragment.addAddressEntryButton,
				this.fragment.addressEntryRows, new AddressEntry());
	}
}
