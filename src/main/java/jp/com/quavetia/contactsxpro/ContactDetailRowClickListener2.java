/*
 * Handles the add-note button: a click makes the note layout visible and hides addNoteButton. It
 * then has the fragment's addEntryRow add a row backed by a newly constructed Note to noteRows,
 * with the hidden button passed in as well.
 */
package jp.com.quavetia.contactsxpro;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import jp.com.quavetia.contactsxpro.model.Note;

final class ContactDetailRowClickListener2 implements View.OnClickListener {
	private final LinearLayout layout;
	private final ContactDetailFragment3 fragment;
	private final LayoutInflater inflater;

	ContactDetailRowClickListener2(ContactDetailFragment3 fragment,
                                   LinearLayout layout, LayoutInflater inflater) {
		super();
		this.fragment = fragment;
		this.layout = layout;
		this.inflater = inflater;
	}

	public final void onClick(View arg0) {
		layout.setVisibility(View.VISIBLE);
		this.fragment.addNoteButton.setVisibility(View.GONE);
		this.fragment.addEntryRow(inflater, layout,
				this.fragment.addNoteButton, this.fragment.noteRows, new Note());
	}
}
