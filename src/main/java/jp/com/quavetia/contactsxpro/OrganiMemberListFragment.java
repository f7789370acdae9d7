/*
 * Shows the members passed in as arguments in a searchable, indexed list. onCreate hands the list
 * to a background task that builds sort keys, reorders the list and computes index positions. The
 * task's callback stores these in fields that the inner ContactAdapter reads, then hides the
 * progress layout that onActivityCreated showed. Text typed into the keyword field runs
 * filterContacts, which records match ranges on each Contact2 so getView can highlight them, and
 * gives the adapter only the matches; clearing the field restores the full list. A menu item
 * queries the contacts provider for every member's e-mail address and passes them to a mail
 * intent.
 */
package jp.com.quavetia.contactsxpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.com.quavetia.common.view.IndexableListView;
import jp.com.quavetia.common.view.MLRoundedImageView;
import jp.com.quavetia.contactsxpro.loader.ContactLoader;
import jp.com.quavetia.contactsxpro.loader.ImageLoader;
import jp.com.quavetia.contactsxpro.model.Contact2;
import jp.com.quavetia.contactsxpro.model.SectionIndex;
import jp.com.quavetia.contactsxpro.util.ContactUtils;
import jp.com.quavetia.contactsxpro.util.GestureHandler;
import jp.com.quavetia.contactsxpro.util.KanaCharMatcher;

/**
 * The inner adapter reads this fragment's fields directly, so fonts, colours, padding and loaders
 * must be set up before rows are drawn.
 */
public final class OrganiMemberListFragment extends EmptyListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ScrollCallbacks
{
    /**
     * Static, so the last scroll offset is shared by every instance of this fragment and outlives
     * any one of them; onScrollChanged writes it and passes it on.
     */
    private static int savedScrollY;
    private ContactsApplication app = null;
    private SharedPreferences preferences;
    private int textColor = 0;
    private int fontSize = 0;
    /**
     * A long because it holds Math.round of a double; for the default font size 18 it is
     * round(11.88) = 12.
     */
    private long subFontSize = 0;
    private boolean dividerEnabled = true;
    private int dividerColor = 0;
    private ContactLoader contactLoader = null;
    /**
     * Full member list in sorted order; null until a task callback assigns it, and never replaced
     * by search results, which go only to the adapter.
     */
    private ArrayList<Contact2> contacts = null;
    private ContactAdapter adapter;
    private boolean showPhoto = false;
    private ImageLoader photoLoader = null;
    private String defaultPicture = "0";
    private boolean largeListSize = false;
    /**
     * Index character to list position, filled by the kana sort task's callback and looked up by
     * getPositionForSection.
     */
    private Map<String, Integer> sectionPositions = null;
    /**
     * Kana character to first list position, computed by initSectionOffsets and read by
     * sectionToPosition.
     */
    private Map<String, Integer> sectionOffsets = null;
    private AutoCompleteTextView keywordView = null;
    /**
     * Last keyword applied; the text watcher compares new input against it to ignore repeated
     * events.
     */
    private String keyword = "";
    /**
     * The value "1" means the indexer sits on the left, and it is the only value getView adds
     * padding for.
     */
    private String indexerPosition = null;
    private int basePadding = 0;
    private int indexerWidth = 0;
    private boolean circleImage = false;
    /**
     * Holds a resource id only until onCreate replaces it with the stored colour or the resource's
     * integer value.
     */
    private int defaultColor = R.integer.default_profile_color_gray;
    private View rootView = null;
    private Toolbar toolbar = null;
    private LinearLayout progressLayout = null;
    private IndexableListView listView;
    private String companyName;
    /**
     * The host activity when it implements GestureHandler.StateListener, otherwise null; it is
     * given to the list view each time the full list is shown.
     */
    private GestureHandler.StateListener listHost;
    private TextView notFoundText = null;

