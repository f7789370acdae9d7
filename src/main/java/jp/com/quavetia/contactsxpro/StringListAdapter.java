/*
 * Shows a list of strings, one per simple_drag_list_item row, with text size and color fixed at
 * construction from default shared preferences. The size comes from "fontsize" (18 if unset). The
 * color comes from "key_test_color2" (white if unset) when "theme_color" is "2", and is black
 * otherwise. The list is held, not copied, and removeItem changes it in place without notifying
 * observers, so the caller must call notifyDataSetChanged.
 */
package jp.com.quavetia.contactsxpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** 文字列のリストを表示するアダプタ。
 */
public final class StringListAdapter extends BaseAdapter {
    private ArrayList<String> items;
    private Context context;
    private int fontSize = 0;
    private int fontColor = 0;

    public StringListAdapter(final ArrayList<String> items,
                             final Context context) {
        this.items = items;
        this.context = context;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        fontSize = preferences.getInt("fontsize", 18);

        final String colorValue = preferences.getString("theme_color", "0");
        if ("2".equals(colorValue)) {
            fontColor = preferences.getInt("key_test_color2", Color.WHITE);
        } else {
            fontColor = Color.BLACK;
        }
    }

    @Override
    public final int getCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }
    @Override
    public final Object getItem(final int num) {
        return getItemText(num);
    }

    public final String getItemText(final int num) {
        if (items != null){
            // A bad index throws from ArrayList.get; only a null list gives null.
            return items.get(num);
        }
        return null;
    }

    public final void removeItem(final int position) {
        if (items != null){
            // remove(int) removes by position and shifts later items down by one.
            items.remove(position);
        }
    }

    @Override
    public final long getItemId(final int num) {
        // Ids are the positions themselves, so they change when an earlier item is removed.
        return num;
    }

    @Override
    public final View getView(final int num, final View convertView, final ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        // A new row is inflated on every call, ignoring convertView.
        view = inflater.inflate(R.layout.simple_drag_list_item, null);
        try {
            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(getItemText(num));
            // TextView.setTextSize(float) takes scaled pixels, so the default 18 means 18 sp.
            name.setTextSize(fontSize);
            name.setTextColor(fontColor);
        } catch (Exception ignore){
        }

        return view;
    }

}
