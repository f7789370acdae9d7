package jp.com.quavetia.contactsxpro;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.com.quavetia.common.view.IndexableListView;
import jp.com.quavetia.contactsxpro.model.Account2;
import jp.com.quavetia.contactsxpro.model.Contact;
import jp.com.quavetia.contactsxpro.model.Settings;
import jp.com.quavetia.contactsxpro.util.ContactUtils;
import jp.com.quavetia.contactsxpro.util.GestureHandler;

/**
 * Base of the contact lists (search, contact list, picker, group members, bulk delete, starring and
 * group add). It holds the side-indexed list and its adapter, the progress and not-found views and
 * the search and tick state, and handles a row tap: a tick in select mode, the picked contact in
 * picker mode, else the contact's detail screen.
 */
public abstract class ContactUpdateHelper extends ListFragment {

	/**
	 * Applies a batch of ContactsContract operations off the UI thread and refreshes contacts
	 * afterwards. Only the first argument list is used.
	 */
	static final class ContactUpdateTask extends AsyncTask<ArrayList<ContentProviderOperation>, Void, Void> {
		/**
		 * Held weakly so a queued task does not keep a finished activity alive.
		 */
		private WeakReference<Context> con;
		ContactUpdateTask(Context context) {
			con = new WeakReference<Context>(context);
		}

