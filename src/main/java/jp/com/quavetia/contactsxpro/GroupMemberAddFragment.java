/*
 * Lets the user mark and unmark favorite (starred) contacts in a searchable, indexed list and
 * saves the changes in one batch. reloadContacts takes the application's shared contact list,
 * checks each starred entry and shows the count on the OK button. Typing in the search field
 * filters the list with ContactUtils.filterContacts, and clearing the field restores the full list
 * and the section indexer. OK compares each row's checkbox with its starred flag, queues one
 * ContentProviderOperation for each difference, runs them on a ContactUpdateTask and finishes the
 * activity. Scroll events can hide the toolbar through ContactUtils.updateToolbarOnScroll.
 */
package jp.com.quavetia.contactsxpro;

import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.Loader;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.com.quavetia.common.view.IndexableListView;
import jp.com.quavetia.contactsxpro.model.Contact;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

public final class GroupMemberAddFragment extends ContactUpdateHelper implements LoaderManager.LoaderCallbacks, ScrollCallbacks {
	protected AutoCompleteTextView searchField = null;
	private String lastKeyword = "";
	protected View rootView = null;
	private String pendingTitle = null;
	private String pendingSubtitle = null;
	private boolean toolbarColorCustom = false;
	private int toolbarColor = -1;
	private IndexableListView listView;
	/**
	 * Static, so the value is shared by all instances and outlives a single fragment;
	 * onScrollChanged keeps it current.
	 */
	private static int lastScrollY;

	/**
	 * お気に入り追加用のインスタンスを生成する。
	 *
	 * @return A new instance of fragment GroupMemberAddFragment.
	 */
	public static GroupMemberAddFragment newInstance() {
		GroupMemberAddFragment fragment = new GroupMemberAddFragment();
		Bundle args = new Bundle();
		args.putBoolean("ADD_STARRED_FLAG", true);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void refreshList() {

		if (listView != null) {
			// Reattaching the section indexer and redrawing brings back the index that
			// filterMembers hides.
			listView.setStateListener(sectionIndexer);
			listView.invalidate();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Clears search state before any view exists, so each new instance starts unfiltered.
		clearSearch();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		toolbarColorCustom = prefs.getBoolean("key_test_color8_enabled", false);
		// -1 is the default when the preference has never been saved.
		toolbarColor = prefs.getInt("key_test_color8", -1);

		rootView = inflater.inflate(R.layout.group_member_add, container, false);

		Toolbar toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
		ContactUtils.setupToolbar(getActivity(), toolbar, null);
		((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.addFavoriteTitle));

		listView = (IndexableListView)rootView.findViewById(android.R.id.list);
		listView.setScrollViewCallbacks(this);

		if (AppConstants.debugEnabled) {
			rootView.findViewById(R.id.baseLayout);
			if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
				getActivity();
				ContactsApplication.getInstance();
			} else {
				getActivity();
			}
		}

		setProgressLayout((LinearLayout)rootView.findViewById(R.id.linlaHeaderProgress));

		notFoundText = (TextView)rootView.findViewById(R.id.notFoundText);
		setNotFoundView(notFoundText);

		// 検索
		searchField = (AutoCompleteTextView)rootView.findViewById(R.id.keyword);
		// Suggestions appear after a single typed character.
		searchField.setThreshold(1);

		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Text set by choosing a suggestion is skipped, so picking a completion does not
				// filter again.
				if (searchField.isPerformingCompletion()) {
					return;
				}

				String keyword = searchField.getText().toString();

				// Only a change from the previous keyword does anything; the same text twice is
				// ignored.
				if (!lastKeyword.equals(keyword)) {
					if (!"".equals(keyword)) {
						lastKeyword = keyword;

						// progressLayoutが表示中でなければ絞り込む
						if (progressLayout != null && progressLayout.getVisibility() != View.GONE) {
						} else {
							filterMembers(lastKeyword);
						}
					} else {
						// An empty keyword restores the section indexer, resets the search and
						// gives the adapter the full list again.
						if(listView != null) {
							listView.setStateListener(sectionIndexer);
							listView.invalidate();
						}
						lastKeyword = "";
						clearSearch();
						adapter.setContacts(
								contacts);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// キャンセルボタン
		Button cancel = (Button)rootView.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel drops the current checkbox choices and closes without saving.
				clearSelection();
				ActivityCompat.finishAfterTransition(getActivity());
			}
		});

		RelativeLayout baseLayout = (RelativeLayout)rootView.findViewById(R.id.baseLayout);

		// OKボタン
		okButton = (Button)rootView.findViewById(R.id.ok);

		// Text color chosen to contrast with themeColor, used for button text in themes other than
		// "0" and "1".
		int textColor = ContactUtils.getContrastColor(themeColor);

		if ("0".equals(ContactsApplication.getInstance().getThemeType())) {
			cancel.setBackgroundResource(R.drawable.selector_ok_button);
			okButton.setBackgroundResource(R.drawable.selector_ok_button);
			baseLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
		} else if ("1".equals(ContactsApplication.getInstance().getThemeType())) {
			cancel.setBackgroundResource(R.drawable.selector_ok_button_pink);
			okButton.setBackgroundResource(R.drawable.selector_ok_button_pink);
			baseLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
		} else {
			// Themes other than "0" and "1" tint the pressed-button drawable with themeColor; if
			// the drawable cannot be loaded, the background is left unchanged.
			Drawable cancelDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.btn_default_pressed_holo_dark, getActivity().getTheme());
			if (cancelDrawable != null) {
				cancelDrawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				ContactUtils.setViewBackground(cancel, cancelDrawable);
			}
			getActivity();
			ContactUtils.setButtonColors(cancel, themeColor, textColor);

			Drawable okDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.btn_default_pressed_holo_dark, getActivity().getTheme());
			if (okDrawable != null) {
				okDrawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				ContactUtils.setViewBackground(okButton, okDrawable);
			}
			getActivity();
			ContactUtils.setButtonColors(okButton, themeColor, textColor);

