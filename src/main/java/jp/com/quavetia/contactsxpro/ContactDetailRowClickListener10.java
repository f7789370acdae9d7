/*
 * Opens the address-info section for input: a click shows the given layout, hides the fragment's
 * addAddressInfoButton, and only then has the fragment's addEntryRow add a row for a newly
 * constructed AddressInfo to addressInfoRows, passing the hidden button along.
 */
package jp.com.quavetia.contactsxpro;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import jp.com.quavetia.contactsxpro.model.AddressInfo;

final class ContactDetailRowClickListener10 implements View.OnClickListener {
	private final LinearLayout layout;
	private final ContactDetailFragment3 fragment;
	private final LayoutInflater inflater;

	ContactDetailRowClickListener10(ContactDetailFragment3 fragment,
                                    LinearLayout layout, LayoutInflater inflater) {
		super();
		this.fragment = fragment;
		this.layout = layout;
		this.inflater = inflater;
	}

	public final void onClick(View arg0) {
		layout.setVisibility(View.VISIBLE);
		this.fragment.addAddressInfoButton.setVisibility(View.GONE);

		this.fragment.addEntryRow(inflater, layout, this.fragment.addAddressInfoButton,
				this.fragment.addressInfoRows, new AddressInfo());
	}
}
