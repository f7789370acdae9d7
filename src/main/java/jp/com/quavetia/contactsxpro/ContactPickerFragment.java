/*
 * A search screen in picker mode that lets the user choose a contact, started through one of the
 * static factories that each put a purpose key into the argument bundle. onCreate sets picker mode
 * and reads the match mode preference. onCreateView either reuses the app-wide contact list or
 * starts ContactLoadTask, then applies theme colors and reads the arguments. If the search layout
 * is shown, it pre-fills and searches the input string. ContactLoadTask stores the loaded list and
 * sizes on the application object, refreshes the view, and starts one of the two index tasks,
 * which write the index maps back to the same shared object.
 */
package jp.com.quavetia.contactsxpro;

import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

import jp.com.quavetia.contactsxpro.model.Contact;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

/**
 * 連絡先選択用の検索フラグメント。
 */
public final class ContactPickerFragment extends SearchFragment {

	/**
	 * Read from the CONTACT_PICKER_SHIMEJI argument in onCreateView. Together with a non-empty
	 * inputString, it forces the search layout open and runs an initial search.
	 */
	private boolean shimejiPicker;
	private String inputString = null;
	/**
	 * Set once onCreateView starts a background load. While it is true, the initial search in
	 * onCreateView is skipped and left to ContactLoadTask.onPostExecute, so the search does not
	 * run before a list exists.
	 */
	private boolean pendingContactLoad = false;

	/**
	 * Each factory builds a fresh fragment whose bundle holds only the keys for its purpose, so a
	 * key not put here reads as false, null or 0 later.
	 */
	public final static ContactPickerFragment newInstanceForPhoneNumber(String phoneNumber) {

        ContactPickerFragment cpf = new ContactPickerFragment();

        Bundle bundle = new Bundle();
        bundle.putString("PHONE_NUMBER", phoneNumber);
        cpf.setArguments(bundle);

        return cpf;
	}
	
	public final static ContactPickerFragment newInstanceForEmail(String emailAddress){
		
		ContactPickerFragment cpf = new ContactPickerFragment();
		
		Bundle bundle = new Bundle();
        bundle.putString("EMAIL_ADDRESS", emailAddress);
        cpf.setArguments(bundle);

        return cpf;		
	}

	public final static ContactPickerFragment newInstanceForContactUri(Uri contactUri){
		// A null Uri is stored as an empty string, so the CONTACT_PICKER_URI key is always present
		// for this mode.
		String uri ="";
		if (contactUri !=null){
			uri = contactUri.toString();
		}
		ContactPickerFragment cpf = new ContactPickerFragment();
		
		Bundle bundle = new Bundle();
		bundle.putBoolean("CONTACT_PICKER", true);
        bundle.putString("CONTACT_PICKER_URI", uri);
        cpf.setArguments(bundle);

        return cpf;
    }

	public final static ContactPickerFragment newInstanceForShimeji(String inputString){
		
		ContactPickerFragment cpf = new ContactPickerFragment();
		
		Bundle bundle = new Bundle();
		bundle.putBoolean("CONTACT_PICKER_SHIMEJI", true);
		bundle.putString("INPUT_STRING", inputString);
        cpf.setArguments(bundle);

        return cpf;		
	}	
	
	public final static ContactPickerFragment newInstanceForShortcut(int position){
		ContactPickerFragment cpf = new ContactPickerFragment();
		
		Bundle bundle = new Bundle();
		bundle.putInt("CONTACT_PICKER_SHORTCUTX", position);
        cpf.setArguments(bundle);
        
        return cpf;
	}
	
	public final static ContactPickerFragment newInstanceForBlockCall (){

		ContactPickerFragment cpf = new ContactPickerFragment();
		
		Bundle bundle = new Bundle();
		bundle.putBoolean("pickBlockCallNumber",true);
        cpf.setArguments(bundle);

        return cpf;
		
	}
	
	public final static ContactPickerFragment newInstanceForCallTimer(){

		ContactPickerFragment cpf = new ContactPickerFragment();
		
		Bundle bundle = new Bundle();
		bundle.putBoolean("pickCallTimerNumber",true);
        cpf.setArguments(bundle);

        return cpf;
		
	}	
	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so prefs is normally already set when onCreateView
		// checks it again.
		pickerMode=true;
		if(prefs==null){
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}