    /**
     * Stores the list and company name in the arguments bundle under the keys onCreate reads back,
     * so the framework can re-create the fragment with them.
     */
    public static OrganiMemberListFragment newInstance(ArrayList<Contact2> contacts, String CompanyName)
    {
    	OrganiMemberListFragment fragment = new OrganiMemberListFragment();
    	Bundle args = new Bundle();
    	args.putSerializable("NAME_BEAN_LIST", contacts);
    	args.putString("COMPANY_NAME", CompanyName);
    	fragment.setArguments(args);
    	return fragment;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトルバーにオプションメニューを登録
		setHasOptionsMenu(true);

		// アプリケーション変数初期化
		this.app = ((ContactsApplication) getActivity().getApplication());

		// 共通設定取得
		this.preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// 写真表示有無
		this.showPhoto = this.preferences.getBoolean("dispPhoto", true);

		// デフォルトのアイコン画像選択
		this.defaultPicture = this.preferences.getString("defaultPicture", "0");

		// リストサイズ設定
		this.largeListSize = this.preferences.getBoolean("listSize", false);

		// アイコン画像選択
		this.circleImage = this.preferences.getBoolean("imageCircle", false);

		// デフォルトのプロフィール色設定
		this.defaultColor = this.preferences.getInt("key_test_color7",
				getResources().getInteger(R.integer.default_profile_color_gray));
		
		// 引数から各オブジェクトの取得
		ArrayList<Contact2> contacts = (ArrayList<Contact2>)getArguments().getSerializable("NAME_BEAN_LIST");
		companyName = getArguments().getString("COMPANY_NAME");
		

		// The locale decides the index style. The kana branch stores section positions and offsets
		// from the result, while the other branch takes only the sorted list.
		if (ContactUtils.isJapaneseLocale(app.indexLanguage)) {
			ContactsSortTask contactSortTask = new ContactsSortTask();

			// ContactsSortTaskのコールバック設定
			contactSortTask.listener = new ContactsSortTask.OnSortedListener() {
				@Override
				public void onLoaded(SectionIndex result) {
					// A null result means no application instance was available in the background
					// step; the list then stays empty and the progress layout stays visible.
					if (result != null) {
						OrganiMemberListFragment.this.contacts = result.contacts;

						// 初期化
						OrganiMemberListFragment.this.sectionPositions = result.sectionPositions;
						OrganiMemberListFragment.this.sectionOffsets = result.sectionOffsets;

						// setContacts calls notifyDataSetChanged, so the rows redraw in sorted
						// order.
						OrganiMemberListFragment.this.adapter
								.setContacts(OrganiMemberListFragment.this.contacts);
						OrganiMemberListFragment.this.listView
								.setStateListener(OrganiMemberListFragment.this.listHost);
						OrganiMemberListFragment.this.listView.requestLayout();

						// 読み込みダイアログを閉じる
						if (OrganiMemberListFragment.this.progressLayout != null) {
							OrganiMemberListFragment.this.progressLayout
									.setVisibility(View.GONE);
						}
					}
				}
			};
			// The task sorts this list in place and returns this same SectionIndex with its fields
			// filled.
			SectionIndex param = new SectionIndex();
			param.contacts = contacts;
			contactSortTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
		} else {
			ContactsLoadTask contactsLoadTask = new ContactsLoadTask();
			// ContactsLoadTaskのコールバック設定
			contactsLoadTask.listener = new ContactsLoadTask.OnContactsLoadedListener() {
						@Override
						public void onLoaded(SectionIndex result) {
							// ここからコールバック
							OrganiMemberListFragment.this.contacts = result.contacts;
							OrganiMemberListFragment.this.adapter
									.setContacts(OrganiMemberListFragment.this.contacts);
							OrganiMemberListFragment.this.listView
									.setStateListener(OrganiMemberListFragment.this.listHost);
							OrganiMemberListFragment.this.listView
									.requestLayout();

							// 読み込みダイアログを閉じる
							if (OrganiMemberListFragment.this.progressLayout != null) {
								OrganiMemberListFragment.this.progressLayout
										.setVisibility(View.GONE);
							}
						}
					};
			SectionIndex param = new SectionIndex();
			param.contacts = contacts;
			contactsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
		}

		// The adapter is created after the task starts, with this.contacts still null.
		// onPostExecute runs on the main thread, so the callback cannot run before onCreate
		// returns and adapter is assigned.
		Context applicationContext = ContactsApplication.getInstance();
		this.adapter = new ContactAdapter(applicationContext, this.contacts);

		this.basePadding = ContactUtils
				.dpToPx(getActivity() /* context */, 10 /* dp */);

		// インデクサーサイズ設定
		String indexerSize = this.preferences.getString("indexerSize", "1");
		// Values other than 0, 1 and 2 leave indexerWidth at 0.
		if ("0".equals(indexerSize)) {
			// 小
			this.indexerWidth = ContactUtils.dpToPx(getActivity(), 35 /* dp */);
		} else if ("1".equals(indexerSize)) {
			// 中
			this.indexerWidth = ContactUtils.dpToPx(getActivity(), 45 /* dp */);
		} else if ("2".equals(indexerSize)) {
			// 大
			this.indexerWidth = ContactUtils.dpToPx(getActivity(), 55 /* dp */);
		}
		// 写真表示ならロードシーケンシャル設定
		if (this.showPhoto) {
			// 画像サイズ算出
	        
	        TypedValue typedValue = new TypedValue();
			getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
			
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			// The theme's preferred row height, converted to pixels with the display metrics,
			// becomes the decode size for contact thumbnails.
			int imageSize = (int)typedValue.getDimension(metrics);
			
			// イメージローダーの準備
			this.photoLoader = new ImageLoader(getActivity()/* context */, imageSize/* imageSize */) {
				@Override
				public Bitmap processBitmap(Object data) {
					// Once the fragment is detached no bitmap is produced, so a load that finishes
					// late does not reach for a missing activity.
					if (OrganiMemberListFragment.this.isAdded()
							&& (OrganiMemberListFragment.this.getActivity() != null)) {
						String selectedUri = (String) data;
						Bitmap photo = ContactUtils.loadContactPhoto(OrganiMemberListFragment.this.getActivity(), selectedUri, this.imageSize);
						return photo;
					} else {
						return null;
					}
				}
			};
			// デフォルトのアイコン画像選択
			if ("0".equals(this.defaultPicture)) {
				// Other defaultPicture values set no loading image here; value 2 is handled per
				// row in getView.
				this.photoLoader
						.setLoadingImage(R.drawable.ic_contact_picture_holo_light_small);
			} else if ("1".equals(this.defaultPicture)) {
				this.photoLoader
						.setLoadingImage(R.drawable.ic_contact_picture_holo_dark_small);
			}
			this.photoLoader.fadeIn = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// ビューの適用
		this.rootView = inflater.inflate(R.layout.organi_list_member,
				container, false);

		this.toolbar = (Toolbar) this.rootView.findViewById(R.id.toolbar);
		ContactUtils.setupToolbar(getActivity(), this.toolbar, null);

		((AppCompatActivity) getActivity()).setSupportActionBar(this.toolbar);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(companyName);
		ContactUtils.setTransitionName(ContactUtils.getToolbarTitleView(this.toolbar),
				getString(R.string.trans_name5));

        if (AppConstants.debugEnabled) {
            View backgroundLayout = this.rootView.findViewById(R.id.baseLayout);
            View listView = this.rootView.findViewById(android.R.id.list);
            if ("2".equals(this.app.getThemeType())) {
            	getActivity();
            	
            } else {
            	getActivity();
            }
        }

		// 設定取得
		this.fontSize = this.preferences.getInt("fontsize", 18);
		this.subFontSize = Math.round(this.fontSize * 0.66d);
		this.indexerPosition = this.preferences
				.getString("indexerPosition", "0");

		// テーマ別の色設定を取得
		if ("2".equals(this.app.getThemeType())) {
			// Theme 2 takes text and divider colours from preferences, with fixed defaults when
			// they are unset; every other theme uses black for both.
			this.textColor = this.preferences.getInt("key_test_color2", Color.WHITE);
			this.dividerEnabled = this.preferences.getBoolean(
					"key_test_color5_enabled", true);
			this.dividerColor = this.preferences.getInt("key_test_color5",
					1777857523 /* 69F7F3F3 */);
		} else {
			this.textColor = Color.BLACK;
			this.dividerColor = Color.BLACK;
		}

		RelativeLayout baseLayout = (RelativeLayout) this.rootView
				.findViewById(R.id.baseLayout);

		// The first two tests follow from the third, so only theme 2 gets the custom background
		// colour; every other theme gets white.
		if (!"0".equals(this.app.getThemeType())
				&& !"1".equals(this.app.getThemeType())
				&& "2".equals(this.app.getThemeType())) {
			// カスタムの背景色指定
			baseLayout.setBackgroundColor(this.app.backgroundColor);
		} else {
			baseLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.white));
		}