		@Override
		protected final Void doInBackground(ArrayList<ContentProviderOperation>... cpo) {
			ArrayList<ContentProviderOperation> ope = cpo[0] ;
			try {
				// "com.android.contacts" is ContactsContract.AUTHORITY. Errors from applyBatch are
				// logged and dropped. If the context was already collected, the resulting
				// NullPointerException lands in the same catch and nothing is written.
				con.get().getContentResolver().applyBatch("com.android.contacts",ope);
			} catch (Exception  e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected final void onPostExecute(Void result)  {
			Context ct = con.get();
			// The refresh runs even after a failed batch, but not once the context is gone.
			if(ct != null){
				ContactUtils.refreshContacts(ct);
			}
		}
	}

	/**
	 * The contact rows. The side index (SideIndexBar or SideIndexer) sets its letters; positions
	 * come from the fragment's index maps, else from the application's.
	 */
	public class KanaData extends BaseAdapter implements SectionPositionIndexer {

		public List<Contact> contacts = null;

		/** The main index letters. */
		public String sectionLetters = "#";

		/** The letters of the kana row being touched. */
		public String currentLetter = "";

		private LinkedHashMap<String, Integer> subSections = null;
		private String subSectionKeys = "";

		public void setContacts(List<Contact> contacts) {
			this.contacts = contacts;
			notifyDataSetChanged();
		}

		/**
		 * The second-character positions of the touched section, with their keys in index order.
		 */
		public void setSections(LinkedHashMap<String, Integer> sections, String keys) {
			this.subSections = sections;
			this.subSectionKeys = keys;
		}

		@Override
		public int getCount() {
			return contacts == null ? 0 : contacts.size();
		}

		@Override
		public Contact getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_row, parent, false);
			}
			Contact contact = getItem(position);
			TextView name = (TextView) row.findViewById(R.id.name);
			name.setText(highlight(contact));
			if (textColor != 0) {
				name.setTextColor(textColor);
			}
			CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBox);
			checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
			checkBox.setChecked(contact.checked);
			// The row leaves the side index's width free on the index's side, as the other lists' rows
			// do, so that the tick box is not under the index.
			int room = listView != null && listView.indexerVisible ? indexRoom : rowPadding;
			row.setPadding(indexOnLeft ? room : rowPadding, rowPadding, indexOnLeft ? rowPadding : room, rowPadding);
			return row;
		}

		/**
		 * The name with the search match in bold: a match on the joined family and given name shows
		 * that name, any other match the display name.
		 */
		private CharSequence highlight(Contact contact) {
			boolean nameMatch = contact.nameMatchEnd > 0;
			String text = nameMatch ? contact.matchName : contact.displayName;
			int start = nameMatch ? contact.nameMatchStart : contact.matchStart;
			int end = nameMatch ? contact.nameMatchEnd : contact.matchEnd;
			if (text == null || start < 0 || end <= start || end > text.length()) {
				return text;
			}
			SpannableString spannable = new SpannableString(text);
			spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (overlayColorEnabled) {
				spannable.setSpan(new BackgroundColorSpan(overlayColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return spannable;
		}

		@Override
		public Object[] getSections() {
			String[] sections = new String[sectionLetters.length()];
			for (int i = 0; i < sections.length; i++) {
				sections[i] = String.valueOf(sectionLetters.charAt(i));
			}
			return sections;
		}

		@Override
		public int getPositionForSection(int section) {
			return lookup(sectionLetters, section, indexMap != null ? indexMap : ContactsApplication.getInstance().indexMap);
		}

		@Override
		public int sectionToPosition(int section) {
			return lookup(currentLetter, section, indexMemberMap != null ? indexMemberMap : ContactsApplication.getInstance().extraIndexMap);
		}

		@Override
		public int positionToSection(int position) {
			return lookup(subSectionKeys, position, subSections);
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		/**
		 * The position stored for the index-th key letter, or -1.
		 */
		private int lookup(String keys, int index, Map<String, Integer> positions) {
			if (positions == null || index < 0 || index >= keys.length()) {
				return -1;
			}
			Integer position = positions.get(String.valueOf(keys.charAt(index)));
			return position == null ? -1 : position;
		}
	}

	/** The fragment's loader; raw, so it serves either map type. */
	protected Loader loader = null;
	protected View rootView = null;
	protected SharedPreferences prefs = null;
	protected IndexableListView listView = null;
	protected List<Contact> contacts = null;
	protected KanaData adapter = null;
	protected TextView notFoundText = null;
	/** Shown until the data arrives; a keyword typed meanwhile is only stored. */
	protected LinearLayout progressLayout = null;
	/** The host activity, told when the side index is dragged. */
	protected GestureHandler.StateListener sectionIndexer = null;
	/** Index letter to first position, and kana-row letter to first position. */
	protected Map<String, Integer> indexMap = null;
	protected Map<String, Integer> indexMemberMap = null;
	/** The search fields: name, reading, number or nickname, mail or company, other. */
	protected boolean firstSearchOption = true;
	protected boolean secondSearchOption = true;
	protected boolean thirdSearchOption = true;
	protected boolean fourthSearchOption = true;
	protected boolean fifthSearchOption = true;
	protected int themeColor = 0;
	protected Button okButton = null;
	protected int selectedCount = 0;
	/** Rows show a tick box, and a tap ticks the row. */
	protected boolean selectMode = false;
	/** A tap hands the contact back to the activity that asked for one. */
	protected boolean pickerMode = false;
	protected boolean pickBlockCallNumber = false;
	protected boolean pickCallTimerNumber = false;
	/** Row text colour and search match overlay, for the custom theme; 0 keeps the row's own. */
	protected int textColor = 0;
	protected int overlayColor = 0;
	protected boolean overlayColorEnabled = false;
	protected ContentObserver contactObserver = null;
	protected String searchText = null;
	/** Read by onCreate, so a subclass sets it before calling it. */
	protected boolean menuEnabled = false;
	protected boolean loading = false;
	protected int starredCount = 0;
	protected int paddingTop = 0;
	/** The rows' padding, and the side index's width (35, 45 or 55 dp by its size) and side. */
	private int rowPadding = 0;
	private int indexRoom = 0;
	private boolean indexOnLeft = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (activity instanceof GestureHandler.StateListener) {
			sectionIndexer = (GestureHandler.StateListener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(menuEnabled);
		themeColor = ContactUtils.getThemeColor(getActivity());
		// The bulk delete, starring and group add screens tick their rows.
		Bundle args = getArguments();
		selectMode = args != null && (args.getBoolean("DELETE_CONTACTS_FLAG")
				|| args.getBoolean("ADD_STARRED_FLAG") || args.getBoolean("ADD_GROUP_MEMBER_FLAG"));
		adapter = new KanaData();
		rowPadding = ContactUtils.dpToPx(getActivity(), 10);
		indexRoom = ContactUtils.dpToPx(getActivity(), 35 + 10 * Integer.parseInt(prefs.getString("indexerSize", "1")));
		indexOnLeft = "1".equals(prefs.getString("indexerPosition", "0"));
	}

	/**
	 * The layout's @android:id/list must be an IndexableListView. The contacts load once it is set
	 * up.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = (IndexableListView) getListView();
		setListAdapter(adapter);
		listView.setStateListener(sectionIndexer);
		reloadContacts();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (contactObserver != null && getActivity() != null) {
			getActivity().getContentResolver().unregisterContentObserver(contactObserver);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Contact contact = adapter.getItem(position);
		if (selectMode) {
			contact.checked = !contact.checked;
			selectedCount += contact.checked ? 1 : -1;
			if (okButton != null) {
				okButton.setText("OK(" + selectedCount + ")");
			}
			adapter.notifyDataSetChanged();
		} else if (pickBlockCallNumber || pickCallTimerNumber) {
			// The number pickers hand back the contact's first number, as a block rule or a timer entry.
			if (contact.phones == null || contact.phones.isEmpty()) {
				ContactUtils.showToast(getActivity(), getString(R.string.noPhoneNumberMess));
				return;
			}
			Intent result = new Intent();
			if (pickBlockCallNumber) {
				Settings bean = new Settings();
				bean.name = contact.displayName;
				bean.callNumber = contact.phones.get(0);
				bean.disallowCall = true;
				result.putExtra(AppConstants.blockCallNumberBeanKey, bean);
			} else {
				Account2 bean = new Account2();
				bean.name = contact.displayName;
				bean.number = contact.phones.get(0);
				result.putExtra(AppConstants.callTimerNumberBeanKey, bean);
			}
			getActivity().setResult(Activity.RESULT_OK, result);
			getActivity().finish();
		} else if (pickerMode) {
			getActivity().setResult(Activity.RESULT_OK, new Intent().setData(Uri.parse(contact.contactUri))
					.putExtra("ID", contact.id).putExtra("LOOKUP_KEY", contact.lookupKey));
			getActivity().finish();
		} else {
			startActivity(new Intent(getActivity(), ContactDetailActivity.class).putExtra("URI", contact.contactUri));
		}
	}

	public void setProgressLayout(LinearLayout progressLayout) {
		this.progressLayout = progressLayout;
		if (progressLayout != null) {
			progressLayout.setVisibility(View.VISIBLE);
		}
	}

	public void setNotFoundView(TextView notFoundText) {
		this.notFoundText = notFoundText;
		if (notFoundText != null) {
			notFoundText.setVisibility(View.GONE);
		}
	}

	/**
	 * The data has arrived: the progress goes away.
	 */
	public void onContactsReady() {
		if (progressLayout != null) {
			progressLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Once loading is over, the not-found text shows when there are no contacts.
	 */
	public void updateEmptyView() {
		if (loading) {
			return;
		}
		onContactsReady();
		if (notFoundText != null) {
			notFoundText.setVisibility(contacts == null || contacts.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	public void showContacts() {
		adapter.setContacts(contacts);
		updateEmptyView();
	}

	/**
	 * Puts the side index back over the list, as after a search.
	 */
	public void refreshList() {
		if (listView != null) {
			listView.setStateListener(sectionIndexer);
			listView.invalidate();
		}
	}

	/**
	 * Drops the search matches, before the full list shows again.
	 */
	public void clearSearch() {
		if (contacts != null) {
			for (Contact contact : contacts) {
				contact.matchStart = 0;
				contact.matchEnd = 0;
				contact.nameMatchStart = 0;
				contact.nameMatchEnd = 0;
			}
		}
	}

	public void clearSelection() {
		if (contacts != null) {
			for (Contact contact : contacts) {
				contact.checked = false;
			}
		}
		selectedCount = 0;
		adapter.notifyDataSetChanged();
	}

	// Hooks for the subclasses and their activities

	/**
	 * Loads the contacts; runs once the list is set up. A fragment that is its own loader's
	 * callbacks loads through that loader, and again whenever the contacts change.
	 */
	public void reloadContacts() {
		if (!(this instanceof LoaderManager.LoaderCallbacks) || getActivity() == null) {
			return;
		}
		if (contactObserver == null) {
			contactObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
				@Override
				public void onChange(boolean selfChange) {
					reloadContacts();
				}
			};
			getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
		}
		getLoaderManager().restartLoader(0, null, (LoaderManager.LoaderCallbacks) this);
	}

	public boolean isSearchLayoutVisible() {
		return false;
	}

	public void onContactsUpdated() {
	}

	public void onSectionIndexReady() {
	}

	public void filterSubscribed() {
	}

	public void invalidateList() {
	}

	public void refreshGroupIndex() {
	}
}
