package jp.com.quavetia.contactsxpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import jp.com.quavetia.contactsxpro.model.GroupEntry;

/**
 * Rows of the group choice (group_select): each group's title with its tick. A locked group's box
 * is disabled, so its tick cannot be changed.
 */
final class GroupListAdapter extends ArrayAdapter<GroupEntry> {
	final List<GroupEntry> groups;

	GroupListAdapter(Context context, List<GroupEntry> groups) {
		super(context, R.layout.group_select_row, groups);
		this.groups = groups;
	}

	GroupEntry getGroup(int position) {
		return groups.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.group_select_row, parent, false);
		final GroupEntry group = getGroup(position);
		((TextView) view.findViewById(R.id.name)).setText(group.title);
		final CheckBox box = (CheckBox) view.findViewById(R.id.groupCheckBox);
		box.setChecked(group.checked);
		box.setEnabled(!group.locked);
		return view;
	}
}