		this.progressLayout = (LinearLayout) this.rootView
				.findViewById(R.id.linlaHeaderProgress);

		this.notFoundText = (TextView) this.rootView.findViewById(R.id.notFoundText);

		TextView noGroupText = this.notFoundText;
		if ("2".equals(this.app.getThemeType())) {
			noGroupText.setTextColor(this.textColor);
		} else {
			noGroupText.setTextColor(Color.BLACK);
		}

		// キーワード入力
		this.keywordView = (AutoCompleteTextView) this.rootView
				.findViewById(R.id.keyword);
		// 入力が始まるために必要な文字数を指定
		this.keywordView.setThreshold(1);
		this.keywordView.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Text inserted by picking a completion is ignored.
				if (OrganiMemberListFragment.this.keywordView
						.isPerformingCompletion()) {
					return;
				}
				String text = OrganiMemberListFragment.this.keywordView.getText()
						.toString();
				if (OrganiMemberListFragment.this.keyword.equals(text)) {
					// 前回から変更がなければ何もしない
					return;
				}
				// 全件表示に戻す場合リストをリセット
				if ("".equals(text)) {
					// listView is assigned in onActivityCreated, so it can still be null if the
					// field changes before then.
					if (OrganiMemberListFragment.this.listView != null) {
						OrganiMemberListFragment.this.listView
								.setStateListener(OrganiMemberListFragment.this.listHost);
						OrganiMemberListFragment.this.listView.invalidate();
					}

					OrganiMemberListFragment.this.keyword = "";
					// Match ranges must be zeroed before the full list is shown again, or getView
					// would still highlight the last search.
					OrganiMemberListFragment.this.clearMatches();
					OrganiMemberListFragment.this.adapter
							.setContacts(OrganiMemberListFragment.this.contacts);
					OrganiMemberListFragment.this.notFoundText.setVisibility(View.GONE);
					return;
				}

				OrganiMemberListFragment.this.keyword = text;

