/*
 * Shows group icons in list rows of up to five, each row backed by one Integer[] of drawable
 * resource ids. getView inflates a new row on each call, sets one image for each id present, tags
 * all five icons with the row position and, when the parent is a TaggedListView, sends icon clicks
 * to that list. The rows themselves are disabled, so only the icon clicks do anything.
 */
package jp.com.quavetia.contactsxpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

public final class GroupIconAdapter extends ArrayAdapter<Integer[]> {
	private ImageView iconView = null;
	private Context context = null;
	private int iconNo = 0;
	private int selectedIndex = 0;
	private List<Integer[]> icons;

	@Override
	public boolean isEnabled(int position) {

		// Disabling every row stops row-level clicks and highlighting, leaving clicks to the
		// icons.
		return false;
	}

	@Override
	public Integer[] getItem(int position) {

		// Goes through getIcons instead of the superclass, so a position out of range gives null
		// instead of an exception.
		return getIcons(position);
	}

	public GroupIconAdapter(Context context, List<Integer[]> icons, ImageView view, int iconNo) {

		super(context, android.R.layout.simple_list_item_1, icons);

		this.icons = icons;
		iconView = view;
		this.context = context;
		this.iconNo = iconNo;
	}

	private Integer[] getIcons(int position) {

		Integer[] retIcons = null;

		if (icons != null) {
			try {
				// An index out of range falls through to return null.
				retIcons = icons.get(position);
			} catch (IndexOutOfBoundsException e) {
			}
		}
		return retIcons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TaggedListView view = null;
		try {
			// With any other parent, view stays null, and the icons get a null click listener,
			// meaning no click handling.
			if (parent instanceof TaggedListView) {
				view = (TaggedListView)parent;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// convertView is ignored, so each call inflates and fills a new row.
		View rowView = LayoutInflater.from(context).inflate(R.layout.item16, null);
		ViewHolder holder = new ViewHolder();
		holder.icon1 = (ImageView)rowView.findViewById(R.id.group_icon1);
		holder.icon2 = (ImageView)rowView.findViewById(R.id.group_icon2);
		holder.icon3 = (ImageView)rowView.findViewById(R.id.group_icon3);
		holder.icon4 = (ImageView)rowView.findViewById(R.id.group_icon4);
		holder.icon5 = (ImageView)rowView.findViewById(R.id.group_icon5);

		Integer[] iconConstants = getIcons(position);

		// Each slot is filled only when the array is long enough; for example, three ids fill
		// icons 1 to 3 and leave icons 4 and 5 as the layout defines them.
		if (iconConstants != null && iconConstants.length > 0) {
			holder.icon1.setImageResource(iconConstants[0]);
			holder.icon1.setOnClickListener(view);
		}

		if (iconConstants != null && iconConstants.length > 1) {
			holder.icon2.setImageResource(iconConstants[1]);
			holder.icon2.setOnClickListener(view);
		}

		if (iconConstants != null && iconConstants.length > 2) {
			holder.icon3.setImageResource(iconConstants[2]);
			holder.icon3.setOnClickListener(view);
		}

		if (iconConstants != null && iconConstants.length > 3) {
			holder.icon4.setImageResource(iconConstants[3]);
			holder.icon4.setOnClickListener(view);
		}

		if (iconConstants != null && iconConstants.length > 4) {
			holder.icon5.setImageResource(iconConstants[4]);
			holder.icon5.setOnClickListener(view);
		}

		rowView.setTag(holder);

		// All five icons carry the row position, even unfilled ones, so a click handler can find
		// the row's array.
		holder.icon1.setTag(position);
		holder.icon2.setTag(position);
		holder.icon3.setTag(position);
		holder.icon4.setTag(position);
		holder.icon5.setTag(position);

		return rowView;
	}

	final class ViewHolder {
		ImageView icon1;
		ImageView icon2;
		ImageView icon3;
		ImageView icon4;
		ImageView icon5;
	}
}
