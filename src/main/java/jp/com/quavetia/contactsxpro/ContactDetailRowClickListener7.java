/*
 * Sets the layout visible and has the fragment's addEntryRow add a row for a new BaseContact to
 * baseContactRows. It hides addBaseContactButton last, so the button is still visible while
 * addEntryRow runs, unlike the listeners that hide it first.
 */
package jp.com.quavetia.contactsxpro;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import jp.com.quavetia.contactsxpro.model.BaseContact;

final class ContactDetailRowClickListener7 implements View.OnClickListener {
	private final LinearLayout layout;
	private final ContactDetailFragment3 fragment;
	private final LayoutInflater inflater;

	ContactDetailRowClickListener7(ContactDetailFragment3 fragment,
                                   LinearLayout layout, LayoutInflater inflater) {
		super();
		this.fragment = fragment;
		this.layout = layout;
		this.inflater = inflater;
	}

	public final void onClick(View arg0) {
		layout.setVisibility(View.VISIBLE);
		this.fragment.addEntryRow(inflater, layout, this.fragment.addBaseContactButton,
				this.fragment.baseContactRows, new BaseContact());
		this.fragment.addBaseContactButton.setVisibility(View.GONE);
	}
}