				// While the progress layout is visible the load has not finished, so the keyword
				// is only remembered; the search button can apply it later.
				if (OrganiMemberListFragment.this.progressLayout == null
						|| OrganiMemberListFragment.this.progressLayout.getVisibility() == View.GONE) {
					OrganiMemberListFragment.this.filterContacts();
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

		ImageView deleteBtn = (ImageView) this.rootView
				.findViewById(R.id.delete);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text also goes through the watcher's reset branch; clearMatches then
				// clears the highlights once more.
				OrganiMemberListFragment.this.keywordView.setText("");
				OrganiMemberListFragment.this.clearMatches();
			}
		});

		ImageView searchBtn = (ImageView) this.rootView
				.findViewById(R.id.searchButton);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Filters with the stored keyword, without the watcher's loading check.
				OrganiMemberListFragment.this.filterContacts();
			}
		});

		return this.rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Stays visible until a task callback hides it; the text watcher treats a visible layout
		// as loading still in progress.
		this.progressLayout.setVisibility(View.VISIBLE);

		// The adapter's list is still null here, so the list is empty until the task callback
		// calls setContacts.
		setListAdapter(this.adapter);
		getListView().setOnItemClickListener(this);
		getListView().setOnItemLongClickListener(this);
		// The layout's list view must be an IndexableListView, or this cast throws.
		this.listView = (IndexableListView) getListView();

        this.listView.setFastScrollEnabled(true);

		this.listView.setScrollViewCallbacks(this);
		
		
		// Other themes, or theme 2 with the divider turned off, keep the list view's default
		// divider.
		if ("2".equals(this.app.getThemeType())
				&& this.dividerEnabled) {
			this.listView.setDivider(new ColorDrawable(this.dividerColor));
			this.listView.setDividerHeight(1); // setDividerで色が設定されるので1で大丈夫
		}
	}

	
	
	@Override
    public void onScrollChanged(int scrollY) {
		if (this.listView != null) {
			// The current offset is read before the toolbar update, so updateToolbarOnScroll
			// receives the offset just taken from the list view as its second value.
			this.savedScrollY = listView.getCurrentScrollY();
		}
		
		// Toolbar hiding is an application-wide setting, checked on every scroll event.
		if(ContactsApplication.getInstance().hideToolbarOnScroll) {
			ContactUtils.updateToolbarOnScroll((AppCompatActivity)getActivity(), scrollY, this.savedScrollY);
		}
    }


	/**
	 * メールの宛先指定のIntentに対して宛先に指定するメールアドレスを文字列配列にして返す
	 * 
	 * @param contacts
	 *            連絡先リスト
	 * @return メールアドレス配列
	 */
	private String[] queryEmailAddresses(ArrayList<Contact2> contacts) {

		String[] emailAddresses = null;

		Uri emailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

		String emailTerm = ContactsContract.CommonDataKinds.Email.LOOKUP_KEY;
		Cursor emailCursor = null;

		String[] emailQuery = new String[] {
				ContactsContract.CommonDataKinds.Email.LOOKUP_KEY,
				ContactsContract.CommonDataKinds.Email.ADDRESS };

		// Builds one placeholder per contact followed by the MIME type test. For three contacts
		// the selection is (k=? OR k=? OR k=?) AND mimetype=? with four arguments, where k is the
		// lookup-key column.
		StringBuilder conditionBuilder = new StringBuilder();
		conditionBuilder.append("(");
		for (int i = 0; i < contacts.size(); i++) {
			if (i != (contacts.size() - 1) /* 最後以外 */) {
				conditionBuilder.append(emailTerm + "=? OR ");
			} else {
				conditionBuilder.append(emailTerm + "=?)" + " AND "
						+ ContactsContract.Data.MIMETYPE + "=?");
			}
		}

		String[] emailArgs = new String[contacts.size() + 1];

		for (int i = 0; i < contacts.size(); i++) {
			emailArgs[i] = String.valueOf(contacts.get(i).lookupKey);
		}
		// The last argument limits the rows to e-mail data.
		emailArgs[contacts.size()] = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;

		emailCursor = getActivity().getContentResolver().query(emailUri,
				emailQuery, conditionBuilder.toString(), emailArgs,
				null /* sortOrder */);

		if (emailCursor != null) {
			// The array is sized by row count, not contact count, so a contact with several
			// addresses adds several entries and a contact with none adds nothing.
			emailAddresses = new String[emailCursor.getCount()];

			try {
				// LOOKUP | ADDRESS の2DIMのみ
				while (emailCursor.moveToNext()) {
					// Column 1 is ADDRESS, the second entry of the projection; the cursor position
					// gives the array slot.
					emailAddresses[emailCursor.getPosition()] = emailCursor
							.getString(1); // this row of email address
				}
			} finally {
				emailCursor.close();
			}
		}

		// Null when the query returns no cursor.
		return emailAddresses;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Both overloads can run during one attach; the opposite version checks make only one of
		// them bind the host.
		if (ContactUtils.isMarshmallowOrLater()) {
			bindListHost(activity);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!ContactUtils.isMarshmallowOrLater()) {
			bindListHost(activity);
		}
	}

	private void bindListHost(Context context) {
		try {
			// A host that does not implement the listener is accepted, leaving listHost null.
			this.listHost = ((GestureHandler.StateListener) context);
		} catch (ClassCastException e) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// adapter.items is the list currently shown, so during a search the position refers to the
		// filtered results.
		Contact2 contact = this.adapter.items.get(position);
		// The row icon is the shared element, matching the transition name that getView sets on
		// it.
		ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view.findViewById(android.R.id.icon), getString(R.string.trans_name));
        Intent intent = new Intent(getActivity(),jp.com.quavetia.contactsxpro.ContactDetailActivity.class);
        intent.putExtra("URI", contact.contactUri);
        ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
	}

	@Override
	public void onPause() {
		super.onPause();

		// photoLoader exists only when photos are shown, so this check also avoids a null loader.
		if (this.showPhoto)
			this.photoLoader.setPauseWork(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 1 is the id that onOptionsItemSelected handles.
		menu.add(0, 1, 2,
				getString(R.string.popupGroupMailText));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:

			// Before a task callback has set the list there is nobody to mail.
			if (this.contacts == null) {
				break;
			}
			// Mails the full member list, not the current search results.
			String[] emailAddresses = queryEmailAddresses(this.contacts);
			ContactUtils.sendEmail(getActivity(), emailAddresses);
			break;
		}

		// Returns true for every item, including ids this fragment did not add.
		return true;
	}

	// 検索結果のハイライト位置をリセット
	private void clearMatches() {
		// getView highlights a field only when its end offset is above 0, so zeroing the offsets
		// removes every highlight.
		if (this.contacts != null) {
			for (int i = 0; i < this.contacts.size(); i++) {
				Contact2 contact = this.contacts.get(i);
				contact.nameMatchStart = 0;
				contact.nameMatchEnd = 0;
				contact.phoneticMatchStart = 0;
				contact.phoneticMatchEnd = 0;
				contact.departmentMatchStart = 0;
				contact.departmentMatchEnd = 0;
			}
		}
	}

	/**
	 * Tries the name first, then the reading, then department and title, and stops at the first
	 * field that matches. Each contact is added at most once, and only that field's range is
	 * recorded.
	 */
	private void filterContacts() {
		clearMatches();
		List<Contact2> contacts = this.contacts;
		if (!TextUtils.isEmpty(this.keyword)
				&& (this.listView != null)) {
			// Hiding the indexer also makes getView drop the extra left padding on rows.
			this.listView.indexerVisible = false;
			this.listView.invalidate();
		}
		List<Contact2> matchedContacts = null;
		String matchMode = this.app.matchMode;
		//
		if (contacts != null) {
			matchedContacts = new ArrayList<Contact2>();
			String normalizedKeyword = ContactUtils.normalizeForSearch(this.keyword);
			int i = 0;
			int size = contacts.size();

			while (i < size) {
				String normalizedName = ContactUtils.normalizeForSearch(ContactUtils
						.formatName(contacts.get(i).displayName));
				// Example: a normalized name "xyab" with keyword "ab" gives a start of 2 and an
				// exclusive end of 4.
				int nameStart = normalizedName.indexOf(normalizedKeyword);
				if (nameStart >= 0) {
					contacts.get(i).nameMatchStart = nameStart;
					// + 1 しないこと。substring時に境界を含むため
					contacts.get(i).nameMatchEnd = (nameStart + normalizedKeyword.length());
					matchedContacts.add(contacts.get(i));
				} else {
					String phoneticName = ((contacts.get(i).phoneticFamilyName != null) ? contacts
							.get(i).phoneticFamilyName : "")
							+ ((contacts.get(i).phoneticGivenName != null) ? contacts.get(i).phoneticGivenName
									: "");
					int phoneticStart = !TextUtils.isEmpty(phoneticName) ? ContactUtils
							.normalizeForSearch(phoneticName).indexOf(normalizedKeyword)
							: -1;

					// Match mode 1 accepts the reading only when it starts with the keyword, and
					// mode 0 accepts the keyword anywhere in it; any other mode never matches on
					// the reading.
					if (((contacts != null)
							&& "1".equals(matchMode) && phoneticStart == 0)
							|| (("0".equals(matchMode)) && (phoneticStart != -1))) {
						contacts.get(i).phoneticMatchStart = phoneticStart;
						// + 1 しないこと。substring時に境界を含むため
						contacts.get(i).phoneticMatchEnd = (phoneticStart + normalizedKeyword
								.length());
						matchedContacts.add(contacts.get(i));
					} else {
						String department = contacts.get(i).department != null ? contacts
								.get(i).department : "";
						String departmentAndTitle = department
								+ (contacts.get(i).title != null ? contacts
										.get(i).title : "");
						// Department and title are joined without a separator, so a keyword can
						// match across the join.
						int departmentStart = !TextUtils.isEmpty(departmentAndTitle) ? ContactUtils
								.normalizeForSearch(departmentAndTitle)
								.indexOf(normalizedKeyword) : -1;

						if (departmentStart != -1) {
							contacts.get(i).departmentMatchStart = departmentStart;
							// + 1 しないこと。substring時に境界を含むため
							contacts.get(i).departmentMatchEnd = departmentStart + normalizedKeyword
									.length();
							matchedContacts.add(contacts.get(i));
						}
					}
				}
				++i;
			}
			// 入力されたキーワードがマッチした位置を基準に並び替えする
			Collections.sort(matchedContacts, new MatchEndComparator());
		}

		// Only name matches have a nonzero nameMatchEnd, so after the sort the reading and
		// department matches come first; ties keep list order because Collections.sort is stable.
		// An empty result still replaces the adapter's list, leaving the list blank behind
		// notFoundText.
		if ((matchedContacts == null) || (matchedContacts.size() == 0)) {
			this.notFoundText.setVisibility(View.VISIBLE);
			this.adapter.setContacts(matchedContacts);
		} else {
			this.notFoundText.setVisibility(View.GONE);
			this.adapter.setContacts(matchedContacts);
		}

		// Scrolls back to the top so each new result set starts at its first row.
		this.listView.setSelectionAfterHeaderView();
	}

	/**
	 * ソートキーを設定し、和・その他・英の順に並び替える
	 */
	static Map<String, Object> sortContacts(Context context, List<Contact2> contacts) {
		for (int i = 0; i < contacts.size(); i++) {
			Contact2 contact = contacts.get(i);
			StringBuilder builder = new StringBuilder();
			if (contact.phoneticFamilyName != null) {
				builder.append(contact.phoneticFamilyName);
			}
			if (contact.phoneticGivenName != null) {
				builder.append(contact.phoneticGivenName);
			}
			// 読み仮名が無ければ表示名から空白を除いて使う
			if (builder.length() == 0 && !TextUtils.isEmpty(contact.displayName)) {
				builder.append(contact.displayName.replaceAll(" ", "").replaceAll("\u3000", ""));
			}
			// Upper-casing with the context locale makes letter keys compare by letter regardless
			// of case.
			contact.sortKey = ContactUtils.convertToSortKey(ContactUtils.normalizeForSearch(builder.toString()))
					.toUpperCase(ContactUtils.getLocale(context));
			contact.sortKeyGroup = ContactUtils.getSectionIndex(contact.sortKey);
		}

		// Splits the list into three blocks by the key's first character. After both removeAll
		// calls, contacts holds only keys that are neither alphabetic nor Japanese, including null
		// and empty keys.
		List<Contact2> alphabetContacts = new ArrayList<Contact2>();
		for (int i = 0; i < contacts.size(); i++) {
			if (contacts != null && contacts.get(i).sortKey != null
					&& !TextUtils.isEmpty(contacts.get(i).sortKey)
					&& ContactUtils.isAlphabet(contacts.get(i).sortKey.charAt(0))) {
				alphabetContacts.add(contacts.get(i));
			}
		}
		contacts.removeAll(alphabetContacts);
		Collections.sort(alphabetContacts, new SortKeyComparator());

		List<Contact2> japaneseContacts = new ArrayList<Contact2>();
		for (int i = 0; i < contacts.size(); i++) {
			if (contacts != null && contacts.get(i).sortKey != null
					&& !TextUtils.isEmpty(contacts.get(i).sortKey)
					&& ContactUtils.isJapaneseChar(contacts.get(i).sortKey.charAt(0))) {
				japaneseContacts.add(contacts.get(i));
			}
		}
		contacts.removeAll(japaneseContacts);
		int japaneseSize = japaneseContacts.size();
		Collections.sort(japaneseContacts, new KanaSortKeyComparator());

		int otherSize = contacts.size();
		Collections.sort(contacts, new OtherSortKeyComparator());

		// The list passed in is rebuilt in place as Japanese block, other block, alphabet block.
		// Example: keys B, か, 1 give [か, 1, B] with J_LIST_SIZE 1 and O_LIST_SIZE 1.
		contacts.addAll(0, japaneseContacts);
		contacts.addAll(alphabetContacts);

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("DATA", contacts);
		// The two sizes give the start of the other block (japaneseSize) and of the alphabet block
		// (japaneseSize + otherSize) for initKanaSectionPositions.
		result.put("J_LIST_SIZE", japaneseSize);
		result.put("O_LIST_SIZE", otherSize);
		return result;
	}

	/**
	 * 五十音インデックスの各文字に対応するリスト位置を求める
	 */
	static Map<String, Integer> initKanaSectionPositions(Context context, List<Contact2> contacts,
			int japaneseSize, int otherSize) {
		Map<String, Integer> positions = new HashMap<String, Integer>();
		int i = 0;
		// Positions are visited in ascending order and an entry is never overwritten, so each
		// section keeps its first matching position.
		for (int position = 0; position < contacts.size(); position++) {
			Contact2 contact = contacts.get(position);
			if (!TextUtils.isEmpty(contact.sortKey)) {
				for (int j = 0; j < 10; j++) {
					char firstChar = contact.sortKey.charAt(0);
					String first = String.valueOf(firstChar);
					char sectionChar = "\u3042\u304b\u3055\u305f\u306a\u306f\u307e\u3084\u3089\u308f\u4ed6\u82f1".charAt(j);
					// A contact counts only when its key starts with one of the section string's
					// characters and KanaCharMatcher pairs that character with the section; only
					// the first ten sections are searched here.
					if (!positions.containsKey(first) && !positions.containsKey(String.valueOf(sectionChar))
							&& "\u3042\u304b\u3055\u305f\u306a\u306f\u307e\u3084\u3089\u308f\u4ed6\u82f1".indexOf(first)
							!= -1 && KanaCharMatcher.matches(context, firstChar, sectionChar)) {
						positions.put(String.valueOf(sectionChar), position);
					}
				}
			}
		}
		// 該当者のいない行は -99
		for (; i < 10; i++) {
			String section = String.valueOf("\u3042\u304b\u3055\u305f\u306a\u306f\u307e\u3084\u3089\u308f\u4ed6\u82f1"
					.charAt(i));
			if (!positions.containsKey(section)) {
				positions.put(section, -99);
			}
		}
		// The last two section characters are not searched; they point to the starts of the other
		// block and the alphabet block. Example: 5 Japanese and 2 other contacts give 5 and 7.
		positions.put("\u4ed6", japaneseSize);
		positions.put("\u82f1", japaneseSize + otherSize);
		return positions;
	}

	/**
	 * 文字グループの各文字に対応するリスト位置を求める
	 */
	static Map<String, Integer> initSectionOffsets(Context context, List<Contact2> contacts) {
		Map<String, Integer> offsets = new HashMap<String, Integer>();
		for (int position = 0; position < contacts.size(); position++) {
			Contact2 contact = contacts.get(position);
			if (!TextUtils.isEmpty(contact.sortKey)) {
				// Each group in AppConstants.kanaRows is searched for the key's first character.
				// Characters with no contact get no entry, and sectionToPosition then returns -1.
				for (int group = 0; group < AppConstants.kanaRows.length; group++) {
					char firstChar = contact.sortKey.charAt(0);
					String first = String.valueOf(firstChar);
					for (int j = 0; j < AppConstants.kanaRows[group].length(); j++) {
						char sectionChar = AppConstants.kanaRows[group].charAt(j);
						if (!offsets.containsKey(String.valueOf(firstChar)) && !offsets.containsKey(String.valueOf(sectionChar))
								&& AppConstants.kanaRows[group].indexOf(first) != -1
								&& KanaCharMatcher.matches(context, firstChar, sectionChar)) {
							offsets.put(String.valueOf(sectionChar), position);
						}
					}
				}
			}
		}
		return offsets;
	}

	/**
	 * アルファベットインデックスの各文字に対応するリスト位置を求める
	 */
	static Map<String, Integer> initSectionPositions(Context context, List<Contact2> contacts) {
		Map<String, Integer> positions = new HashMap<String, Integer>();
		for (int position = 0; position < contacts.size(); position++) {
			Contact2 contact = contacts.get(position);
			if (!TextUtils.isEmpty(contact.sortKey)) {
				// Index 0 of the section string is skipped; that character is mapped to 0 below,
				// so it always jumps to the top.
				for (int j = 1; j < 27; j++) {
					char firstChar = contact.sortKey.charAt(0);
					String first = String.valueOf(firstChar);
					char sectionChar = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(j);
					if (!positions.containsKey(first) && !positions.containsKey(String.valueOf(sectionChar))
							&& "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(first) != -1
							&& KanaCharMatcher.matches(context, firstChar, sectionChar)) {
						positions.put(String.valueOf(sectionChar), position);
					}
				}
			}
		}
		positions.put("#", 0);
		return positions;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning false leaves the long press unconsumed.
		return false;
	}
	
	/**
	 * Background sort for the alphabetic index. doInBackground reorders the list, computes letter
	 * positions and returns the same SectionIndex it was given; onPostExecute passes that result
	 * to the listener on the main thread.
	 */
	static final class ContactsLoadTask extends AsyncTask<SectionIndex, Object, SectionIndex>
    {
          interface OnContactsLoadedListener
          {
                void onLoaded(SectionIndex dataList);
          }
          
          OnContactsLoadedListener listener;
          
          @Override
          protected SectionIndex doInBackground(SectionIndex... params)
          {
                // Without an application instance there is no Context for sorting, so null is
                // returned.
                if (ContactsApplication.getInstance() != null)
                {
                        SectionIndex result = params[0];

                        if (result != null)
                        {
                   			ArrayList<Contact2> data = result.contacts;
               				if (data != null) {
               					// ソート処理
               					result.contacts = (ArrayList<Contact2>) sortContacts(
               							ContactsApplication.getInstance(), data).get("DATA");
               	               	// data is the list that sortContacts reordered in place, so
               	               	// positions are computed on the sorted order.
               	               	result.sectionPositions = initSectionPositions(ContactsApplication.getInstance(), data);
               				}
                        }

                        return result;
                }

                return null;
          }

          @Override
          protected void onPostExecute(SectionIndex result)
          {
                if (this.listener != null)
                {
                        this.listener.onLoaded(result);
                }
          }
  	}

	/**
	 * Same flow as ContactsLoadTask, but it computes kana positions from the block sizes that
	 * sortContacts returns, plus kana offsets.
	 */
	static final class ContactsSortTask extends AsyncTask<SectionIndex, Object, SectionIndex>
    {
          interface OnSortedListener
          {
                void onLoaded(SectionIndex result);
          }
          
          OnSortedListener listener;
          
          @Override
          protected SectionIndex doInBackground(SectionIndex... params)
          {
                if (ContactsApplication.getInstance() != null)
                {
                        SectionIndex result = params[0];

                        if (result != null)
                        {
                   			ArrayList<Contact2> data = result.contacts;
               				if (data != null) {
               					// ソート処理
               					Map<String, Object> sorted = sortContacts(
               							ContactsApplication.getInstance(), data);
               					result.contacts = (ArrayList<Contact2>) sorted.get("DATA");
               	               	result.sectionPositions = initKanaSectionPositions(ContactsApplication.getInstance(), data,
               	               			(Integer) sorted.get("J_LIST_SIZE"), (Integer) sorted.get("O_LIST_SIZE"));
               	               	result.sectionOffsets = initSectionOffsets(ContactsApplication.getInstance(), data);
               				}
                        }

                        return result;
                }

                return null;
          }

          @Override
          protected void onPostExecute(SectionIndex result)
          {
                if (this.listener != null)
                {
                        this.listener.onLoaded(result);
                }
          }
  	}

	/**
	 * Serves rows from its own items list rather than the ArrayAdapter's storage: getCount and
	 * getItem read items, and setContacts replaces it. Index lookups come from the fragment's
	 * sectionPositions and sectionOffsets.
	 */
	public final class ContactAdapter extends ArrayAdapter<Contact2> implements SectionPositionIndexer {
		/**
		 * Index characters read by position in getSections and getPositionForSection; public, and
		 * only "#" by default.
		 */
		public String sections = "#";
		public String subSections = "";
		TypedValue selectableBackground = new TypedValue();
		private Drawable defaultDrawable = null;
		private String customSections = "";
		private LinkedHashMap<String, Integer> customSectionPositions = null;
		public List<Contact2> items;

		@Override
		public final Contact2 getItem(int position) {
			return getContact(position);
		}

		public ContactAdapter(Context context, List<Contact2> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			this.items = items;
			OrganiMemberListFragment.this.getActivity().getTheme()
					.resolveAttribute(android.R.attr.selectableItemBackground, this.selectableBackground, false);
		}

		public final void setCustomSections(LinkedHashMap<String, Integer> positions, String sections) {
			this.customSectionPositions = positions;
			this.customSections = sections;
		}

		@Override
		public final int getCount() {
			List<Contact2> list = this.items;
			if (list == null) {
				return 0;
			}
			return list.size();
		}

		@Override
		public final int getPositionForSection(int section) {
			// Returns the stored position for the section's character, or -1 when none is stored
			// or sorting has not finished; kana sections without members give -99.
			String key = String.valueOf(this.sections.charAt(section));
			if (OrganiMemberListFragment.this.sectionPositions != null
					&& OrganiMemberListFragment.this.sectionPositions.containsKey(key)) {
				return OrganiMemberListFragment.this.sectionPositions.get(key);
			}
			return -1;
		}

		@Override
		public final int sectionToPosition(int section) {
			// Out-of-range indexes and characters without an offset both give -1.
			if (this.subSections.length() > section) {
				String key = String.valueOf(this.subSections.charAt(section));
				if (OrganiMemberListFragment.this.sectionOffsets != null
						&& OrganiMemberListFragment.this.sectionOffsets.containsKey(key)) {
					return OrganiMemberListFragment.this.sectionOffsets.get(key);
				}
			}
			return -1;
		}

		@Override
		public final int positionToSection(int section) {
			// Maps an index into customSections to its position in customSectionPositions, or -1
			// when the index is out of range or nothing is set.
			if (this.customSections.length() > section && section >= 0) {
				String key = String.valueOf(this.customSections.charAt(section));
				LinkedHashMap<String, Integer> positions = this.customSectionPositions;
				if (positions != null && positions.containsKey(key)) {
					return this.customSectionPositions.get(key).intValue();
				}
			}
			return -1;
		}

		@Override
		public final Object[] getSections() {
			// One single-character string per index entry.
			String[] result = new String[this.sections.length()];
			for (int i = 0; i < this.sections.length(); i++) {
				result[i] = String.valueOf(this.sections.charAt(i));
			}
			return result;
		}

		private Contact2 getContact(int position) {
			List<Contact2> list = this.items;
			if (list != null) {
				try {
					return list.get(position);
				} catch (IndexOutOfBoundsException e) {
					return null;
				}
			}
			return null;
		}

		/**
		 * null is accepted; getCount then reports 0.
		 */
		public final void setContacts(List<Contact2> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view;
			// New rows get their text size and colour once, here; recycled rows keep what they
			// were given.
			if (convertView == null) {
				holder = new ViewHolder();
				if (OrganiMemberListFragment.this.circleImage) {
					view = LayoutInflater.from(OrganiMemberListFragment.this.getActivity()).inflate(R.layout.item13_circle, null);
					// Assigning this to the QuickContactBadge field compiles only because
					// MLRoundedImageView is a QuickContactBadge subtype.
					holder.photo = (MLRoundedImageView) view.findViewById(android.R.id.icon);
				} else {
					view = LayoutInflater.from(OrganiMemberListFragment.this.getActivity()).inflate(R.layout.item13, null);
					holder.photo = (QuickContactBadge) view.findViewById(android.R.id.icon);
				}
				if (!OrganiMemberListFragment.this.showPhoto) {
					// A width of 0 together with GONE removes the photo slot from the row.
					holder.photo.getLayoutParams().width = 0;
					holder.photo.setVisibility(View.GONE);
				}
				ContactUtils.setTransitionName(holder.photo, OrganiMemberListFragment.this.getString(R.string.trans_name));
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.name.setTextSize(OrganiMemberListFragment.this.fontSize);
				holder.name.setTextColor(OrganiMemberListFragment.this.textColor);
				holder.furigana = (TextView) view.findViewById(R.id.furigana);
				holder.furigana.setTextSize(OrganiMemberListFragment.this.subFontSize);
				holder.furigana.setTextColor(OrganiMemberListFragment.this.textColor);
				holder.department = (TextView) view.findViewById(R.id.department);
				holder.department.setTextSize(OrganiMemberListFragment.this.subFontSize);
				holder.department.setTextColor(OrganiMemberListFragment.this.textColor);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				view = convertView;
			}
			// インデクサーが左側にある場合はその幅だけ余白を取る
			if ("1".equals(OrganiMemberListFragment.this.indexerPosition)) {
				// Padding is set on every bind because a recycled row may still carry the other
				// padding.
				if (OrganiMemberListFragment.this.listView != null && OrganiMemberListFragment.this.listView.indexerVisible) {
					view.setPadding(OrganiMemberListFragment.this.indexerWidth, OrganiMemberListFragment.this.basePadding,
							OrganiMemberListFragment.this.basePadding, OrganiMemberListFragment.this.basePadding);
				} else {
					view.setPadding(OrganiMemberListFragment.this.basePadding, OrganiMemberListFragment.this.basePadding,
							OrganiMemberListFragment.this.basePadding, OrganiMemberListFragment.this.basePadding);
				}
			}
			Contact2 contact = getContact(position);
			if (OrganiMemberListFragment.this.showPhoto && contact.contactUri != null) {
				holder.photo.assignContactUri(Uri.parse(contact.contactUri));
				// With defaultPicture 2, contacts without a thumbnail get a generated image in
				// defaultColor; all other rows go through photoLoader.
				if (contact.photoThumbUri == null && "2".equals(OrganiMemberListFragment.this.defaultPicture)) {
					ContactUtils.setDefaultProfileImage(OrganiMemberListFragment.this.getActivity(), holder.photo,
							OrganiMemberListFragment.this.circleImage, OrganiMemberListFragment.this.defaultColor);
				} else {
					OrganiMemberListFragment.this.photoLoader.loadImage(contact.photoThumbUri, holder.photo);
					ContactUtils.setViewBackground((View) holder.photo, (Drawable) null);
				}
			}
			// 名前のマッチ部分を強調表示
			if (contact.nameMatchEnd > 0) {
				// The offsets were measured on the normalized, formatted name in filterContacts
				// and are applied here to the formatted display name.
				String displayName = ContactUtils.formatName(contact.displayName);
				Spannable spannable = new SpannableString(displayName);
				spannable.setSpan(new StyleSpan(Typeface.BOLD), contact.nameMatchStart, contact.nameMatchEnd,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Themes 0 and 1 use fixed text styles; any other theme colours the match with the
				// application's accent colour.
				if ("0".equals(OrganiMemberListFragment.this.app.getThemeType())) {
					spannable.setSpan(new TextAppearanceSpan(OrganiMemberListFragment.this.getActivity(), R.style.MyTextAppearance),
							contact.nameMatchStart, contact.nameMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if ("1".equals(OrganiMemberListFragment.this.app.getThemeType())) {
					spannable.setSpan(new TextAppearanceSpan(OrganiMemberListFragment.this.getActivity(), R.style.MyTextAppearancePink),
							contact.nameMatchStart, contact.nameMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					spannable.setSpan(new TextAppearanceSpan(null, 0, 0,
							ContactUtils.toColorStateList(OrganiMemberListFragment.this.app.accentColor), null),
							contact.nameMatchStart, contact.nameMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				holder.name.setText(spannable);
			} else {
				// Without a match the raw display name is shown, not the formatted one.
				holder.name.setText(contact.displayName);
			}
			// Family and given readings are joined in the same order as in filterContacts.
			StringBuilder builder = new StringBuilder();
			if (contact.phoneticFamilyName != null) {
				builder.append(contact.phoneticFamilyName);
			}
			if (contact.phoneticGivenName != null) {
				builder.append(contact.phoneticGivenName);
			}
			// 読み仮名のマッチ部分を強調表示
			if (contact.phoneticMatchEnd > 0) {
				Spannable spannable = new SpannableString(builder.toString());
				spannable.setSpan(new StyleSpan(Typeface.BOLD), contact.phoneticMatchStart, contact.phoneticMatchEnd,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new TextAppearanceSpan(OrganiMemberListFragment.this.getActivity(), R.style.MyTextAppearance),
						contact.phoneticMatchStart, contact.phoneticMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if ("0".equals(OrganiMemberListFragment.this.app.getThemeType())) {
					spannable.setSpan(new TextAppearanceSpan(OrganiMemberListFragment.this.getActivity(), R.style.MyTextAppearance),
							contact.phoneticMatchStart, contact.phoneticMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if ("1".equals(OrganiMemberListFragment.this.app.getThemeType())) {
					spannable.setSpan(new TextAppearanceSpan(OrganiMemberListFragment.this.getActivity(), R.style.MyTextAppearancePink),
							contact.phoneticMatchStart, contact.phoneticMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					spannable.setSpan(new TextAppearanceSpan(null, 0, 0,
							ContactUtils.toColorStateList(OrganiMemberListFragment.this.app.accentColor), null),
							contact.phoneticMatchStart, contact.phoneticMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				holder.furigana.setText(spannable);
			} else {
				holder.furigana.setText(builder.toString());
			}
			// Joined without a separator, like the string filterContacts searched.
			StringBuilder departmentBuilder = new StringBuilder();
			if (contact.department != null) {
				departmentBuilder.append(contact.department);
			}
			if (contact.title != null) {
				departmentBuilder.append(contact.title);
			}
			// 部署のマッチ部分を強調表示
			if (contact.departmentMatchEnd > 0) {
				Spannable spannable = new SpannableString(departmentBuilder.toString());
				spannable.setSpan(new StyleSpan(Typeface.BOLD), contact.departmentMatchStart, contact.departmentMatchEnd,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new TextAppearanceSpan(OrganiMemberListFragment.this.getActivity(), R.style.MyTextAppearance),
						contact.departmentMatchStart, contact.departmentMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if ("0".equals(OrganiMemberListFragment.this.app.getThemeType())) {
					spannable.setSpan(new TextAppearanceSpan(OrganiMemberListFragment.this.getActivity(), R.style.MyTextAppearance),
							contact.departmentMatchStart, contact.departmentMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if ("1".equals(OrganiMemberListFragment.this.app.getThemeType())) {
					spannable.setSpan(new TextAppearanceSpan(OrganiMemberListFragment.this.getActivity(), R.style.MyTextAppearancePink),
							contact.departmentMatchStart, contact.departmentMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					spannable.setSpan(new TextAppearanceSpan(null, 0, 0,
							ContactUtils.toColorStateList(OrganiMemberListFragment.this.app.accentColor), null),
							contact.departmentMatchStart, contact.departmentMatchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				holder.department.setText(spannable);
			} else {
				holder.department.setText(departmentBuilder.toString());
			}
			return view;
		}

		@Override
		public final int getSectionForPosition(int position) {
			// Every position reports section 0.
			return 0;
		}

		/**
		 * Child views cached in the row's tag so that recycled rows skip findViewById.
		 */
		final class ViewHolder {
			QuickContactBadge photo;
			TextView name;
			TextView department;
			TextView furigana;
		}
	}

}
