/*
 * Shows contact events in a list grouped under date header rows, filled by an asynchronous loader
 * and narrowed by a keyword box. onCreate reads display preferences and builds the photo loader,
 * onCreateView applies theme colors and wires the keyword box, and onActivityCreated creates the
 * EventAdapter and starts loader 0. onLoadFinished replaces the item list, builds the fast-scroll
 * section index and scrolls to the nearest past date header. Typing calls filterItems, which
 * writes match offsets onto the same ContactItem objects the full list holds, sorts the hits with
 * MatchPositionComparator and gives them to the adapter; clearMatches resets those offsets.
 */
package jp.com.quavetia.contactsxpro;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.com.quavetia.common.view.MLRoundedImageView;
import jp.com.quavetia.contactsxpro.loader.EventListLoader;
import jp.com.quavetia.contactsxpro.loader.ImageLoader;
import jp.com.quavetia.contactsxpro.model.ContactItem;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

/**
 * Acts as the loader callback for the event data and as the list's click and scroll listener; the
 * inner EventAdapter reads this fragment's preference-derived fields, so they must be set before
 * the adapter is built.
 */
public final class EventListFragment
    extends EmptyFragment
    implements LoaderManager.LoaderCallbacks<Map<String, Object>>, AbsListView.OnScrollListener,
    AdapterView.OnItemClickListener
{
    private View                       rootView       = null;
    private ListView                   listView;
    private LinearLayout               progressHeader = null;
    private TextView                   notFoundText   = null;
    private ContactsApplication        app            = null;
    /**
     * Full list from the last load. The adapter may hold a filtered subset, but both lists share
     * the same ContactItem objects, so offsets written by filterItems are seen through either
     * list.
     */
    private List<ContactItem>          items          = null;

    private SharedPreferences          prefs;
    private int                        itemPadding    = 0;
    /**
     * Width in pixels chosen from the indexerSize preference; stays 0 when that preference holds a
     * value other than "0", "1" or "2".
     */
    private int                        indexerWidth   = 0;
    private int                        textColor      = 0;
    private int                        fontSize       = 0;
    /**
     * Secondary text size, derived from fontSize in onCreateView.
     */
    private long                       furiganaSize   = 0;
    private boolean                    dividerEnabled = true;
    private int                        dividerColor   = 0;

    private AutoCompleteTextView       keywordView    = null;
    /**
     * Last non-empty keyword searched; the text watcher compares new text against it so the same
     * text is not filtered twice.
     */
    private String                     keyword        = "";

    private EventAdapter               adapter;
    private EventListLoader            loader         = null;
    private boolean                    imageCircle    = false;
    /**
     * Starts as a resource id and is replaced in onCreate by the integer that resource holds, or
     * by the stored preference color.
     */
    private int                        defaultColor   = R.integer.default_profile_color_gray;

    /**
     * Placeholder choice: "0" light loading image, "1" dark loading image, "2" a generated default
     * image for contacts without a thumbnail.
     */
    private String                     defaultPicture = "0";
    private boolean                    dispPhoto      = false;
    /**
     * Created only when dispPhoto is true; getView calls it only under the same condition, so it
     * is not used while null.
     */
    private ImageLoader                photoLoader    = null;
    /**
     * Theme's original divider, saved before the list's divider is cleared so onLoadFinished can
     * restore it.
     */
    private Drawable                   dividerDrawable = null;

    /**
     * インスタンスの作成.
     * @return フラグメント
     */
    public static EventListFragment newInstance()
    {
        return new EventListFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        this.app = (ContactsApplication)getActivity().getApplication();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        this.defaultPicture = prefs.getString("defaultPicture", "0");
        this.imageCircle = prefs.getBoolean("imageCircle", false);
        // The fallback is the gray default profile color resource, used when no custom color has
        // been stored.
        this.defaultColor = prefs.getInt("key_test_color7", getResources().getInteger(R.integer.default_profile_color_gray));
        this.dispPhoto = prefs.getBoolean("dispPhoto", true);

        // リストの初期化
        this.items = new ArrayList<ContactItem>();
        // パディング
        this.itemPadding = ContactUtils.dpToPx(getActivity(), 10);
        // Maps the size code to 35, 45 or 55 dp converted to pixels.
        final String indexerSize = prefs.getString("indexerSize", "1");
        if ("0".equals(indexerSize))
        {
            this.indexerWidth = ContactUtils.dpToPx(getActivity(), 35);
        } else if ("1".equals(indexerSize))
        {
            this.indexerWidth = ContactUtils.dpToPx(getActivity(), 45);
        } else if ("2".equals(indexerSize))
        {
            this.indexerWidth = ContactUtils.dpToPx(getActivity(), 55);
        }

        // 写真ローダを初期化します
        if (this.dispPhoto)
        {
            // Photos are decoded at the theme's preferred list item height, resolved against the
            // display metrics, so one bitmap size fits a row.
            final Activity activity = getActivity();
            final int size;
            final TypedValue typedValue = new TypedValue();
            getActivity().getTheme().resolveAttribute(
                android.R.attr.listPreferredItemHeight, typedValue, true);
            final DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            size = (int)typedValue.getDimension(metrics);
            this.photoLoader = new ImageLoader(activity, size)
            {

                @Override
                public final Bitmap processBitmap(final Object data)
                {
                    // Returns no bitmap once the fragment is detached, because loading a contact
                    // photo needs the Activity as its context.
                    if (EventListFragment.this.isAdded() && EventListFragment.this.getActivity() != null)
                    {
                        return ContactUtils.loadContactPhoto(EventListFragment.this.getActivity(), (String)data,
                            this.imageSize);
                    }
                    return null;
                }

            };
            // 読み込み中の画像を設定し、フェードインは無効にします
            if ("0".equals(this.defaultPicture))
            {
                this.photoLoader
                    .setLoadingImage(R.drawable.ic_contact_picture_holo_light_small);
            } else if ("1".equals(this.defaultPicture))
            {
                this.photoLoader.setLoadingImage(R.drawable.ic_contact_picture_holo_dark_small);
            }
            // Fade-in is turned off, so a loaded photo replaces the placeholder at once.
            this.photoLoader.fadeIn = false;
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        this.rootView = inflater.inflate(R.layout.event_list, container, false);
        if (AppConstants.debugEnabled)
        {
            this.rootView.findViewById(R.id.baseLayout);
            listView = (ListView)this.rootView.findViewById(R.id.listView1);
            if ("2".equals(app.getThemeType()))
            {
                getActivity();
            } else
            {
                getActivity();
            }
        }
        this.listView = (ListView)this.rootView.findViewById(R.id.listView1);
        // The divider is hidden until data arrives; onLoadFinished later clears it, sets a custom
        // color or restores this saved one.
        this.dividerDrawable = listView.getDivider();
        this.listView.setDivider(null);
        // Both scroll callbacks are empty.
        this.listView.setOnScrollListener(this);

        // 高速スクロールを有効にする
        setFastScroll(true);

        this.fontSize = prefs.getInt("fontsize", 18);
        // Rounded to the nearest whole size, e.g. font size 18 gives 18 × 0.66 = 11.88, which
        // rounds to 12.
        this.furiganaSize = Math.round(this.fontSize * 0.66);

        // テーマモードを考慮して色設定を決定
        if ("2".equals(this.app.getThemeType()))
        {
            // カスタムテーマの文字色
            this.textColor = prefs.getInt("key_test_color2", Color.WHITE);
            // カスタムテーマの区切線有効設定値
            this.dividerEnabled = prefs.getBoolean("key_test_color5_enabled",
                true);
            // カスタムテーマの区切線色設定値
            this.dividerColor = prefs.getInt("key_test_color5",
                1777857523);
        } else
        {
            // それ以外の場合
            this.textColor = Color.BLACK;
            this.dividerColor = Color.BLACK;
        }

        final RelativeLayout relativeLayout = (RelativeLayout)this.rootView
            .findViewById(R.id.baseLayout);
        // テーマモード別背景色の決定
        if ("0".equals(this.app.getThemeType()) ||
                "1".equals(this.app.getThemeType()))
        {
            relativeLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        } else if ("2".equals(this.app.getThemeType()))
        {
            // カスタムテーマモード
            relativeLayout.setBackgroundColor(this.app.backgroundColor);
        } else
        {
            // それ以外の場合
            relativeLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        }

        this.progressHeader = (LinearLayout)this.rootView.findViewById(R.id.linlaHeaderProgress);

        this.notFoundText = (TextView)this.rootView.findViewById(R.id.notFoundText);
        final TextView textView = this.notFoundText;
        // The not-found message follows the same text color rule as the rows.
        if ("2".equals(app.getThemeType()))
        {
            textView.setTextColor(this.textColor);
        } else
        {
            textView.setTextColor(Color.BLACK);
        }

        keywordView = (AutoCompleteTextView)rootView
                .findViewById(R.id.keyword);
        // Suggestions appear after a single typed character.
        keywordView.setThreshold(1);
        keywordView.addTextChangedListener(new TextWatcher() {
                
            @Override
            public void beforeTextChanged(final CharSequence s, final int start,
                                          final int count, final int after)
            {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count)
            {
            }

            // Only afterTextChanged acts, because it sees the final text of the box after each
            // edit.
            @Override
            public void afterTextChanged(final Editable s)
            {
                // Picking a suggestion also changes the text; those changes are ignored here.
                if (keywordView.isPerformingCompletion())
                {
                    // 辞書の項目が選択されたときは処理しない
                        return;
                }
                final String key = keywordView
                    .getText().toString();
                // キーが異なる場合は検索実施
                if (! keyword.equals(key))
                {
                    if (!"".equals(key))
                    {
                        keyword = key;
                        // While the progress header is visible the load is still running and items
                        // holds only the placeholder, so the keyword is stored without filtering;
                        // the search button can apply it later.
                        if (progressHeader != null && 
                            (progressHeader.getVisibility() != View.GONE))
                        {
                            // ロード中は検索処理なし
                            return;
                        } else
                        {
                            filterItems(keyword);
                        }
                    } else
                    {
                        // 入力なしの場合
                        // 色付けしていたところをクリア
                        setFastScroll(true);
                        keyword = "";
                        clearMatches();
                        adapter.setItems(items);
                        notFoundText.setVisibility(View.GONE);
                    }
                }
            }
        });

        ((ImageView) rootView.findViewById(R.id.delete)).setOnClickListener(
            new View.OnClickListener()
            {

                @Override
                public void onClick(final View v)
                {
                    // Setting empty text fires the watcher, which restores the full list when a
                    // keyword was set; clearMatches here also resets offsets when the watcher
                    // skips the work.
                    keywordView.setText("");
                    clearMatches();
                }
            }
            );

        ((ImageView) rootView.findViewById(R.id.searchButton)).setOnClickListener(
            new View.OnClickListener()
            {

                @Override
                public void onClick(final View v)
                {
                    // Uses the stored keyword, the last non-empty text typed, rather than
                    // re-reading the box.
                    filterItems(keyword);
                }
            }
            );

        return this.rootView;
    }

    /**
     * ローダーマネージャにローダーを登録します.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The progress header stays visible until onLoadFinished hides it; while it shows, typing
        // does not filter.
        this.progressHeader.setVisibility(View.VISIBLE);
        // アダプタの初期化
        this.items.add(new ContactItem());
        this.adapter = new EventAdapter(ContactsApplication.getAppContext(), this.items);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
        try
        {
            // Loader id 0; if initLoader throws IllegalStateException it is only logged, and the
            // progress header stays visible.
            getLoaderManager().initLoader(0, null, this);
        } catch (final IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * リスト項目を選択した場合の動作.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id)
    {
        // The position indexes the adapter's current list, which may be the filtered one, not
        // this.items.
        final ContactItem item = adapter.items.get(position);
        // Date header rows are not clickable.
        if ((item != null) && item.isHeader)
        {
            return;
        }
        // The row icon is the shared element; its transition name was set to the same trans_name
        // string in getView, which links it to the detail screen.
        final View imageView = view.findViewById(android.R.id.icon);
        final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
            imageView, getString(R.string.trans_name));
        final Intent intent = new Intent(getActivity(), ContactDetailActivity.class);
        // The detail activity receives the contact URI as the "URI" extra.
        intent.putExtra("URI", item.contactUri);
        ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
    }

    @Override
    public Loader<Map<String, Object>> onCreateLoader(final int loaderId, final Bundle args)
    {
        // The loader is kept in a field so onLoadFinished can tell whether it has been reset.
        this.loader = new EventListLoader(getActivity());
        return this.loader;
    }

    /**
     * ローダがデータセットに反映した.
     */
    @Override
    public void onLoadFinished(final Loader<Map<String, Object>> loader,
                               final Map<String, Object> data)
    {
        final Map<String, Object> map = data;
        // Results arriving after a reset are dropped, leaving the current list untouched.
        if ((this.loader != null) && this.loader.isReset())
        {
            return;
        }
        if (map == null)
        {
            return;
        }
        // The loaded list is stored under the "DATA" key; it replaces the placeholder list, so
        // later filtering works on real data.
        this.items = (List<ContactItem>)map.get("DATA");

        final int defaultPosition;
        // An empty or missing result shows the no-events message and keeps position 0.
        if ((this.items == null) || (this.items.size() == 0))
        {
            this.notFoundText.setText(getString(R.string.notFoundEventText));
            this.notFoundText.setVisibility(View.VISIBLE);
            defaultPosition = 0;
        } else
        {
            this.notFoundText.setVisibility(View.GONE);
            final String todayText;
            int defaultPositionWork = 0;
            // A sentinel larger than any month-day difference, so the first qualifying header
            // always replaces it.
            int todayDiff = 9999999;
            // 現在日取得
            final Calendar calendar = Calendar.getInstance();
            // Today as a four-digit month-day string, compared with header dates as plain
            // integers.
            final SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
            todayText = sdf.format(calendar.getTime());
            // インデックスを使用するための設定
            final LinkedHashMap<String, Integer> sectionIndex ;
            {
                sectionIndex = new LinkedHashMap<String, Integer>();
            }
            for (int i = 0; i < this.items.size(); i++)
            {
                final ContactItem item = this.items.get(i);
                // Each item's month-day string serves both for the nearest-header search and for
                // its section label.
                final String indexValue = ContactUtils.extractMonthDay(item.date);
                // 今日以前で最も近い日付のヘッダを探します
                if (item.isHeader && (indexValue != null) && indexValue.length() == 4)
                {
                    // Example: today 315 against header 301 gives 14 and may be kept; header 320
                    // gives -5 and is skipped. If every header lies after today, no header
                    // qualifies and position stays 0.
                    try
                    {
                        final int nowMonthDayInt = Integer.valueOf(todayText);
                        final int contactMonthDayInt = Integer.valueOf(indexValue);
                        final int monthDayDiff = nowMonthDayInt - contactMonthDayInt;
                        if (monthDayDiff >= 0)
                        {
                            if (monthDayDiff < todayDiff)
                            {
                                todayDiff = monthDayDiff;
                                defaultPositionWork = i;
                            }
                        }
                    } catch (final Exception e)
                    {
                        // A month-day that is not a number is logged and that header is skipped.
                        e.printStackTrace();
                    }
                }
                // Only the first position of each formatted label is recorded, and the
                // LinkedHashMap keeps labels in list order. Rows without a month-day all share the
                // empty label.
                final String key = formatDate(indexValue);
                if (!sectionIndex.containsKey(key))
                {
                    sectionIndex.put(key, i);
                }
            }
            final Set<String> keys = sectionIndex.keySet();

            final ArrayList<String> sectionList = new ArrayList<String>(keys);
            // The ordered labels become the array returned by getSections, and index i in it
            // matches the position stored for that label.
            final String[] sectionNames = new String[sectionIndex.size()];
            sectionList.toArray(sectionNames);

            if (this.adapter != null)
            {
                this.adapter.sectionIndex = sectionIndex;
                this.adapter.sectionNames = sectionNames;
            }

            defaultPosition = defaultPositionWork;

            // Three cases: the divider is hidden when ContactUtils says so, custom theme "2" with
            // dividers enabled gets a one-pixel colored line, and all others get the saved theme
            // divider back.
            if (ContactUtils.isDividerHidden(this.app, this.prefs))
            {
                this.listView.setDivider(null);
            } else if ("2".equals(this.app.getThemeType()) &&
                    this.dividerEnabled)
            {
                // カスタムテーマモードの場合カスタムテーマの色を設定する
                this.listView.setDivider(new ColorDrawable(this.dividerColor));
                // The height is set explicitly because a ColorDrawable has no intrinsic height.
                this.listView.setDividerHeight(1);
            } else
            {
                // 元の区切線に戻す
                this.listView.setDivider(this.dividerDrawable);
            }
        }
        if (this.adapter != null)
        {
            // Shows the whole loaded list, even if a keyword was typed while loading.
            this.adapter.setItems(this.items);
        }
        // 直近の日付の位置へ移動
        this.listView.setSelection(defaultPosition);

        // プログレスバーを非表示にします
        if (this.progressHeader != null)
        {
            this.progressHeader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Map<String, Object>> loader)
    {
        return;
    }

    /**
     * Binds ContactItem rows and serves the fast-scroll sections. It keeps its own items reference
     * and overrides getCount and getItem to read it, so setItems can swap between the full and the
     * filtered list.
     */
    public final class EventAdapter
        extends ArrayAdapter
        implements SectionIndexer
    {
        /**
         * インデックスと名前とのマップ.
         */
        HashMap<String, Integer>                   sectionIndex;
        /**
         * セクションの名前.
         */
        String[]                                   sectionNames;
        /**
         * セクションのシンボル.
         */
        private String                             sectionSymbol = "#";
        /**
         * 初期キャラクタ.
         */
        private String                             searchText = "";
        /**
         * 選択時の背景.
         */
        TypedValue                                 selectableBackground;
        /**
         * List currently shown; may be null after a filter on an empty item set, which getCount
         * treats as zero rows.
         */
        List<ContactItem>                          items          = null;
        private Drawable                           emptyBackground = null;
        /**
         * Fixed height for header rows, computed once from furiganaSize.
         */
        private int                                itemHeight     = 0;

        @Override
        public Object getItem(final int position)
        {
            // Returns null instead of throwing for a position outside the list.
            return this.getEntry(position);
        }

        /**
         * コンストラクタ.
         * 
         * @param context アプリコンテキスト
         * @param items   アイテム一覧
         */
        public EventAdapter(final Context context, final List<ContactItem> items)
        {
            super(context, android.R.layout.simple_list_item_1, items);
            this.selectableBackground = new TypedValue();
            this.items = items;
            // 属性取得
            getActivity().getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground,
                this.selectableBackground, false);
            // Computed at construction, so it uses the furiganaSize set in onCreateView; the
            // adapter is created later, in onActivityCreated.
            this.itemHeight = ContactUtils.computeItemHeight(this.getContext(), getActivity(), EventListFragment.this.furiganaSize);
        }

        @Override
        public int getCount()
        {
            if (this.items == null)
            {
                return 0;
            }
            return this.items.size();
        }

        /**
         * 指定したポジションの項目を返します.
         *
         * @param position ポジション
         * @return 項目
         */
        private ContactItem getEntry(final int position)
        {
            ContactItem item = null;
            if (this.items != null)
            {
                try
                {
                    // An index past the end returns null rather than throwing.
                    item = this.items.get(position);
                } catch (final IndexOutOfBoundsException e)
                {
                    return null;
                }
                return item;
            }
            return null;
        }

        /**
         * アイテム一覧の設定.
         * 
         * @param items アイテム一覧
         */
        public void setItems(final List<ContactItem> items)
        {
            this.items = items;
            // Tells the list to redraw with the new list.
            notifyDataSetChanged();
        }

        /**
         * Viewホルダー.
         */
        final class ViewHolder
        {
            TextView            name;
            TextView            furigana;
            TextView            type;
            TextView            date;
            TextView            dateTitle;
            QuickContactBadge   photo;
        }

        /**
         * 行の高さを設定します.
         * 
         * @param row    行のview
         * @param height 行の高さ
         */
        private void setRowHeight(final View row, final int height)
        {
            // Existing layout params are reused and only their height changes. A height of 0 hides
            // a row while it stays in the adapter.
            AbsListView.LayoutParams param = (AbsListView.LayoutParams)row.getLayoutParams();
            if (param == null)
            {
                param = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height);
            } else
            {
                param.height = height;
            }
            row.setLayoutParams(param);
        }

        /**
         * 行データを表示するビューを返します.
         * 
         * @param position    ポジション
         * @param convertView コンバートビュー
         * @param parent      親ビュー
         * @return ビュー
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent)
        {
            final View row;
            final ViewHolder holder;
            // A new row is inflated only when no recycled view is offered; text sizes and colors
            // are set once here.
            if (convertView == null)
            {
                LayoutInflater.from(getActivity()).inflate(R.layout.item14, null);

                holder = new ViewHolder();

                // The circle preference picks the rounded layout; its icon is assigned to a
                // QuickContactBadge field, so MLRoundedImageView must be a QuickContactBadge.
                if (EventListFragment.this.imageCircle)
                {
                    row = LayoutInflater.from(getActivity()).inflate(R.layout.item14_circle, null);
                    holder.photo = (MLRoundedImageView)row.findViewById(android.R.id.icon);
                } else
                {
                    row = LayoutInflater.from(getActivity()).inflate(R.layout.item14, null);
                    holder.photo = (QuickContactBadge)row.findViewById(android.R.id.icon);
                }

                // With photos off, the icon gets zero width and is made invisible, so it takes no
                // space in the row.
                if (!EventListFragment.this.dispPhoto)
                {
                    final ViewGroup.LayoutParams param = holder.photo.getLayoutParams();
                    param.width = 0;
                    holder.photo.setVisibility(View.INVISIBLE);
                }

                // Matches the shared-element name passed to the transition in onItemClick.
                ContactUtils.setTransitionName(holder.photo, getString(R.string.trans_name));

                holder.name = (TextView)row.findViewById(R.id.name);
                holder.name.setTextSize(EventListFragment.this.fontSize);
                holder.name.setTextColor(EventListFragment.this.textColor);

                holder.furigana = (TextView)row.findViewById(R.id.furigana);
                holder.furigana.setTextSize(EventListFragment.this.furiganaSize);
                holder.furigana.setTextColor(EventListFragment.this.textColor);

                holder.type = (TextView)row.findViewById(R.id.type);
                holder.type.setTextSize(EventListFragment.this.furiganaSize);
                holder.type.setTextColor(EventListFragment.this.textColor);

                holder.date = (TextView)row.findViewById(R.id.date);
                holder.date.setTextSize(EventListFragment.this.furiganaSize);
                holder.date.setTextColor(EventListFragment.this.textColor);

                holder.dateTitle = (TextView)row.findViewById(R.id.dateTitle);
                holder.dateTitle.setTextSize(EventListFragment.this.furiganaSize);
                holder.dateTitle.setTextColor(EventListFragment.this.textColor);

                row.setTag(holder);
            } else
            {
                row = convertView;
                holder = (ViewHolder)row.getTag();
            }

            final ContactItem item = getEntry(position);

            // Rows without a date, such as the initial placeholder, are collapsed to zero height.
            if (item.date == null)
            {
                holder.photo.setVisibility(View.GONE);
                setRowHeight(row, 0);
                return row;
            }

            // Reset on every bind, because a recycled row may have had its photo hidden as a
            // header or placeholder.
            holder.photo.setVisibility(View.VISIBLE);

            // Header rows get a theme background (blue for theme "0", pink for "1", the accent
            // color for "2", blue otherwise), a fixed height, left padding only, and show just the
            // white date title.
            if (item.isHeader)
            {
                if ("0".equals(EventListFragment.this.app.getThemeType()))
                {
                    row.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue2));
                } else if ("1".equals(EventListFragment.this.app.getThemeType()))
                {
                    row.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.pink));
                } else if ("2".equals(EventListFragment.this.app.getThemeType()))
                {
                    // カスタムテーマモード
                    row.setBackgroundColor(EventListFragment.this.app.accentColor);
                } else
                {
                    row.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue2));
                }
                setRowHeight(row, this.itemHeight);
                row.setPadding(EventListFragment.this.itemPadding, 0, 0, 0);

                holder.dateTitle.setVisibility(View.VISIBLE);
                holder.dateTitle.setTextColor(Color.WHITE);

                // The header title is the month-day string passed through formatDate.
                holder.dateTitle.setText(formatDate(ContactUtils.extractMonthDay(item.date)));

                holder.photo.setVisibility(View.GONE);
                holder.name.setVisibility(View.GONE);
                holder.furigana.setVisibility(View.GONE);
                holder.type.setVisibility(View.GONE);
                holder.date.setVisibility(View.GONE);
            } else
            {
                // Padding is set on all four sides, because a recycled header row had only left
                // padding.
                row.setPadding(EventListFragment.this.itemPadding,
                    EventListFragment.this.itemPadding,
                    EventListFragment.this.itemPadding,
                    EventListFragment.this.itemPadding
                    );
                // 画像の処理
                if (EventListFragment.this.dispPhoto &&
                        (item.contactUri != null))
                {
                    // 写真初期設定
                    holder.photo.setVisibility(View.VISIBLE);
                    holder.photo.assignContactUri(Uri.parse(item.contactUri));
                    // With placeholder choice "2" and no thumbnail, a generated default image is
                    // shown; otherwise the photo loader fetches the thumbnail.
                    if ((item.photoThumbUri == null) && "2".equals(EventListFragment.this.defaultPicture))
                    {
                        // アイコン未設定の場合、デフォルトアイコンを設定
                        ContactUtils.setDefaultProfileImage(getActivity(), holder.photo,
                                EventListFragment.this.imageCircle, EventListFragment.this.defaultColor);
                    } else
                    {
                        // 画像ローダーから取得・設定
                        EventListFragment.this.photoLoader.loadImage(item.photoThumbUri, holder.photo);
                        ContactUtils.setViewBackground(holder.photo, null);
                    }
                }

                ContactUtils.setViewBackground(row, null);
                
                // WRAP_CONTENT undoes the fixed or zero height a recycled header or placeholder
                // row may carry.
                setRowHeight(row, ViewGroup.LayoutParams.WRAP_CONTENT);

                // 名前の処理
                holder.name.setVisibility(View.VISIBLE);
                holder.name.setTextColor(EventListFragment.this.textColor);
                holder.name.setTextSize(EventListFragment.this.fontSize);
                // nameEnd is tested rather than nameStart because a match at the first character
                // has start 0, e.g. keyword "ab" found at the start of "abcde" gives 0 to 2. The
                // offsets come from filterItems searching the formatName output, which this span
                // is applied to.
                if (item.nameEnd > 0)
                {
                    final String name = ContactUtils.formatName(item.displayName);
                    final Spannable sp = new SpannableString(name);
                    sp.setSpan(new StyleSpan(Typeface.BOLD), item.nameStart,
                        item.nameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // テーマモード別の強調色
                    if ("0".equals(
                            EventListFragment.this.app.getThemeType()))
                    {
                        sp.setSpan(new TextAppearanceSpan(getActivity(), R.style.MyTextAppearance),
                                item.nameStart, item.nameEnd,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if ("1".equals(EventListFragment.this.app.getThemeType()))
                    {
                        sp.setSpan(new TextAppearanceSpan(getActivity(), R.style.MyTextAppearancePink),
                                item.nameStart, item.nameEnd,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else
                    {
                        // カスタムテーマモード
                        sp.setSpan(new TextAppearanceSpan(null, 0, 0,
                                ContactUtils.toColorStateList(EventListFragment.this.app.colorIndex),
                                null), item.nameStart, item.nameEnd,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    holder.name.setText(sp);
                } else
                {
                    // Unmatched names show the raw display name.
                    holder.name.setText(item.displayName);
                }

                // フリガナの処理
                final StringBuilder builder = new StringBuilder();
                if (item.phoneticFamilyName != null)
                {
                    builder.append(item.phoneticFamilyName);
                }
                if (item.phoneticGivenName != null)
                {
                    builder.append(item.phoneticGivenName);
                }
                holder.furigana.setVisibility(View.VISIBLE);
                holder.furigana.setTextColor(EventListFragment.this.textColor);
                if (item.furiganaEnd > 0)
                {
                    final Spannable sp = new SpannableString(builder.toString());
                    sp.setSpan(
                        new StyleSpan(Typeface.BOLD),
                        item.furiganaStart,
                        item.furiganaEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        );
                    sp.setSpan(
                        new TextAppearanceSpan(
                            getActivity(),
                            R.style.MyTextAppearance
                            ),
                        item.furiganaStart, item.furiganaEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        );
                    // テーマモード別の強調色
                    if ("0".equals(EventListFragment.this.app.getThemeType()))
                    {
                        sp.setSpan(new TextAppearanceSpan(getActivity(), R.style.MyTextAppearance),
                                item.furiganaStart, item.furiganaEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if ("1".equals(EventListFragment.this.app.getThemeType()))
                    {
                        sp.setSpan(new TextAppearanceSpan(getActivity(), R.style.MyTextAppearancePink),
                                item.furiganaStart, item.furiganaEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else
                    {
                        // カスタムテーマモード
                        sp.setSpan(new TextAppearanceSpan(null, 0, 0,
                                ContactUtils.toColorStateList(EventListFragment.this.app.colorIndex),
                                null), item.furiganaStart, item.furiganaEnd,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    holder.furigana.setText(sp);
                } else
                {
                    holder.furigana.setText(builder.toString());
                }

                // 登録種別の処理
                final String typeText = ContactUtils.getEventTypeLabel(getActivity(), item.type, item.label);
                holder.type.setTextSize(EventListFragment.this.furiganaSize);
                holder.type.setTextColor(EventListFragment.this.textColor);
                holder.type.setVisibility(View.VISIBLE);
                if (item.typeEnd > 0)
                {
                    final Spannable sp = new SpannableString(typeText);
                    sp.setSpan(new StyleSpan(Typeface.BOLD), item.typeStart,
                        item.typeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.setSpan(new TextAppearanceSpan(getActivity(), R.style.MyTextAppearance),
                            item.typeStart, item.typeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // テーマモード別の強調色
                    if ("0".equals(EventListFragment.this.app.getThemeType()))
                    {
                        sp.setSpan(new TextAppearanceSpan(getActivity(), R.style.MyTextAppearance),
                                item.typeStart, item.typeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if ("1".equals(EventListFragment.this.app.getThemeType()))
                    {
                        sp.setSpan(new TextAppearanceSpan(getActivity(), R.style.MyTextAppearancePink),
                                item.typeStart, item.typeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else
                    {
                        // カスタムテーマモード
                        sp.setSpan(new TextAppearanceSpan(null, 0, 0,
                                ContactUtils.toColorStateList(EventListFragment.this.app.colorIndex),
                                null), item.typeStart, item.typeEnd,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    holder.type.setText(sp);
                } else
                {
                    holder.type.setText(typeText);
                }

                holder.type.setTextSize(EventListFragment.this.furiganaSize);
                holder.type.setTextColor(EventListFragment.this.textColor);
                

                // 日付の処理
                holder.date.setVisibility(View.VISIBLE);
                // The highlighted text is the extracted month-day that filterItems searched; an
                // unmatched row shows the raw date instead.
                if (item.dateEnd > 0)
                {
                    final Spannable sp = new SpannableString(ContactUtils.extractMonthDay(item.date));
                    sp.setSpan(new StyleSpan(Typeface.BOLD), item.dateStart,
                        item.dateEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.setSpan(new TextAppearanceSpan(getActivity(), R.style.MyTextAppearance),
                            item.dateStart, item.dateEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // テーマモード別の強調色
                    if ("0".equals(EventListFragment.this.app.getThemeType()))
                    {
                        sp.setSpan(new TextAppearanceSpan(getActivity(), R.style.MyTextAppearance),
                                item.dateStart, item.dateEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if ("1".equals(EventListFragment.this.app.getThemeType()))
                    {
                        sp.setSpan(new TextAppearanceSpan(getActivity(), R.style.MyTextAppearancePink),
                                item.dateStart, item.dateEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else
                    {
                        // カスタムテーマモード
                        sp.setSpan(new TextAppearanceSpan(null, 0, 0,
                                ContactUtils.toColorStateList(EventListFragment.this.app.colorIndex),
                                null), item.dateStart, item.dateEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    holder.date.setText(sp);
                } else
                {
                    try
                    {
                        holder.date.setText(item.date);
                    } catch (final Exception e)
                    {
                    }
                }

                // The date title is used only by header rows.
                holder.dateTitle.setVisibility(View.GONE);
            }

            return row;
        }

        @Override
        public Object[] getSections()
        {
            // Null until the first load sets the section names.
            return this.sectionNames;
        }

        @Override
        public int getPositionForSection(final int sectionIndex)
        {
            // Returns the first list position of the chosen section's label, as recorded in
            // onLoadFinished.
            return this.sectionIndex.get(this.sectionNames[sectionIndex]);
        }

        @Override
        public int getSectionForPosition(final int position)
        {
            // Every position reports section 0.
            return 0;
        }

    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem,
                         final int visibleItemCount, final int totalItemCount)
    {
        return;
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState)
    {
        return;
    }

    /**
     * 日付を表示用の文字列に変換します.
     * 
     * @param date YYYYMMDD形式の日時又はMMDD形式の日時
     * @return 表示用の日付
     */
    private static String formatDate(final String date)
    {
        final StringBuilder builder;
        String temp;
        String mm = null;
        String dd = null;
        if (TextUtils.isEmpty(date))
        {
            return "";
        }
        if (ContactUtils.isJapaneseLocale())
        {
            if (date.length() == 4)
            {
                builder = new StringBuilder(date);
            } else if (date.length() == 8)
            {
                builder = new StringBuilder(date.substring(4));
            } else {
                return date;
            }
            temp = builder.insert(2, "月").append("日").toString();
        } else
        {
            if (date != null)
            {
                if (date.length() == 4)
                {
                    mm = date.substring(0, 2);
                    dd = date.substring(2);
                } else if (date.length() == 8)
                {
                    mm = date.substring(4, 6);
                    dd = date.substring(6);
                }

                builder = new StringBuilder(dd).append(" ").append(monthName(mm));
            } else
            {
                return "";
            }
            temp = builder.toString();
        }
        return temp;
    }

    /**
     * 月名を取得します.
     * @param month 月
     * @return 月名
     */
    private static String monthName(final String month)
    {
        final int monthNo;
        try
        {
            // Parsing drops a leading zero, e.g. "03" gives 3 and then "Mar."; null or non-numeric
            // input returns "".
            monthNo = Integer.parseInt(month);
        } catch (final Exception e)
        {
            return "";
        }
        switch (monthNo)
        {
            case 1:
                return "Jan.";
            case 2:
                return "Feb.";
            case 3:
                return "Mar.";
            case 4:
                return "Apr.";
            case 5:
                return "May.";
            case 6:
                return "Jun.";
            case 7:
                return "Jul.";
            case 8:
                return "Aug.";
            case 9:
                return "Sep.";
            case 10:
                return "Oct.";
            case 11:
                return "Nov.";
            case 12:
                return "Dec.";
            default:
                return "";
        }
    }

    /**
     * Fast Scroll の有効・無効を設定します.
     */
    private void setFastScroll(final boolean enable)
    {
        // The null check allows calls before the list view exists.
        if (this.listView != null)
        {
            this.listView.setFastScrollEnabled(enable);
        }
    }

    /**
     * 項目のフィルタリングを行います.
     * 
     * @param filterConstraint フィルタ条件
     */
    private void filterItems(final String filterConstraint)
    {
        // Fast scroll is turned off while a keyword is active, because the section positions
        // describe the full list, not the filtered one.
        if (!TextUtils.isEmpty(filterConstraint))
        {
            setFastScroll(false);
        }
        final List<ContactItem> filteredItems;
        // Filters the full loaded list, not the list currently shown, so each search starts from
        // all items.
        final List<ContactItem> itemsWork = this.items;
        final String matchMode = this.app.matchMode;
        if (itemsWork == null)
        {
            filteredItems = null;
        } else
        {
            // Offsets are cleared first because items are shared; without this an item matched by
            // an earlier keyword would keep its old highlight.
            clearMatches();
            final int size = itemsWork.size();
            filteredItems = new ArrayList<ContactItem>();
            // The keyword is normalized once and compared with normalized field text, e.g. keyword
            // "cd" in name "abcde" gives start 2 and end 4.
            final String filterString = ContactUtils.normalizeForSearch(filterConstraint);
            for (int i = 0; i < size; i++)
            {
                final String contactName = ContactUtils.normalizeForSearch(
                    ContactUtils.formatName(itemsWork.get(i).displayName));
                // Fields are tried in order: name, furigana, type label, then date. Only the first
                // matching field's offsets are recorded, and each item is added at most once.
                final int nameStart = contactName.indexOf(filterString);
                if (nameStart >= 0)
                {
                    // 名前の場合
                    final ContactItem item = itemsWork.get(i);
                    item.nameStart = nameStart;
                    item.nameEnd = nameStart + filterString.length();
                    filteredItems.add(item);
                } else
                {
                    final int furiganaStart;

                    final String furigana = (itemsWork.get(i).phoneticFamilyName != null ?
                            itemsWork.get(i).phoneticFamilyName : "") +
                            (itemsWork.get(i).phoneticGivenName != null ?
                            itemsWork.get(i).phoneticGivenName : "");
                    if (!TextUtils.isEmpty(furigana))
                    {
                        furiganaStart = ContactUtils.normalizeForSearch(furigana)
                            .indexOf(filterString);
                    } else
                    {
                        furiganaStart = -1;
                    }
                    // Match mode "1" accepts furigana only when it starts with the keyword, mode
                    // "0" accepts it anywhere, and any other mode never matches furigana.
                    if (((itemsWork != null) && "1".equals(matchMode) &&
                            (furiganaStart == 0)) || ("0".equals(matchMode) &&
                                    (furiganaStart != -1)))
                    {
                        // フリガナの場合
                        final ContactItem item = itemsWork.get(i);
                        item.furiganaStart = furiganaStart;
                        item.furiganaEnd = furiganaStart + filterString.length();
                        filteredItems.add(item);
                    } else
                    {
                        final int typeStart;
                        final ContactItem item = itemsWork.get(i);
                        final String typeText = ContactUtils.getEventTypeLabel(getActivity(), itemsWork.get(i).type,
                            itemsWork.get(i).label);
                        if (!TextUtils.isEmpty(typeText))
                        {
                            // Type labels match anywhere, whatever the match mode.
                            typeStart = ContactUtils.normalizeForSearch(typeText).indexOf(filterString);
                        } else
                        {
                            typeStart = -1;
                        }
                        if (typeStart != -1)
                        {
                            item.typeStart = typeStart;
                            item.typeEnd = typeStart + filterString.length();
                            filteredItems.add(item);
                        } else
                        {
                            // Header rows are never matched by date, only by name, furigana or
                            // type.
                            if (!item.isHeader)
                            {
                                final int dateStart;
                                final String dateForSearch = ContactUtils.extractMonthDay(
                                    item.date);
                                if (!TextUtils.isEmpty(dateForSearch))
                                {
                                    dateStart = dateForSearch.indexOf(filterString);
                                } else
                                {
                                    dateStart = -1;
                                }
                                // The same prefix or anywhere rule as furigana applies to the
                                // month-day string.
                                if (((itemsWork != null) && "1".equals(matchMode) &&
                                        (dateStart == 0)) ||
                                        ("0".equals(matchMode) && (dateStart != -1)))
                                {
                                    item.dateStart = dateStart;
                                    item.dateEnd = dateStart + filterString.length();
                                    filteredItems.add(item);
                                }
                            }
                        }
                    }
                }
            }
            // Collections.sort is stable, so items with equal match ends keep their list order.
            Collections.sort(filteredItems, new MatchPositionComparator(this));
        }
        if ((filteredItems == null) || (filteredItems.size() == 0))
        {
            this.notFoundText.setText(getString(R.string.notFoundText));
            this.notFoundText.setVisibility(View.VISIBLE);
            // The adapter gets the empty list, or null when nothing was loaded; getCount reports
            // zero rows for both.
            this.adapter.setItems(filteredItems);
        } else
        {
            this.notFoundText.setVisibility(View.GONE);
            this.adapter.setItems(filteredItems);
        }
        // Moves back to the top of the new list.
        this.listView.setSelectionAfterHeaderView();
    }

    /**
     * マッチしているキーをクリアします.
     */
    private void clearMatches()
    {
        // Zero offsets make getView show plain text, since highlighting needs an end above 0.
        if (this.items != null)
        {
            ContactItem item;
            for (int i = 0; i < this.items.size(); i++)
            {
                item = this.items.get(i);
                item.nameStart = 0;
                item.nameEnd = 0;
                item.furiganaStart = 0;
                item.furiganaEnd = 0;
                item.typeStart = 0;
                item.typeEnd = 0;
                item.dateStart = 0;
                item.dateEnd = 0;
            }
        }
    }

}
