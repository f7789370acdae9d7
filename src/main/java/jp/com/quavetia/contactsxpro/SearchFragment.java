/*
 * Lists all contacts and filters them by a typed keyword. When the loader delivers, onLoadFinished
 * stores the list and its two sizes on the ContactsApplication singleton and shows the full list
 * or reruns the current search. It then starts a ContactLoadTask that builds the section index on
 * a pool thread and reattaches the indexer on the main thread. searchMode (0 undecided, 1 shown, 2
 * hidden) decides how the search bar is restored each time the fragment becomes visible. The
 * static scrollY drives toolbar updates and getSize.
 */
package jp.com.quavetia.contactsxpro;

import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Loader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.com.quavetia.contactsxpro.loader.AllContactsLoader;
import jp.com.quavetia.contactsxpro.model.Contact;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

public class SearchFragment extends ContactUpdateHelper implements
		LoaderManager.LoaderCallbacks<Map>, ScrollCallbacks, SizeProvider, RefreshListener {

	public interface ScrollListener {
		public void onScrolled(int scrollY);
	}
	
	/**
	 * Builds sectionIndex and sectionPositions on the application object from one loaded list,
	 * then calls back on the main thread. data, japaneseSize and otherSize must be set before
	 * execute.
	 */
	static final class ContactLoadTask extends AsyncTask<Void, Void, Void> {
		interface LoadCallback {
			public void onTaskFinished();
		}

		LoadCallback callback;
		List<Contact> data;
		Integer japaneseSize;
		Integer otherSize;

		@Override
		protected final Void doInBackground(Void... params) {
			if (ContactsApplication.getInstance() != null) {
				if (data != null) {
					// The class lock stops two tasks from writing the index at once. The identity
					// check skips the work when a newer load has replaced allContacts since this
					// task was made: if load B stores its list before load A's task runs, A writes
					// nothing and B's own task builds the index.
					synchronized (ContactLoadTask.class) {
						if (ContactsApplication.getInstance().allContacts == data) {
							ContactsApplication.getInstance().sectionIndex = ContactUtils
									.createIndexMapWithSizes(ContactsApplication.getInstance(),
											data, japaneseSize, otherSize);
							ContactsApplication.getInstance().sectionPositions = ContactUtils.createExtraIndexMap(
									ContactsApplication.getInstance(), data);
						}
					}
				}
			}

			return null;
		}

		@Override
		protected final void onPostExecute(Void result) {
			if (callback != null) {
				callback.onTaskFinished();
			}
		}
	}

	protected AutoCompleteTextView keywordView = null;

	private String keyword = "";
	private Boolean userVisible = false;
	private boolean defaultShowSearch = false;
	private int searchMode = 0;
	private boolean t9Search = false;

	@Override
	public Loader<Map> onCreateLoader(int id, Bundle args) {
		loader = new AllContactsLoader(getActivity());
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Map> arg0, Map map) {
		if (this.loader == null || (this.loader != null && this.loader.isReset())) {
			// ignore results once the loader is gone or reset
			return;
		}

		// A result counts only when the "DATA" list holds at least one contact. The values under
		// "J_LIST_SIZE" and "O_LIST_SIZE" are copied as given and later feed the section index.
		if (map != null && map.get("DATA") != null
				&& ((List<Contact>) map.get("DATA")).size() > 0) {
			ContactsApplication.getInstance().allContacts = (List<Contact>) map.get("DATA");
			ContactsApplication.getInstance().japaneseListSize = (Integer) map.get("J_LIST_SIZE");
			ContactsApplication.getInstance().otherListSize = (Integer) map
					.get("O_LIST_SIZE");
			contacts = ContactsApplication.getInstance().allContacts;

			// A keyword typed while loading was stored but not searched, because afterTextChanged
			// skips the search while the progress layout shows. It is applied here against the new
			// list.
			if (isSearchLayoutVisible() && !TextUtils.isEmpty(keyword)) {
				search(keyword);
			} else {
				showList(ContactsApplication.getInstance().allContacts);
				listView.setStateListener(sectionIndexer);
				listView.requestLayout();
			}

			onContactsReady();

			ContactLoadTask task = new ContactLoadTask();
			task.data = ContactsApplication.getInstance().allContacts;
			task.japaneseSize = ContactsApplication.getInstance().japaneseListSize;
			task.otherSize = ContactsApplication.getInstance().otherListSize;
			task.callback = new ContactLoadTask.LoadCallback() {
				@Override
				public final void onTaskFinished() {
					// No index to attach, for example when the task skipped a replaced list and
					// none had been built earlier.
					if (ContactsApplication.getInstance().sectionIndex == null) {
						return;
					}
					// The index is built from the whole list, so it is attached only while the
					// search bar is hidden and the full list is shown.
					if (listView != null && !isSearchLayoutVisible()) {
						listView.setStateListener(sectionIndexer);
						listView.invalidate();
					}
					if (ContactsApplication.getInstance() != null) {
						ContactUtils.applySectionIndex();
					}
				}
			};
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// An empty or missing result clears the stored list. The list view is then emptied
			// below, and null is passed to storeContacts.
			ContactsApplication.getInstance().allContacts = null;
		}
		contacts = ContactsApplication.getInstance().allContacts;
		// A load with contacts has shown them, filtered or whole, above.
		if (ContactsApplication.getInstance().allContacts == null) {
			showList(null);
		}
		ContactUtils.storeContacts(ContactsApplication.getInstance().allContacts);
	}

	@Override
	public void onLoaderReset(Loader<Map> arg0) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).searchFragment = this;
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.fragment2, container,
				false);

		if (prefs != null) {
			t9Search = prefs.getBoolean("searchFunctionT9", false);
		}

		LinearLayout linlaHeaderProgress = (LinearLayout) rootView
				.findViewById(R.id.linlaHeaderProgress);

		setProgressLayout(linlaHeaderProgress);
		
		notFoundText = (TextView) rootView.findViewById(R.id.notFoundText);
		setNotFoundView(notFoundText);
		keywordView = (AutoCompleteTextView) rootView
				.findViewById(R.id.keyword);

		keywordView.setThreshold(1);
		keywordView.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				// Picking a suggestion sets the text programmatically; that change is not treated
				// as a new keyword.
				if (keywordView.isPerformingCompletion()) {
					return;
				}
				String text = keywordView.getText().toString();
				// Only real changes act. A non-empty text becomes the keyword and is searched
				// unless the progress layout is showing. An empty text clears the search and
				// restores the full list.
				if (!keyword.equals(text)) {
					if (!"".equals(text)) {
						keyword = text;

						if (progressLayout == null
								|| progressLayout.getVisibility() == View.GONE) {
							search(keyword);
						}
					} else {
						keyword = "";

						clearSearch();
						showList(ContactsApplication.getInstance().allContacts);
						notFoundText.setVisibility(View.GONE);

					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});
		ImageView delete = (ImageView) rootView.findViewById(R.id.delete);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text runs the watcher's empty-text branch, which restores the full
				// list.
				keywordView.setText("");
			}
		});
		ImageView searchButton = (ImageView) rootView
				.findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(keyword);
			}
		});
		// Delayed by 200 ms and guarded on the activity, since the fragment may be detached by
		// then.
		keywordView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (SearchFragment.this.getActivity() != null) {
					InputMethodManager mgr = (InputMethodManager)
							SearchFragment.this.getActivity().
									getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(keywordView, 0);
				}
			}
		}, 200L);

		// Reapplies the search-bar mode when the view is recreated while visible;
		// setUserVisibleHint does this only once keywordView exists.
		if (userVisible) {
			if (searchMode == 1) {
				showSearchLayout();
			} else if (searchMode == 2) {
				hideSearchLayout();
			} else {
				restoreSearchState();
			}
		}

		return rootView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		userVisible = isVisibleToUser;
		
		if(listView != null) {
			// The list view carries the current visibility as a Boolean tag; onActivityCreated
			// sets it again once listView exists.
			listView.setTag(isVisibleToUser);
		}
		
		// searchMode 1 and 2 reapply the user's last choice. Mode 0 means none was made, so the
		// preference decides.
		if (isVisibleToUser && keywordView != null) {
			if (searchMode == 1) {
				showSearchLayout();
			} else if (searchMode == 2) {
				hideSearchLayout();
			} else {
				restoreSearchState();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(listView != null) {
			listView.setTag(userVisible);
			listView.setScrollViewCallbacks(this);
		}
	}

	public final void showSearchLayout() {

		// With hide-on-scroll off, the toolbar is hidden outright while searching. With it on,
		// onScrollChanged keeps updating it.
		if (!ContactsApplication.getInstance()
				.hideToolbarOnScroll) {
			ContactUtils
					.setToolbarVisible((AppCompatActivity) getActivity(), false);
		}

		if (listView != null) {
			listView.showHeader = false;
			listView.requestLayout();
		}
		if (rootView != null) {
			// searchMode is recorded only when the view exists, so a call before onCreateView
			// changes nothing but the list header.
			searchMode = 1;
			RelativeLayout searchLayout = (RelativeLayout) rootView
					.findViewById(R.id.searchLayout);
			searchLayout.getLayoutParams().height = ContactUtils.dpToPx(
					getActivity(), 50);
			searchLayout.setVisibility(View.VISIBLE);
			searchLayout.requestLayout();
			keyword = "";
			// Posted so that focus and the forced keyboard come after the layout change. The
			// runnable rechecks keywordView and the activity because the view may be destroyed by
			// then.
			keywordView.post(new Runnable() {
				@Override
				public void run() {
					if (keywordView == null || SearchFragment.this.getActivity() == null) {
						return;
					}
					keywordView.requestFocus();
					InputMethodManager mgr = (InputMethodManager) SearchFragment.this
							.getActivity().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			});
		}
	}

	public final void hideSearchLayout() {
		if (rootView == null) {
			return;
		}
		if (scrollY == 0) {
			ContactUtils
					.updateToolbarOnScroll((AppCompatActivity) this.getActivity(),
							ScrollCallbacks.ScrollState.TOP, scrollY);
		}
		searchMode = 2;
		RelativeLayout searchLayout = (RelativeLayout) rootView
				.findViewById(R.id.searchLayout);
		// Collapsing to zero height and INVISIBLE is what isSearchLayoutVisible reads as hidden.
		// Mode 2 is then kept across visibility changes.
		searchLayout.getLayoutParams().height = 0;
		searchLayout.setVisibility(View.INVISIBLE);
		searchLayout.requestLayout();
		clearSearch();
		notFoundText.setVisibility(View.GONE);

		showList(ContactsApplication.getInstance().allContacts);
		if (listView != null) {
			listView.setStateListener(sectionIndexer);
			listView.requestLayout();
		}
		if (keywordView != null) {
			keywordView.setText("");
			searchText = "";
		}
	}

	@Override
	public final boolean isSearchLayoutVisible() {
		// Only VISIBLE counts, so the collapsed INVISIBLE state left by hideSearchLayout and
		// restoreSearchState reads as hidden.
		if (rootView == null) {
			return false;
		}
		RelativeLayout searchLayout = (RelativeLayout) rootView
				.findViewById(R.id.searchLayout);

		return searchLayout.getVisibility() == View.VISIBLE;
	}

	protected final void search(String keyword) {
		List<Contact> result;
		// The T9 path applies only with the searchFunctionT9 preference and a keyword that
		// ContactUtils.isT9Keyword accepts. The keyword is converted by toT9Digits unless
		// usesDigitKeypad is true. This path scans the fragment's contacts, while the other path
		// filters the stored allContacts.
		if (t9Search && ContactUtils.isT9Keyword(keyword)) {
			if (!ContactUtils.usesDigitKeypad()) {
				keyword = ContactUtils.toT9Digits(keyword);
			}
			result = new ArrayList<Contact>();

			if (contacts != null) {
				for (int k = 0; k < contacts.size(); k++) {
					int index = contacts.get(k).t9Key.indexOf(keyword);
					// matchMode "1" requires the keyword at the start of t9Key, and "0" accepts it
					// anywhere; any other value matches nothing here. For example, with t9Key
					// "5264" and keyword "26", index is 1: the contact is kept under "0" with a
					// match range of 1 to 3 and dropped under "1".
					if (((ContactsApplication.getInstance() != null
							&& "1".equals(ContactsApplication.getInstance().matchMode) && index == 0)) ||

							(ContactsApplication.getInstance() != null
									&& "0".equals(ContactsApplication.getInstance().matchMode) && index != -1)) {
						// 姓、名どちらかする場合
						if (!TextUtils.isEmpty(contacts.get(k).familyName)
								|| !TextUtils.isEmpty(contacts.get(k).givenName)) {
							// Named contacts get the range as name offsets plus matchName, which
							// is the family name then the given name with half-width and
							// full-width spaces removed. The rest get it as matchStart and
							// matchEnd.
							String name = (contacts.get(k).familyName == null ? ""
									: contacts.get(k).familyName)
									+ (contacts.get(k).givenName == null ? "" : contacts
											.get(k).givenName);
							contacts.get(k).nameMatchStart = index;
							contacts.get(k).nameMatchEnd = index + keyword.length();
							contacts.get(k).matchName = name.replace(" ", "").replace("　", "");
							result.add(contacts.get(k));
						} else {
							contacts.get(k).matchStart = index;
							contacts.get(k).matchEnd = index + keyword.length();

							result.add(contacts.get(k));
						}
					}
				}
			} else {
				result = null;
			}

		} else {
			result = ContactUtils.filterContacts(ContactsApplication.getInstance().allContacts, keyword,
					ContactsApplication.getInstance().matchMode, firstSearchOption,
					secondSearchOption, thirdSearchOption, fourthSearchOption, fifthSearchOption);

		}
		// Both branches show the result, empty or null included; only the not-found text differs.
		if (result == null || result.size() == 0) {
			notFoundText.setVisibility(View.VISIBLE);
			showList(result);
		} else {
			notFoundText.setVisibility(View.GONE);
			showList(result);
		}
		if (listView != null) {
			listView.setSelectionAfterHeaderView();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}
	

	@Override
	public final int getSize() {
		return scrollY;
	}

	@Override
	public final void onContactsUpdated() {
		// Re-reads the stored list; onContactsReady runs only when that list has at least one
		// contact.
		contacts = ContactsApplication.getInstance().allContacts;
		if (contacts != null && !contacts.isEmpty()) {
			onContactsReady();
		}
	}

	@Override
	public final void onSectionIndexReady() {
		if (listView != null && !isSearchLayoutVisible()) {
			listView.setStateListener(sectionIndexer);
			listView.invalidate();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		keywordView = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		keyword = "";
		keywordView = null;
	}

	private void restoreSearchState() {
		// Expects rootView to be set, since callers run it from onCreateView or once keywordView
		// exists. The collapse branch leaves searchMode at 0, so the preference is read again on
		// each visibility change until the user opens or closes the bar.
		if (userVisible && prefs != null) {
			defaultShowSearch = prefs.getBoolean("defaultShowSearchLayout", false);
			if (defaultShowSearch) {
				showSearchLayout();
			} else {
				RelativeLayout searchLayout = (RelativeLayout) rootView
						.findViewById(R.id.searchLayout);
				searchLayout.getLayoutParams().height = 0;
				searchLayout.setVisibility(View.INVISIBLE);
				searchLayout.requestLayout();
			}
		}
	}
	
	@Override
	public final void onRefresh() {
		contacts = ContactsApplication.getInstance().allContacts;
		clearSearch();
		showList(ContactsApplication.getInstance().allContacts);
		onContactsReady();
	}

	protected final void showList(List<Contact> data) {
		if (adapter != null) {
			adapter.setContacts(data);
		}
	}

	/**
	 * Shared by all instances. It is updated in onResume and onScrollChanged and read by getSize
	 * and hideSearchLayout.
	 */
	private static int scrollY;

	public final void enableDeleteMode() {
		// Old checks are cleared before select mode starts, and the adapter redraw shows the mode
		// change.
		clearSelection();
		selectMode = true;
		refreshAdapter();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menu.add(Menu.NONE, 13, 4,
				getString(R.string.deleteContactPrompt));
	}

	private void refreshAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public final void deleteSelectedContacts() {
		if (contacts != null) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			// Collects one delete operation per checked contact, keyed by its contactUri. The
			// batch runs on the thread pool and is started even when nothing is checked.
			for (int i = 0; i < contacts.size(); i++) {
				if (contacts.get(i).checked) {
					ContentProviderOperation op = ContentProviderOperation
							.newDelete(Uri.parse(contacts.get(i).contactUri)).build();
					ops.add(op);
				}
			}

			ContactUpdateHelper.ContactUpdateTask task = new ContactUpdateTask(
					getActivity());

			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{ops});

		}
	}

	public final void disableDeleteMode() {
		selectMode = false;
		refreshAdapter();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (listView != null) {
			scrollY = listView.getCurrentScrollY();
		}
	}

	@Override
	public final void onScrollChanged(int delta) {
		if (listView != null) {
			scrollY = listView.getCurrentScrollY();
		}

		// The toolbar follows scrolling only when hideToolbarOnScroll is on; scrollY is recorded
		// either way.
		if (ContactsApplication.getInstance().hideToolbarOnScroll) {
			ContactUtils.updateToolbarOnScroll((AppCompatActivity) getActivity(),
							delta, scrollY);
		}
	}

}