			baseLayout.setBackgroundColor(ContactsApplication.getInstance().backgroundColor);
		}

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only rows whose checkbox differs from their starred flag produce an update.
				// Example: starred+checked, starred+unchecked and unstarred+checked give two
				// operations, setting "0" and "1". When contacts is null, nothing is sent and
				// the activity stays open.
				if (contacts != null) {
					ArrayList ops = new ArrayList();
					for (int i = 0; i < contacts.size(); i++) {
						String starred = null;
						if (contacts.get(i).checked && !"1".equals(contacts.get(i).starred)) {
							starred = "1";
						} else if ("1".equals(contacts.get(i).starred) && !contacts.get(i).checked) {
							starred = "0";
						}
						if (starred != null) {
							Uri uri = Uri.parse(contacts.get(i).contactUri);
							ops.add(ContentProviderOperation.newUpdate(uri).withValue("starred", starred).build());
						}
					}
					// The batch runs on the thread pool, and the activity finishes at once without
					// waiting, so the writes may complete after the screen has closed.
					new ContactUpdateHelper.ContactUpdateTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ops);
					getActivity().finish();
				}
			}
		});

		// 削除ボタン
		ImageView delete = (ImageView)rootView.findViewById(R.id.delete);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text runs the empty-keyword branch of the text watcher, which
				// restores the full list.
				searchField.setText("");
			}
		});

		// 検索ボタン
		ImageView searchButton = (ImageView)rootView.findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Applies the saved keyword, including one that was skipped while loading.
				filterMembers(lastKeyword);
			}
		});

		return rootView;
	}

	@Override
	public Loader<Map<String, Object>> onCreateLoader(int id, Bundle args) {
		// Returning null means no loader is created here, and the other two callbacks are empty.
		return null;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public void reloadContacts() {

		// contacts is the same list object as the application's contactList, so the checked flags
		// set below also appear on that shared list.
		contacts = ContactsApplication.getInstance().contactList;

		// お気に入りに設定されているかを確認し、チェックする。
		if (contacts != null) {
			for (int i = 0; i < contacts.size(); i++) {
				if ("1".equals(contacts.get(i).starred)) {
					contacts.get(i).checked = true;
					// selectedCount is incremented from its current value. The label shows the
					// total, e.g. "OK(3)" for three starred contacts.
					selectedCount++;
				} else {
					contacts.get(i).checked = false;
				}
			}
			// Updated only when a list exists; otherwise the button label stays unchanged.
			okButton.setText("OK(" + selectedCount + ")");
		}

		showContacts();
	}

	@Override
	public boolean isSearchLayoutVisible() {

		// Before the view is created there is no search layout, so it counts as hidden.
		if (rootView == null) {
			return false;
		}

		RelativeLayout mRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.searchLayout);

		return mRelativeLayout.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onScrollChanged(int scrollY) {
		if (listView != null) {
			// The list's own current offset is saved alongside scrollY, and both are passed to the
			// toolbar update.
			lastScrollY = listView.getCurrentScrollY();
		}
		if (ContactsApplication.getInstance().hideToolbarOnScroll) {
			ContactUtils.updateToolbarOnScroll((AppCompatActivity)getActivity(), scrollY, lastScrollY);
		}
	}

	private void filterMembers(String keyword) {

		// The index bar is hidden only for a non-empty keyword; refreshList or clearing the field
		// brings it back.
		if (!TextUtils.isEmpty(keyword) && listView != null) {
			listView.indexerVisible = false;
			listView.invalidate();
		}

		List<Contact> filterList = ContactUtils.filterContacts(contacts, keyword, ContactsApplication.getInstance().matchMode,
				firstSearchOption,
				secondSearchOption,
				thirdSearchOption,
				fourthSearchOption,
				fifthSearchOption);

		// Both branches give the result to the adapter; only the visibility of the not-found text
		// differs.
		if (filterList == null || filterList.size() == 0) {
			notFoundText.setVisibility(View.VISIBLE);
			adapter.setContacts(
					filterList);
		} else {
			notFoundText.setVisibility(View.GONE);
			adapter.setContacts(
					filterList);
		}
		// Each filter result is shown from the top.
		listView.smoothScrollToPosition(0);
	}
}