        //検索設定を読み込む
        ContactsApplication.getInstance().matchMode =
            prefs.getString("searchFunction", "0");

	}
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// A null or empty shared list is treated alike and triggers a fresh load. A non-empty list
		// is shown at once through onRefresh.
		if (ContactsApplication.getInstance().contactList != null && !ContactsApplication.getInstance().contactList.isEmpty()) {
			contacts = ContactsApplication.getInstance().contactList;
			onRefresh();
		} else {
			pendingContactLoad = true;
			// THREAD_POOL_EXECUTOR runs the load alongside other AsyncTasks instead of queueing it
			// behind them on the default serial executor.
			new ContactLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		final View basiclayout = rootView.findViewById(R.id.baseLayout);
		if(prefs == null){
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}
		final String currentChoiceColor = prefs.getString("theme_color","0");
		ContactsApplication.getInstance().themeColor = currentChoiceColor;
		
		// Only theme "2" takes background, text and overlay colors from preferences. For example,
		// theme "0" gives a white background with black text and overlay. The accent color is read
		// the same way in both branches, and overlayColorEnabled is set only in this branch.
		if ("2".equals(currentChoiceColor)) {
			
			//装飾する
			basiclayout.setBackgroundColor(prefs.getInt("key_test_color3", Color.BLACK));

			ContactsApplication.getInstance().accentColor = prefs.getInt("key_test_color6", -13388315);

			textColor = prefs.getInt("key_test_color2", Color.WHITE);
			overlayColorEnabled = prefs.getBoolean("key_test_color5_enabled", true);
			overlayColor = prefs.getInt("key_test_color5", 1777857523);
		}else{
			//装飾をリセットする
			basiclayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

			ContactsApplication.getInstance().accentColor = prefs.getInt("key_test_color6", -13388315);

			textColor = Color.BLACK;
			overlayColor = Color.BLACK;
		}
		
		ContactsApplication.getInstance().showDivider = prefs.getBoolean("showDivider", false);

        // The arguments are read after the list setup, so the decision below sees this purpose's
        // flags. Without arguments the fields keep their defaults.
        if (getArguments() != null) {
			shimejiPicker = getArguments().getBoolean("CONTACT_PICKER_SHIMEJI");
            inputString = getArguments().getString("INPUT_STRING");
            pickBlockCallNumber = getArguments().getBoolean("pickBlockCallNumber");
            pickCallTimerNumber = getArguments().getBoolean("pickCallTimerNumber");
        }

		// The searchContactsIndex preference defaults to true, so the search layout opens unless
		// it is switched off. A shimeji pick with input opens it even when the preference is off.
		if (prefs.getBoolean("searchContactsIndex", true)
				|| (shimejiPicker && !TextUtils.isEmpty(inputString))) {
			showSearchLayout();

			if (!TextUtils.isEmpty(inputString)) {
				keywordView.setText(inputString);
				keywordView.setSelection(inputString.length());
				// When a load is pending, the same search is run from onPostExecute instead.
				if (!pendingContactLoad) {
					search(inputString);
				}
			}
		}

		return rootView;

	}
	
	@Override
	public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Item id 2 is the one handled in onOptionsItemSelected.
		menu.add(Menu.NONE, 2, 2, getString(R.string.popupSearchText));
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case 2:
				showSearchLayout();
				break;
			default:
				break;
		}
		// Returns true for every item, including ids other than 2, so the selection is reported as
		// consumed either way.
		return true;
	}
	
	/**
	 * Inner (non-static) so that onPostExecute can call the fragment's onRefresh and search.
	 * doInBackground calls getActivity from the worker thread.
	 */
	final class ContactLoadTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			return ContactUtils.getContacts(getActivity(), false, false, 0L, false, null);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {

			// The result map carries the list under "DATA" and the two list sizes under
			// "J_LIST_SIZE" and "O_LIST_SIZE", which the index tasks later read from the
			// application object.
			Map<String, Object> map = (Map<String, Object>) result;

			if (map != null) {

				if (ContactsApplication.getInstance() != null) {

					ContactsApplication.getInstance().contactList = (List<Contact>) map.get("DATA");
					ContactsApplication.getInstance().japaneseListSize = (Integer) map.get("J_LIST_SIZE");
					ContactsApplication.getInstance().otherListSize = (Integer) map.get("O_LIST_SIZE");

                    onRefresh();

					// 設定によって実行するインデックス作成タスクを分けている。
					if (ContactUtils.useFullIndex(ContactsApplication.getInstance().indexSetting)) {
						new FullIndexTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new IndexTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

				}

			} else {

				// A null result clears the shared list and refreshes, so the next onCreateView
				// starts a new load instead of reusing stale data.
				if (ContactsApplication.getInstance() != null) {
					ContactsApplication.getInstance().contactList = null;
					onRefresh();
				}

			}

			// Runs the search deferred by onCreateView, whether or not the load succeeded.
			if (shimejiPicker && !TextUtils.isEmpty(inputString)) {
				search(inputString);
			}
		}

	}

	/**
	 * Static, so it holds no reference to the fragment. It works only on the application object,
	 * builds the main and extra index maps, and always returns null.
	 */
	static final class FullIndexTask extends AsyncTask<Object, Object, Object> {

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {

			if (ContactsApplication.getInstance() != null &&
				ContactsApplication.getInstance() != null &&
				ContactsApplication.getInstance().contactList != null) {

				Map<String, Integer> m2 = ContactUtils.createIndexMapWithSizes(ContactsApplication.getInstance(), ContactsApplication.getInstance().contactList,
					ContactsApplication.getInstance().japaneseListSize, ContactsApplication.getInstance().otherListSize);

				Map<String, Integer> m3 = ContactUtils.createExtraIndexMap(ContactsApplication.getInstance(), ContactsApplication.getInstance().contactList);

				// Both maps are assigned together only after both have been built.
				if (ContactsApplication.getInstance() != null) {
					ContactsApplication.getInstance().indexMap = m2;
					ContactsApplication.getInstance().extraIndexMap = m3;
				}
			}

			return null;
		}
	}

	/**
	 * Builds only indexMap and leaves extraIndexMap as it was, which is the difference from
	 * FullIndexTask.
	 */
	static final class IndexTask extends AsyncTask<Object, Object, Object> {

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {

			if (ContactsApplication.getInstance() != null && ContactsApplication.getInstance() != null
					&& ContactsApplication.getInstance().contactList != null) {

				Map<String, Integer> m = ContactUtils.createIndexMapWithSizes(ContactsApplication.getInstance(), ContactsApplication.getInstance().contactList, ContactsApplication.getInstance().japaneseListSize, ContactsApplication.getInstance().otherListSize);

				if (ContactsApplication.getInstance() != null) {
					ContactsApplication.getInstance().indexMap = m;
				}

			}
			return null;
		}
	}
}
