package jp.com.quavetia.contactsxpro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.com.quavetia.contactsxpro.util.ContactUtils;

/**
 * A folder's groups in their order (DATA_MAP: the folder's rows of the groups tab). A tap picks a
 * group up, a tap on another row puts it in that row's place; each move saves the groups' order
 * as their sort numbers, which the groups tab reads on its return.
 */
public class FolderGroupOrderActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private ArrayList<HashMap<String, Object>> groups;
	private final ArrayList<String> titles = new ArrayList<>();
	private StringListAdapter adapter;
	/** The row picked up, or -1. */
	private int picked = -1;

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.rearrange);
		groups = (ArrayList<HashMap<String, Object>>) getIntent().getSerializableExtra("DATA_MAP");
		for (HashMap<String, Object> group : groups) {
			titles.add((String) group.get("title"));
		}
		adapter = new StringListAdapter(titles, this);
		final ListView listView = new ListView(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (picked == -1) {
			picked = position;
			view.setBackgroundColor(ContactUtils.getThemeColor(this) & 0x55FFFFFF);
			return;
		}
		final String title = adapter.getItemText(picked);
		adapter.removeItem(picked);
		titles.add(position, title);
		groups.add(position, groups.remove(picked));
		picked = -1;
		adapter.notifyDataSetChanged();
		for (int i = 0; i < groups.size(); i++) {
			final HashMap<String, Object> group = groups.get(i);
			ContactUtils.updateGroupSetting(this, (Long) group.get("groupid"), group.get("iconNo") == null ? 0 : (Integer) group.get("iconNo"),
					group.get("iconColor") == null ? 0 : (Integer) group.get("iconColor"), i);
		}
	}
}
