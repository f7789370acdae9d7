/*
 * A screen for deleting several contacts at once. Typing in the keyword field filters the list
 * with ContactUtils.filterContacts against the shared match mode and search options. Cancel clears
 * the ticks and closes the activity. OK turns every checked contact into a delete operation and
 * passes the batch to ContactUpdateHelper.ContactUpdateTask before closing. The contacts list,
 * adapter, list view and section indexer used here come from ContactUpdateHelper. reloadContacts
 * refills them from the app-wide list.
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
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.com.quavetia.contactsxpro.model.Contact;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

public final class DeleteContactsFragment extends ContactUpdateHelper implements LoaderManager.LoaderCallbacks<Object> {	

	/**
	 * Holds the last text acted on, so repeated afterTextChanged calls with unchanged text do
	 * nothing. It goes back to "" when the field is emptied.
	 */
	private String lastKeyword = "";
	protected AutoCompleteTextView keywordView = null;
	protected View rootView = null;	

	private String savedKeyword = null;
	private String savedFilter = null;	

	@Override
	public final void onCreate(final Bundle savedInstanceState){

		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

	}

	@Override
	public final View onCreateView(final LayoutInflater inflater,final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.delete_contacts, container,false);

		if (AppConstants.debugEnabled) {
			rootView.findViewById(R.id.baseLayout);
			rootView.findViewById(android.R.id.list);
			if ("2".equals(ContactsApplication.getInstance().getThemeType())) {
				getActivity();
				ContactsApplication.getInstance();
			} else {
				getActivity();
			}
		}

		setProgressLayout((LinearLayout) rootView.findViewById(R.id.linlaHeaderProgress));

		/***************Search related**************/

		notFoundText = (TextView) rootView.findViewById(R.id.notFoundText);
		setNotFoundView(notFoundText);

		keywordView = (AutoCompleteTextView) rootView.findViewById(R.id.keyword);

		// A threshold of 1 lets completion suggestions appear after a single character.
		keywordView.setThreshold(1);

		keywordView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text set by picking a completion is ignored here, so choosing a suggestion does
				// not start a second filter pass.
				if (keywordView.isPerformingCompletion()) {

					return;
				}

				final String keyword = keywordView.getText().toString();

				if (!lastKeyword.equals(keyword)) {

					if (!"".equals(keyword)){
						lastKeyword = keyword;

						// lastKeyword is updated before this check. So a keyword typed while
						// progressLayout is shown is not filtered until the text changes again.
						if (progressLayout == null
								|| progressLayout.getVisibility() == View.GONE) {
							// 入力されたキーワードで連絡先を絞り込む
							String str = lastKeyword;

							if (!TextUtils.isEmpty(str)) {
								if (listView != null) {
									// The index bar is hidden while results are filtered. The
									// empty-text branch restores it through setStateListener.
									listView.indexerVisible = false;
									listView.invalidate();
								}
							}

							// The filter always runs over the full contacts list, not the
							// currently shown one, so each new keyword starts from all contacts.
							List<Contact> list = ContactUtils.filterContacts(contacts,
									str, ContactsApplication.getInstance().matchMode,  firstSearchOption, secondSearchOption, thirdSearchOption,  fourthSearchOption, fifthSearchOption);

							// Both branches hand the result to the adapter, even when it is null
							// or empty. Only the "not found" text differs.
							if (list !=null && list.size() != 0) {
								notFoundText.setVisibility(View.GONE);
								adapter.setContacts(list);
							} else {
								notFoundText.setVisibility(View.VISIBLE);
								adapter.setContacts(list);
							}

							// Scrolls back to the top so the first match is visible.
							listView.setSelectionAfterHeaderView();

							return;

						}
					} else {
						// An empty field restores the section indexer, clears the search state and
						// shows the full list again.
						if (listView != null) {
							listView.setStateListener(sectionIndexer);
							listView.invalidate();
						}
						lastKeyword = "";

						clearSearch();
						adapter.setContacts(contacts);
					}

				}
			}
		});

		Button cancel = (Button) rootView.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearSelection();
				getActivity().finish();
			}
		});

		Button ok = (Button) rootView.findViewById(R.id.ok);

		// One contrast color is computed from themeColor and used for the text of both buttons.
		int buttonTextColor = ContactUtils.getContrastColor(themeColor);

		// Themes "0" and "1" use fixed drawables. Any other value tints the holo drawable with
		// themeColor, and SRC_IN keeps the drawable's alpha.
		if ("0".equals(ContactsApplication.getInstance().getThemeType())) {
			cancel.setBackgroundResource(R.drawable.selector_ok_button);
			ok.setBackgroundResource(R.drawable.selector_ok_button);
		} else if ("1".equals(ContactsApplication.getInstance().getThemeType())) {
			cancel.setBackgroundResource(R.drawable.selector_ok_button_pink);
			ok.setBackgroundResource(R.drawable.selector_ok_button_pink);
		} else {

			// Each button's drawable is fetched separately before it is tinted.
			Drawable cancelBase = ResourcesCompat.getDrawable(getResources(), R.drawable.btn_default_pressed_holo_dark,getActivity().getTheme());

			cancelBase.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
			ContactUtils.setViewBackground(cancel, cancelBase);

			getActivity();
			ContactUtils.setButtonColors(cancel, themeColor, buttonTextColor);

			Drawable okBase = ResourcesCompat.getDrawable(getResources(),R.drawable.btn_default_pressed_holo_dark,getActivity().getTheme());
			okBase.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
			ContactUtils.setViewBackground(ok, okBase);

			getActivity();
			ContactUtils.setButtonColors(ok, themeColor, buttonTextColor);

		}		

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

					if (contacts != null) {

						// チェックされた連絡先の削除操作をまとめる
						ArrayList<ContentProviderOperation> ops = new ArrayList<>();

						// The loop walks the full contacts list, so a checked contact hidden by
						// the current filter is still deleted. If nothing is checked, the batch is
						// empty.
						for (int i = 0; i < contacts.size(); i++) {

							if (contacts.get(i).checked) {
								ops.add(ContentProviderOperation.newDelete(Uri.parse(contacts.get(i).contactUri)).build());
							}
						
						}
						
						// The batch is passed as the task's parameter and applied in the
						// background.
						final ContactUpdateHelper.ContactUpdateTask cut = new ContactUpdateHelper.ContactUpdateTask(
								getActivity());
						cut.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ops);
					
					}

				// The activity finishes right after the task starts, without waiting for the
				// deletes. It also finishes when contacts is null.
				getActivity().finish();
				
			}
		});

		return rootView;

	}
	
	/**
	 * The DELETE_CONTACTS_FLAG argument marks this instance as the delete screen.
	 */
	public final static DeleteContactsFragment newInstance(){
		
		DeleteContactsFragment dcf = new DeleteContactsFragment();
		
		Bundle bundle = new Bundle();
		bundle.putBoolean("DELETE_CONTACTS_FLAG",true);
        dcf.setArguments(bundle);
        return dcf;

	}
	
	@Override
	public final void refreshList(){

		// Only restores the indexer listener and redraws. The data is not reloaded here.
		if (listView != null) {
			listView.setStateListener(sectionIndexer);
			listView.invalidate();
		}
		
	}

	@Override
	public final void reloadContacts(){

		// This takes the current app-wide list, which may be null; it opens with no ticks.
		contacts = ContactsApplication.getInstance().contactList;
		clearSelection();
		showContacts();
	}

	@Override
	public final Loader<Object> onCreateLoader(int arg0, Bundle arg1) {
		
		// No loader is created, and the other two callbacks are empty.
		return null;
	}

	@Override
	public final void onLoadFinished(Loader<Object> arg0, Object arg1) {
	}

	@Override
	public final void onLoaderReset(Loader<Object> arg0) {
	}

	@Override
	public final boolean isSearchLayoutVisible() {

		// Before onCreateView has inflated the layout, the search layout counts as not visible.
		if (rootView == null) {
			return false;
		}

		return ((RelativeLayout) rootView.findViewById(R.id.searchLayout)).getVisibility() == View.VISIBLE;
		
	}

}
