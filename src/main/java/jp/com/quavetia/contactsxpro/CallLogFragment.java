/*
 * Shows the device call log as a list, filtered by call type and optionally grouped by number,
 * with per-entry actions and bulk deletion. updateList rebuilds the rows from the shared
 * app.callLogs list. The three filter fields and historyMethod decide which entries pass, and
 * isExpandMode decides whether rows are flat or grouped under expandable header rows.
 * CallLogAdapter draws the rows and keeps the grouping map it is handed, editing its own item list
 * when a group is opened or closed. A tap calls the number, a long press opens an action menu, and
 * select mode toggles checked flags that confirmDeleteSelected turns into a background delete. The
 * visibility and resume hooks can instead open the dialer package's call log screen and finish the
 * activity.
 */
package jp.com.quavetia.contactsxpro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.com.quavetia.contactsxpro.loader.ContactListLoader;
import jp.com.quavetia.contactsxpro.model.ContactBook;
import jp.com.quavetia.contactsxpro.model.HistoryItem;
import jp.com.quavetia.contactsxpro.model.PrefixEntry;
import jp.com.quavetia.contactsxpro.util.ContactUtils;
import jp.com.quavetia.contactsxpro.view.ObservableListView;

/**
 * The fragment is its own scroll, click, long-click and loader listener, so every handler below
 * works on the same instance fields. Because savedScrollY is static, all instances of this
 * fragment report and overwrite one shared scroll offset through getSize.
 */
public final class CallLogFragment extends Fragment implements LoaderManager.LoaderCallbacks,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        MainActivity.CallLogCallbacks, ScrollCallbacks, SizeProvider {

    /**
     * Can be replaced by a fresh instance in updateList, confirmDeleteAll and setSelectMode. Each
     * of those also attaches the new adapter to listView, so the field and the list's adapter stay
     * the same object.
     */
    private CallLogAdapter adapter;
    private ObservableListView listView;
    private LinearLayout headerProgress;
    View rootView = null;
    private SharedPreferences prefs;
    /**
     * Passed unchanged to the loader in onCreateLoader; nothing in this class assigns it again
     * after this point.
     */
    private int baseFilter = 0;
    /**
     * Each type filter uses 9 to mean no choice made yet (see isNoFilter), 1 for shown and 0 for
     * hidden. All three start at 9. In toggle mode onCreateView turns them to 1, and after that
     * the button handlers and resetFilters only move them between 0 and 1.
     */
    private int filterIncoming = 9;
    private int filterOutgoing = 9;
    private int filterMissed = 9;
    private int fontSize = 0;
    /**
     * Text size for the secondary row texts (date, duration, number, type labels). onCreateView
     * derives it from fontSize.
     */
    private long dateTextSize = 0;
    private boolean abbreviatedTime = false;
    private boolean visibleToUser = false;
    boolean showFilterOnStart = false;
    /**
     * Static, so it outlives the fragment and is shared by every instance. onResume and
     * onScrollChanged refresh it from the list's current scroll position, and getSize hands it
     * out.
     */
    private static int savedScrollY;
    private boolean filterVisible = false;
    private ContactsApplication app = null;
    private boolean isJapaneseLocale = false;
    private int textColor = 0;
    private int dividerColor = 0;
    private boolean dividerEnabled = true;
    /**
     * "1" makes the three filter buttons independent toggles. Any other value makes them
     * exclusive: choosing one type hides the other two, and choosing it again shows all types.
     */
    private String historyMethod = null;
    private boolean expandCallLogs = false;
    private boolean lineBreak = false;
    private int firstVisiblePosition = 0;
    private int lastSelectedPosition = -1;
    /**
     * When set, becoming visible or resuming can hand the user to the dialer's call log screen
     * instead of this list (see setUserVisibleHint and onResume).
     */
    private boolean openDefaultCallLogApp = false;
    private TextView notDefaultText = null;
    private Button setDefaultButton = null;
    private TextView noCallLogText = null;
    private Button removeHistoryButton = null;
    private Button goProButton = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        app = (ContactsApplication) getActivity().getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preferences read in onCreate stay fixed for the fragment's life. A change to them
        // takes effect only when a new fragment instance is created.
        abbreviatedTime = prefs.getBoolean("abbTimeHistory", false);
        showFilterOnStart = prefs.getBoolean("defaultShowFilterLayout", false);
        filterVisible = showFilterOnStart;
        // The adapter is built only after abbreviatedTime and prefs are set, because its
        // constructor reads both to pick the date format and the expander icons.
        adapter = new CallLogAdapter();
        isJapaneseLocale = ContactUtils.isJapaneseLocale();
        historyMethod = prefs.getString("historyMethod", "1");
        expandCallLogs = prefs.getBoolean(
                "expandCallLogs", false);
        lineBreak = prefs.getBoolean("lineBreak", false);
        openDefaultCallLogApp = prefs
                .getBoolean(
                        "openDefaultCallLogApp",
                        false);

        // Registers this fragment with the host so the activity can call back through the
        // CallLogCallbacks interface. The cast requires the host to be a MainActivity.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).callLogCallbacks = this;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Display settings are read again on every view creation, unlike the values read in
        // onCreate, so a theme or font change applies as soon as the view is rebuilt.
        SharedPreferences prefs2 = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        fontSize = prefs2.getInt("fontsize", 18);
        // Only theme "2" takes text and divider colors from preferences. Every other theme uses
        // black for both.
        if ("2".equals(app.getThemeType())) {
            textColor = prefs2.getInt("key_test_color2", Color.WHITE);
            dividerEnabled = prefs2.getBoolean("key_test_color5_enabled",
                    true);
            dividerColor = prefs2.getInt("key_test_color5",
                    0x69F7F3F3);
        } else {
            textColor = Color.BLACK;
            dividerColor = Color.BLACK;
        }

        // Example: with the default fontSize of 18, 18 * 0.66 = 11.88, which Math.round turns into
        // 12.
        dateTextSize = Math.round(fontSize * 0.66);
        rootView = inflater.inflate(R.layout.fragment4,
                container, false);
        notDefaultText = (TextView) rootView.findViewById(R.id.notDefaultText);
        setDefaultButton = (Button)  rootView.findViewById(R.id.setDefaultButton);
        noCallLogText = (TextView) rootView.findViewById(R.id.noCallLogText);
        removeHistoryButton = (Button)  rootView.findViewById(R.id.removeHistoryTab);
        goProButton = (Button)  rootView.findViewById(R.id.goProButton);

        listView = (ObservableListView) rootView.findViewById(R.id.listView1);
        ContactUtils.prepareListView();
        listView.setOnScrollListener(this);
        // Fast scroll is turned on only when rows are flat. In expand mode the list is left
        // without it.
        if (!isExpandMode()) {
            listView.setFastScrollEnabled(true);
        }
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setScrollViewCallbacks(this);
        headerProgress = (LinearLayout) rootView.findViewById(R.id.linlaHeaderProgress);
        // If call logs are already in memory, the list is filled at once. The spinner stays only
        // while the list is empty and the application has not yet flagged the load as done. With
        // no call logs at all, the spinner is hidden and the list stays empty.
        if (app.callLogs != null) {
            updateList();
            if (adapter.getCount() > 0
                    || (adapter.getCount() == 0 && app.callLogLoaded)) {
                hideProgress();
            }
        } else {
            hideProgress();
        }

        final ImageView incomingButton = (ImageView) rootView.findViewById(R.id.incoming);
        final ImageView outgoingButton = (ImageView) rootView.findViewById(R.id.outgoing);
        final ImageView missedButton = (ImageView) rootView.findViewById(R.id.missed);
        // Themes "0" and "1" use ready-made button drawables. Any other theme value tints a
        // pressed-button drawable at run time instead.
        if ("0".equals(app.getThemeType())) {
            incomingButton.setBackgroundResource(R.drawable.incoming_button);
            outgoingButton.setBackgroundResource(R.drawable.outgoing_button);
            missedButton.setBackgroundResource(R.drawable.missed_button);
        } else if ("1".equals(app.getThemeType())) {
            incomingButton.setBackgroundResource(R.drawable.incoming_button_pink);
            outgoingButton.setBackgroundResource(R.drawable.outgoing_button_pink);
            missedButton.setBackgroundResource(R.drawable.missed_button_pink);
        } else {
            int filterActiveColor = ContactUtils.getFilterActiveColor(ContactUtils.getThemeColor(getActivity()));
            // Toggle mode tints the buttons with the theme color and uses setFilterButtonColor for
            // each one. Exclusive mode tints them dark gray and passes the other two buttons along
            // with each one.
            if ("1".equals(historyMethod)) {
                tintDefaultButtons(
                        incomingButton,
                        outgoingButton,
                        missedButton,
                        ContactUtils.getThemeColor(getActivity())
                );
                ContactUtils.setFilterButtonColor(
                        incomingButton,
                        ContactUtils.getThemeColor(getActivity()),
                        filterActiveColor
                );
                ContactUtils.setFilterButtonColor(
                        outgoingButton,
                        ContactUtils.getThemeColor(getActivity()),
                        filterActiveColor
                );
                ContactUtils.setFilterButtonColor(
                        missedButton,
                        ContactUtils.getThemeColor(getActivity()),
                        filterActiveColor
                );
            } else {
                tintDefaultButtons(
                        incomingButton,
                        outgoingButton,
                        missedButton,
                        getActivity().getColor(R.color.darkGray)
                );
                ContactUtils.setExclusiveFilterButtonColor(
                        incomingButton,
                        ContactUtils.getThemeColor(getActivity()),
                        filterActiveColor,
                        outgoingButton,
                        missedButton
                );
                ContactUtils.setExclusiveFilterButtonColor(
                        outgoingButton,
                        ContactUtils.getThemeColor(getActivity()),
                        filterActiveColor,
                        incomingButton,
                        missedButton
                );
                ContactUtils.setExclusiveFilterButtonColor(
                        missedButton,
                        ContactUtils.getThemeColor(getActivity()),
                        filterActiveColor,
                        outgoingButton,
                        incomingButton
                );
            }
        }
        // In toggle mode an untouched filter means every type is shown, so all three become 1 and
        // each button is drawn selected. In exclusive mode the 9s stay, and updateList then treats
        // the list as unfiltered.
        if (isNoFilter() && "1".equals(historyMethod)) {
            filterIncoming = 1;
            filterOutgoing = 1;
            filterMissed = 1;
        }
        // All buttons are drawn unselected when every type is hidden, or when exclusive mode has
        // no choice yet. Otherwise each button mirrors its own filter value.
        if ((filterIncoming == 0 && filterOutgoing == 0 && filterMissed == 0)
                || (isNoFilter() && "0".equals(historyMethod))) {
            incomingButton.setSelected(false);
            outgoingButton.setSelected(false);
            missedButton.setSelected(false);
        } else {
            if (filterIncoming == 1)
                incomingButton.setSelected(true);
            if (filterOutgoing == 1)
                outgoingButton.setSelected(true);
            if (filterMissed == 1)
                missedButton.setSelected(true);
        }
        // Toggle mode flips only the incoming filter. In exclusive mode, tapping an unselected
        // button shows only incoming calls; for example, with outgoing chosen, a tap here gives
        // 1,0,0 and selects only this button. Tapping the selected button sets all three to 1 with
        // no button selected, so every type shows again. Both modes rebuild the list straight
        // away.
        incomingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("1".equals(historyMethod)) {
                    if (incomingButton.isSelected()) {
                        filterIncoming = 0;
                        incomingButton.setSelected(false);
                    } else {
                        filterIncoming = 1;
                        incomingButton.setSelected(true);
                    }
                    updateList();
                } else {
                    if (!incomingButton.isSelected()) {
                        filterIncoming = 1;
                        filterOutgoing = 0;
                        filterMissed = 0;
                        incomingButton.setSelected(true);
                        outgoingButton.setSelected(false);
                        missedButton.setSelected(false);
                    } else {
                        filterIncoming = 1;
                        filterOutgoing = 1;
                        filterMissed = 1;
                        incomingButton.setSelected(false);
                        outgoingButton.setSelected(false);
                        missedButton.setSelected(false);
                    }
                    updateList();
                }
            }
        });
        // Same scheme as the incoming handler, applied to outgoing calls: an independent toggle in
        // mode "1", otherwise outgoing only or back to all types.
        outgoingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("1".equals(historyMethod)) {
                    if (outgoingButton.isSelected()) {
                        filterOutgoing = 0;
                        outgoingButton.setSelected(false);
                    } else {
                        filterOutgoing = 1;
                        outgoingButton.setSelected(true);
                    }
                    updateList();
                } else {
                    if (!outgoingButton.isSelected()) {
                        filterIncoming = 0;
                        filterOutgoing = 1;
                        filterMissed = 0;
                        incomingButton.setSelected(false);
                        outgoingButton.setSelected(true);
                        missedButton.setSelected(false);
                    } else {
                        filterIncoming = 1;
                        filterOutgoing = 1;
                        filterMissed = 1;
                        incomingButton.setSelected(false);
                        outgoingButton.setSelected(false);
                        missedButton.setSelected(false);
                    }
                    updateList();
                }
            }
        });
        // Same scheme for missed calls. In updateList the missed filter also lets through rejected
        // and blocked calls.
        missedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("1".equals(historyMethod)) {
                    if (missedButton.isSelected()) {
                        filterMissed = 0;
                        missedButton.setSelected(false);
                    } else {
                        filterMissed = 1;
                        missedButton.setSelected(true);
                    }
                    updateList();
                } else {
                    if (!missedButton.isSelected()) {
                        filterIncoming = 0;
                        filterOutgoing = 0;
                        filterMissed = 1;
                        incomingButton.setSelected(false);
                        outgoingButton.setSelected(false);
                        missedButton.setSelected(true);
                    } else {
                        filterIncoming = 1;
                        filterOutgoing = 1;
                        filterMissed = 1;
                        incomingButton.setSelected(false);
                        outgoingButton.setSelected(false);
                        missedButton.setSelected(false);
                    }
                    updateList();
                }
            }
        });
        // filterVisible is a fragment field, so the filter bar keeps its shown or hidden state
        // when the view is rebuilt.
        if (filterVisible) {
            showFilterLayout();
        } else {
            hideFilterLayout();
        }
        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached only here. Any updateList call made earlier in onCreateView has
        // already filled it, so the list shows data as soon as it is attached.
        listView.setAdapter(adapter);
        // A hidden-divider setting takes precedence. Otherwise only theme "2" with dividers
        // enabled gets a custom 1-pixel divider; other themes keep the list's default.
        if (ContactUtils.isDividerHidden(app, prefs)) {
            listView.setDivider(null);
        } else if ("2".equals(app.getThemeType())
                && dividerEnabled) {
            listView.setDivider(new ColorDrawable(
                    dividerColor
            ));
            listView.setDividerHeight(1);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
        // Hands off to the dialer only when the user opts in, the tab becomes visible, the
        // blocked-number feature is absent, the main page is not restarting, and the dialer is
        // available.
        if (openDefaultCallLogApp && isVisibleToUser
                && !ContactUtils.isBlockedNumberSupported() && !isMainPageShowing()
                && ContactUtils.isStockDialerAvailable()) {
            ContactsApplication.getInstance().launchingCallLogApp
                    = true;
            // The action is then replaced by ACTION_VIEW. Together with the call-log content type
            // and the fixed package, this asks that package for its call log screen. NO_HISTORY
            // keeps that screen out of the back stack once the user leaves it.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setType(CallLog.Calls.CONTENT_TYPE);
            intent.setPackage("com.android.dialer");
            try {
                startActivity(intent);
                // The own activity is finished only after startActivity returns normally. On
                // ActivityNotFoundException the activity stays open, and launchingCallLogApp stays
                // true as set above.
                getActivity().finish();
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final int getSize() {
        return savedScrollY;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        // Checks the view's id so only this list's state changes update the stored first visible
        // position.
        if (view.getId() == listView.getId()) {
            firstVisiblePosition = listView.getFirstVisiblePosition();
        }
    }

    @Override
    public final Loader<ArrayList<HistoryItem>> onCreateLoader(int id, Bundle args) {
        // The loader receives the current base and type filters at creation time. onLoadFinished
        // only hides the spinner; the rows themselves come from updateList.
        return new ContactListLoader(getActivity(), baseFilter,
                filterIncoming, filterOutgoing, filterMissed);
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem,
                               int visibleItemCount, int totalItemCount) {
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
                                         long id) {
        final HistoryItem item = adapter.getItemAt(position);
        // Unknown, restricted, payphone and placeholder entries get no menu. Returning true still
        // consumes the long press, so no item click follows it.
        if (!isCallable(item.number, item.presentation)) {
            return true;
        }
        final List<PrefixEntry> prefixes = ContactUtils.getPrefixList();
        // The fixed menu entries come first: 7 for an unnamed number, 10 when a contact name
        // exists (three shortcut entries), plus one for blocking when supported. Example: named
        // and blocking supported gives offset 11, so indexes 7-9 are shortcuts, 10 is block and
        // the prefixes start at 11. Unnamed with blocking gives offset 8, with block at 7.
        int offset = 7;
        if (item.name != null) {
            offset = 10;
        }
        if (ContactUtils.isBlockedNumberSupported()) {
            offset++;
        }
        // One slot for each fixed entry plus one for each saved prefix, so every index from 0 to
        // length-1 is filled below.
        CharSequence[] options = new CharSequence[prefixes.size() + offset];
        options[0] = getString(R.string.callText);
        options[1] = getString(R.string.editNumberBeforeCall);
        options[2] = getString(R.string.sendSmsTitle);
        options[3] = getString(R.string.deleteCallLogPrompt);
        options[4] = getString(R.string.deleteCallLogGroupPrompt);
        // Index 5 shows a different label depending on whether a name exists. Both labels lead to
        // openContact in the click handler.
        if (item.name == null) {
            options[5] = getString(R.string.addNewContact);
        } else {
            options[5] = getString(R.string.viewContact);
        }
        options[6] = getString(R.string.copy);
        if (item.name != null) {
            options[7] = getString(R.string.shortcutMenuName);
            options[8] = getString(R.string.shortcutCallMenuName);
            options[9] = getString(R.string.shortcutSMSMenuName);
        }
        // The block entry goes straight after the last fixed entry, so its index depends on
        // whether the shortcut entries are present.
        if (ContactUtils.isBlockedNumberSupported()) {
            if (item.name != null) {
                options[10] = getString(R.string.addBlockCall);
            } else {
                options[7] = getString(R.string.addBlockCall);
            }
        }
        // When default-prefix dialing is on, the entry that equals the default prefix is labelled
        // as a call without prefix. Choosing it dials with callWithoutPrefix instead of adding
        // that prefix again.
        final boolean useDefaultPrefix = prefs.getBoolean("defaultPrefixSetting", false);
        final PrefixEntry defaultPrefixEntry = ContactUtils.getDefaultPrefix(getActivity());
        for (int i = 0; i < prefixes.size(); i++) {
            PrefixEntry p = prefixes.get(i);
            if (useDefaultPrefix && ContactUtils.isSamePrefix(defaultPrefixEntry, p)) {
                options[offset + i] = getString(R.string.noPrefixCall);
            } else {
                options[offset + i] = ContactUtils.getPrefixLabel(p);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // For an unnamed number item.name is null, so the dialog has no title.
        builder.setTitle(item.name);
        // Prefix entries follow the fixed menu items
        final int prefixOffset = offset;
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                // Indexes 0-6 are the same for every menu. Everything above 6 is handled in the
                // final else branch, which sorts out shortcuts, blocking and prefixes using the
                // same offsets as the labels above.
                if (which == 0) {
                    ContactUtils.callNumber(getActivity(), item.name,
                            item.number);
                } else if (which == 1) {
                    if (item.number != null) {
                        ContactUtils.editNumberBeforeCall(getActivity(), item.number);
                    } else {
                        ContactUtils.showToast(getActivity(), getString(R.string.noPhoneNumberMess));
                    }
                } else if (which == 2) {
                    ContactUtils.sendSms(getActivity(), item.number);
                } else if (which == 3) {
                    // A TextView padded by 10dp is used as the dialog body so the confirmation
                    // text gets medium text styling.
                    TextView view = new TextView(getActivity());
                    int padding = ContactUtils.dpToPx(getActivity(), 10);
                    view.setPadding(padding, padding, padding, padding);
                    view.setText(getString(R.string.deleteCallLog));
                    TextViewCompat
                            .setTextAppearance(view,
                                    android.R.style.TextAppearance_Medium);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.deleteCallLogPrompt));
                    builder.setView(view)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int whichButton) {
                                            try {
                                                // Deletes the single call-log row whose _ID matches
                                                // this entry. Any exception from the provider is
                                                // caught and printed, and the list is then left as
                                                // it was.
                                                getActivity().getContentResolver()
                                                        .delete(
                                                                CallLog.Calls.CONTENT_URI,
                                                                "_ID=?",
                                                                new String[]{String
                                                                        .valueOf(item.id)});
                                                // The cache is reloaded first and updateList then
                                                // rebuilds the rows from app.callLogs.
                                                ContactUtils.reloadCallLog(getActivity());
                                                updateList();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    })
                            .setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    });
                    builder.create().show();
                } else if (which == 4) {
                    TextView view = new TextView(getActivity());
                    int padding = ContactUtils.dpToPx(getActivity(), 10);
                    view.setPadding(padding, padding, padding, padding);
                    String target;
                    // The confirmation names the contact with the number in parentheses, or shows
                    // the bare number when there is no name.
                    if (item.name == null) {
                        target = item.number;
                    } else {
                        target = item.name + "(" + item.number + ")";
                    }
                    view.setText(getString(R.string.deleteCallLogGroup,
                            target));
                    TextViewCompat
                            .setTextAppearance(view,
                                    android.R.style.TextAppearance_Medium);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.deleteCallLogGroupPrompt));
                    builder.setView(view)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int whichButton) {
                                            try {
                                                // Removes every row whose number column equals this
                                                // entry's stored number. This is an exact string
                                                // match, unlike the PhoneNumberUtils.compare used
                                                // for grouping, so a copy of the number stored in a
                                                // different format is not removed.
                                                getActivity().getContentResolver()
                                                        .delete(
                                                                CallLog.Calls.CONTENT_URI,
                                                                "number=?",
                                                                new String[]{String
                                                                        .valueOf(item.number)});
                                                ContactUtils.reloadCallLog(getActivity());
                                                updateList();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    })
                            .setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    });
                    builder.create().show();
                } else if (which == 5) {
                    // Opens the contact by lookup key and number, and does nothing when the number
                    // is null.
                    if (item.number != null) {
                        ContactUtils.openContact(getActivity(), item.lookupKey,
                                item.number, null);
                    }
                } else if (which == 6) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The number is used as both the clip label and the clip text, and the toast
                    // repeats it to confirm the copy.
                    ClipData clip = ClipData.newPlainText(item.number, item.number);
                    clipboard.setPrimaryClip(clip);
                    ContactUtils.showToast(getActivity(), item.number);
                } else {
                    if (item.name != null) {
                        // The lookup key is fetched on demand and written back onto the shared
                        // HistoryItem, so later menu uses on the same entry skip this lookup.
                        if (TextUtils.isEmpty(item.lookupKey)) {
                            HistoryItem tempItem = new HistoryItem();
                            ContactUtils.loadContactInfo(
                                    getActivity(), tempItem,
                                    item.number);
                            item.lookupKey = tempItem.lookupKey;
                        }
                        if (which == 7) {
                            if (!TextUtils.isEmpty(item.lookupKey)) {
                                // The contact detail map is read under the "DATA" key. The
                                // shortcut is created only when a lookup key was found.
                                ContactBook bookData = (ContactBook) ContactUtils
                                        .getContactDetail(getActivity(),
                                                item.lookupKey, 0).get("DATA");
                                ContactUtils.createContactShortcut(
                                        getActivity(), bookData,
                                        bookData.uri);
                            }
                            // Each shortcut branch returns, so for named entries indexes 7-9 never
                            // reach the prefix lookup below.
                            return;
                        } else if (which == 8) {
                            if (!TextUtils.isEmpty(item.lookupKey)
                                    && !TextUtils.isEmpty(item.number)) {
                                ContactBook bookData = (ContactBook) ContactUtils
                                        .getContactDetail(getActivity(),
                                                item.lookupKey, 0).get("DATA");
                                ContactUtils.createCallShortcut(getActivity(),
                                        bookData, item.number);
                            }
                            return;
                        } else if (which == 9) {
                            if (!TextUtils.isEmpty(item.lookupKey)
                                    && !TextUtils.isEmpty(item.number)) {
                                ContactBook bookData = (ContactBook) ContactUtils
                                        .getContactDetail(getActivity(),
                                                item.lookupKey, 0).get("DATA");
                                ContactUtils.createSmsShortcut(
                                        getActivity(), bookData,
                                        item.number);
                            }
                            return;
                        }
                    }
                    // && binds tighter than ||, so this matches index 10 for a named entry or
                    // index 7 for an unnamed one, the same slots the labels used.
                    if (ContactUtils.isBlockedNumberSupported()) {
                        if (which == 10 && item.name != null
                                || (which == 7 && item.name == null)) {
                            if (item != null) {
                                ContactUtils.addBlockedNumber(getActivity(),
                                        item.name, item.number, false, null);
                            }
                            return;
                        }
                    }
                    // Any index left over is a prefix entry. Subtracting the offset gives its
                    // position in prefixes; for example, index 12 with offset 11 is
                    // prefixes.get(1).
                    PrefixEntry p = prefixes.get(which - prefixOffset);
                    if (useDefaultPrefix
                            && ContactUtils.isSamePrefix(defaultPrefixEntry, p)) {
                        ContactUtils.callWithoutPrefix(getActivity(), item.name,
                                item.number, true);
                        return;
                    }
                    // Missing prefix parts become empty strings before dialing. The integer flag
                    // outsideEnabled == 1 becomes the boolean fromOutSide.
                    String outSidePrefix = "";
                    String otherPrefix = "";
                    if (p.outsidePrefix != null) {
                        outSidePrefix = p.outsidePrefix;
                    }
                    if (p.otherPrefix != null) {
                        otherPrefix = p.otherPrefix;
                    }
                    boolean fromOutSide = p.outsideEnabled == 1;
                    ContactUtils.callWithPrefix(getActivity(),
                            item.name, fromOutSide, outSidePrefix, otherPrefix,
                            p.nationalZero, item.number, p.otherZero, p.outsideZero);
                }
            }
        });
        builder.create().show();
        return true;
    }

    @Override
    public final void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                  long id) {
        final HistoryItem item = adapter.getItemAt(position);
        // In select mode a tap only toggles the row's checked flag, moves selectedCount by one in
        // the matching direction, and tells the activity the new count. No call is placed.
        if (selectMode) {
            if (adapter != null
                    && adapter.getCount() > position) {
                boolean selected = !adapter.getItemAt(position).checked;
                adapter.getItemAt(position).checked = selected;
                selectedCount += selected ? 1 : -1;
                ((MainActivity) getActivity())
                        .updateSelectedCount(selectedCount);
                refreshAdapter();
            }
            return;
        }

        String number = item.number;
        // Hidden or placeholder callers cannot be dialled, so the tap is ignored.
        if (!isCallable(number, item.presentation)) {
            return;
        }

        boolean useDefaultPrefix = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("defaultPrefixSetting", false);
        if (useDefaultPrefix) {
            // The default prefix is read from its own preference file, apart from the default
            // shared preferences that hold the on/off switch read above.
            SharedPreferences defaultPrefs = getActivity().getSharedPreferences("DEFAULT_PREFIX", 0);
            PrefixEntry prefix = ContactUtils.readPrefix(defaultPrefs);
            String outSidePrefix = ContactUtils.normalizeNumber(prefix.outsidePrefix);
            String otherPrefix = ContactUtils.normalizeNumber(prefix.otherPrefix);
            boolean fromOutSide = prefix.outsideEnabled == 1;
            boolean otherZero = prefix.otherZero == 1;
            boolean outsideZero = prefix.outsideZero == 1;
            boolean nationalZero = prefix.nationalZero == 1;

            if (!TextUtils.isEmpty(number)) {
                // Strips a leading prefix before dialing. If the normalized number starts with the
                // outside prefix, that prefix is removed; otherwise the other prefix is tried.
                // Example: with other prefix "+1" and a normalized number "+15551234",
                // replaceFirst with "\+1" leaves "5551234", and with fromOutSide and otherZero
                // both set it becomes "05551234".
                if (!TextUtils.isEmpty(outSidePrefix)&& ContactUtils.normalizeNumber(number).indexOf(outSidePrefix) == 0) {
                    number = ContactUtils.stripNumber(number, number).replaceFirst(escapePlus(outSidePrefix), "");
                    // && binds first: a leading "0" is added when nationalZero is set, or when
                    // both fromOutSide and outsideZero are set.
                    if (nationalZero || fromOutSide && outsideZero) {
                        number = "0" + number;
                    }
                } else if (!TextUtils.isEmpty(otherPrefix)&& ContactUtils.normalizeNumber(number).indexOf(otherPrefix) == 0) {
                    number = ContactUtils.normalizeNumber(number).replaceFirst(escapePlus(otherPrefix), "");
                    if (fromOutSide && otherZero) {
                        number = "0" + number;
                    }
                }
            }
        }

        ContactUtils.callNumber(getActivity(), item.name, number);
    }

    /**
     * String.replaceFirst reads its first argument as a regular expression, where "+" is a
     * quantifier. Each '+' is escaped; every other character is copied unchanged. Example: "+81"
     * becomes \+81.
     */
    private static String escapePlus(String str) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if ('+' == c) {
                builder.append("\\").append(c);
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Rebuilds the visible rows from app.callLogs each time it runs. Entries are added by
     * reference, so the row objects are the same HistoryItems stored in the application cache.
     */
    private void updateList() {
        ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
        HashMap<String, ArrayList<HistoryItem>> groupedItems = new HashMap<String, ArrayList<HistoryItem>>();
        // Without cached logs, a new empty adapter is attached and the spinner is hidden.
        // noCallLogText is not changed on this path.
        if (app == null || app.callLogs == null) {
            adapter = new CallLogAdapter();
            listView.setAdapter(adapter);
            adapter.setData(new ArrayList<HistoryItem>(),
                    new HashMap<String, ArrayList<HistoryItem>>());
            hideProgress();
            return;
        }
        int i = 0;
        while (i < app.callLogs.size()) {
            // Expand mode hands each entry to addToGroup, which filters and groups it at once.
            // Flat mode applies the filters here and leaves the grouping map empty.
            if (isExpandMode()) {
                addToGroup(app.callLogs.get(i), items, groupedItems);
            } else {
                // With no filter chosen, only incoming, outgoing, missed, rejected and blocked
                // calls are listed. Every other type is dropped.
                if (isNoFilter()) {
                    if (app.callLogs.get(i).type == CallLog.Calls.INCOMING_TYPE) {
                        items.add(app.callLogs.get(i));
                    }
                    if (app.callLogs.get(i).type == CallLog.Calls.OUTGOING_TYPE) {
                        items.add(app.callLogs.get(i));
                    }
                    if (app.callLogs.get(i).type == CallLog.Calls.MISSED_TYPE) {
                        items.add(app.callLogs.get(i));
                    }
                    if (app.callLogs.get(i).type == CallLog.Calls.REJECTED_TYPE) {
                        items.add(app.callLogs.get(i));
                    }
                    if (app.callLogs.get(i).type == CallLog.Calls.BLOCKED_TYPE) {
                        items.add(app.callLogs.get(i));
                    }
                } else {
                    // Each of the three filter checks adds the entry at most once, because every
                    // entry has one type and the type tests do not overlap.
                    if (filterIncoming == 1
                            && app.callLogs.get(i).type == CallLog.Calls.INCOMING_TYPE) {
                        items.add(app.callLogs.get(i));
                    }
                    if (filterOutgoing == 1
                            && app.callLogs.get(i).type == CallLog.Calls.OUTGOING_TYPE) {
                        items.add(app.callLogs.get(i));
                    }
                    // The missed filter also covers rejected and blocked calls.
                    if (filterMissed == 1
                            && (app.callLogs.get(i).type == CallLog.Calls.MISSED_TYPE
                            || app.callLogs.get(i).type == CallLog.Calls.REJECTED_TYPE || app.callLogs
                            .get(i).type == CallLog.Calls.BLOCKED_TYPE)) {
                        items.add(app.callLogs.get(i));
                    }
                }
            }
            i++;
        }
        // Shows the "no call log" text only when no entry passed the filters.
        adapter.setData(items, groupedItems);
        noCallLogText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        hideProgress();
    }

    /**
     * True only while all three filters still hold 9, the value from before any filter was chosen.
     * A mix of 9 and other values counts as filtered.
     */
    private boolean isNoFilter() {
        return filterIncoming == 9
                && filterOutgoing == 9
                && filterMissed == 9;
    }

    /**
     * Asks for confirmation, then deletes every call-log row. The view and the cache are cleared
     * locally before the reload runs.
     */
    public final void confirmDeleteAll() {
        TextView view = new TextView(getActivity());
        int padding = ContactUtils.dpToPx(getActivity(), 10);
        view.setPadding(padding, padding, padding, padding);
        view.setText(getString(R.string.confirmDeleteText,
                getString(R.string.deleteCallLogAll)));
        TextViewCompat.setTextAppearance(view,
                android.R.style.TextAppearance_Medium);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.deleteCallLogAllPrompt));
        builder.setView(view).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // A null selection with null arguments removes every row behind
                            // CallLog.Calls.CONTENT_URI.
                            getActivity().getContentResolver().delete(
                                    CallLog.Calls.CONTENT_URI, null, null);
                            ContactUtils.clearCallLogCache(getActivity());
                            // The shared cache is dropped and an empty adapter is attached, so the
                            // list is blank until reloadCallLog refills app.callLogs.
                            app.callLogs = null;
                            adapter = new CallLogAdapter();
                            listView.setAdapter(adapter);
                            adapter.setData(
                                    new ArrayList<HistoryItem>(),
                                    new HashMap<String, ArrayList<HistoryItem>>());
                            ContactUtils.reloadCallLog(getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
        builder.create().show();
    }

    /**
     * Returns early once the view is gone, after onDestroy or before onCreateView. The bar is
     * given a fixed height of 50dp; theme "2" also shows a second bar.
     */
    public final void showFilterLayout() {
        if (rootView == null) {
            return;
        }
        filterVisible = true;
        LinearLayout linear = (LinearLayout) rootView.findViewById(R.id.filterLayout);
        linear.getLayoutParams().height = ContactUtils.dpToPx(
                getActivity(), 50);
        linear.setVisibility(View.VISIBLE);
        linear.requestLayout();
        if ("2".equals(app.getThemeType())) {
            LinearLayout linear2 = (LinearLayout) rootView
                    .findViewById(R.id.filterLayout2);
            linear2.setVisibility(View.VISIBLE);
            linear2.requestLayout();
        }
    }

    public final void hideFilterLayout() {
        if (rootView == null) {
            return;
        }
        filterVisible = false;
        LinearLayout linear = (LinearLayout) rootView.findViewById(R.id.filterLayout);
        // Height 0 together with INVISIBLE makes the bar take no space while still existing in the
        // layout.
        linear.getLayoutParams().height = 0;
        linear.setVisibility(View.INVISIBLE);
        linear.requestLayout();
        if ("2".equals(app.getThemeType())) {
            LinearLayout linear2 = (LinearLayout) rootView
                    .findViewById(R.id.filterLayout2);
            linear2.setVisibility(View.INVISIBLE);
            linear2.requestLayout();
        }
    }

    /**
     * Sets all three filters to 1, so every type shows. Toggle mode draws all buttons selected;
     * exclusive mode draws none selected, which is how that mode shows every type. Needs rootView,
     * so it must not run after onDestroy.
     */
    public final void resetFilters() {
        ImageView incomingButton = (ImageView) rootView.findViewById(R.id.incoming);
        ImageView outgoingButton = (ImageView) rootView.findViewById(R.id.outgoing);
        ImageView missedButton = (ImageView) rootView.findViewById(R.id.missed);
        filterIncoming = 1;
        filterOutgoing = 1;
        filterMissed = 1;
        if ("1".equals(historyMethod)) {
            incomingButton.setSelected(true);
            outgoingButton.setSelected(true);
            missedButton.setSelected(true);
        } else {
            incomingButton.setSelected(false);
            outgoingButton.setSelected(false);
            missedButton.setSelected(false);
        }
        // Only theme "2" needs tinting again, since the other themes use fixed drawables. The tint
        // color matches the one used for that mode in onCreateView.
        if ("2".equals(app.getThemeType())) {
            if ("1".equals(historyMethod)) {
                tintBackgrounds(
                        incomingButton,
                        outgoingButton,
                        missedButton,
                        ContactUtils.getThemeColor(getActivity())
                );
            } else {
                tintBackgrounds(
                        incomingButton,
                        outgoingButton,
                        missedButton,
                        getActivity().getColor(R.color.darkGray)
                );
            }
        }
        updateList();
    }

    /**
     * Tints whatever background each button already has, using SRC_IN so the color fills the
     * drawable's shape. A button without a background is skipped.
     */
    private static void tintBackgrounds(ImageView background,
                                        ImageView background2, ImageView background3, int color) {
        Drawable btnBackgroundDrawable = background.getBackground();
        if (btnBackgroundDrawable != null) {
            btnBackgroundDrawable.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
            ContactUtils.setViewBackground(background, btnBackgroundDrawable);
        }
        Drawable btnBackgroundDrawable2 = background2.getBackground();
        if (btnBackgroundDrawable2 != null) {
            btnBackgroundDrawable2.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
            ContactUtils.setViewBackground(background2, btnBackgroundDrawable2);
        }
        Drawable btnBackgroundDrawable3 = background3.getBackground();
        if (btnBackgroundDrawable3 != null) {
            btnBackgroundDrawable3.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
            ContactUtils.setViewBackground(background3, btnBackgroundDrawable3);
        }
    }

    /**
     * Loads a separate pressed-button drawable for each button, tints it with SRC_IN and sets it
     * as the background. This replaces any background the buttons had.
     */
    private void tintDefaultButtons(ImageView backgroundButton, ImageView backgroundButton2, ImageView backgroundButton3, int color) {
        Drawable btnBackgroundDrawable = ResourcesCompat.getDrawable(
                getResources(),
                R.drawable.btn_default_pressed_holo_dark,
                getActivity().getTheme()
        );
        if (btnBackgroundDrawable != null) {
            btnBackgroundDrawable.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
            ContactUtils.setViewBackground(backgroundButton, btnBackgroundDrawable);
        }
        Drawable btnBackgroundDrawable2 = ResourcesCompat.getDrawable(
                getResources(),
                R.drawable.btn_default_pressed_holo_dark,
                getActivity().getTheme()
        );
        if (btnBackgroundDrawable2 != null) {
            btnBackgroundDrawable2.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
            ContactUtils.setViewBackground(backgroundButton2, btnBackgroundDrawable2);
        }
        Drawable btnBackgroundDrawable3 = ResourcesCompat.getDrawable(
                getResources(),
                R.drawable.btn_default_pressed_holo_dark,
                getActivity().getTheme()
        );
        if (btnBackgroundDrawable3 != null) {
            btnBackgroundDrawable3.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
            ContactUtils.setViewBackground(backgroundButton3, btnBackgroundDrawable3);
        }
    }

    /**
     * Per-row view lookups, found once when a row is inflated and stored as the row's tag.
     * expandIcon is set only for rows inflated in expand mode.
     */
    static final class ViewHolder {
        TextView nameText;
        ImageView typeIcon;
        TextView dateText;
        TextView durationText;
        TextView phoneNumberText;
        TextView typeNameText;
        TextView phoneNumberTypeText;
        TextView diffDateText;
        ImageView expandIcon;
        LinearLayout durationLayout;
        CheckBox deleteCheckBox;
    }

    /**
     * Safe to call at any time: after onDestroy headerProgress is null and nothing happens.
     */
    private void hideProgress() {
        if (headerProgress != null) {
            headerProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The ids 15 (show all) and 10 (filter) are the ones onPrepareOptionsMenu looks up to swap
        // their visibility.
        menu.add(0, 15, 0,
                getString(R.string.showAllcallLog));
        menu.add(0, 10, 1,
                getString(R.string.callLogFilter));
        menu.add(0, 20, 2,
                getString(R.string.selectDeleteCallLogPrompt));
        menu.add(0, 9, 2,
                getString(R.string.deleteCallLogAllPrompt));
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(15);
        MenuItem item2 = menu.findItem(10);
        // Only one of the two entries is shown: "show all" while the filter bar is visible,
        // "filter" while it is hidden.
        if (isFilterLayoutVisible()) {
            if (item != null) {
                item.setVisible(true);
            }
            if (item2 != null) {
                item2.setVisible(false);
            }
        } else {
            if (item != null) {
                item.setVisible(false);
            }
            if (item2 != null) {
                item2.setVisible(true);
            }
        }
    }

    /**
     * Reads the bar's actual visibility, not filterVisible, and returns false once the view is
     * gone.
     */
    public final boolean isFilterLayoutVisible() {
        if (rootView != null) {
            LinearLayout linear = (LinearLayout) rootView
                    .findViewById(R.id.filterLayout);
            return linear.getVisibility() == View.VISIBLE;
        }
        return false;
    }

    /**
     * Holds the visible rows and, in expand mode, the number-to-group map built by updateList. In
     * expand mode, opening or closing a group changes items directly.
     */
    public final class CallLogAdapter extends BaseAdapter {
        /**
         * Chosen once in the constructor from the locale and abbreviatedTime, so a change to
         * either needs a new adapter.
         */
        SimpleDateFormat dateFormat = null;
        ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
        /**
         * Stays null until setData runs. It is empty in flat mode and filled by addToGroup in
         * expand mode.
         */
        Map<String, ArrayList<HistoryItem>> groupedItems;
        int itemGap = 0;
        /**
         * Left indent for grouped rows, computed lazily on the first grouped row that is drawn and
         * then kept for the adapter's life.
         */
        int indentWidth = 0;
        /**
         * Natural width of the expand icon, captured from the first icon with a nonzero width. It
         * is used to restore header rows after a recycled grouped row set the width to 0.
         */
        int expanderWidth = 0;
        int expandOpenIcon = 0;
        int expandCloseIcon = 0;

        public CallLogAdapter() {
            if (ContactUtils.isJapaneseLocale()) {
                if (abbreviatedTime) {
                    // The abbreviated formats show month, day, hours and minutes. The full formats
                    // add the year, the weekday name and seconds, with Japanese date markers for a
                    // Japanese locale.
                    dateFormat = new SimpleDateFormat("MM'月'dd'日' HH:mm",
                            Locale.JAPAN);
                } else {
                    dateFormat = new SimpleDateFormat(
                            "yyyy'年'MM'月'dd'日'(E) HH:mm:ss", Locale.JAPAN);
                }
            } else {
                if (abbreviatedTime) {
                    dateFormat = new SimpleDateFormat("MM/dd/ HH:mm", Locale.US);
                } else {
                    dateFormat = new SimpleDateFormat("yyyy/MM/dd/ E HH:mm:ss",
                            Locale.US);
                }
            }
            // Gap of 15dp added after the type icon's right edge when indenting grouped rows.
            itemGap = ContactUtils.dpToPx(getActivity(), 15);
            // Preference "0" picks the light expander icons; any other value picks the dark ones.
            if ("0".equals(prefs.getString("expandPicture", "0"))) {
                expandOpenIcon = R.drawable.expander_open_holo_light;
                expandCloseIcon = R.drawable.expander_close_holo_light;
            } else {
                expandOpenIcon = R.drawable.expander_open_holo_dark;
                expandCloseIcon = R.drawable.expander_close_holo_dark;
            }
        }

        @Override
        public final int getCount() {
            // Kept as a guard because setData stores whatever list it is given.
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return getItemAt(position);
        }

        public final HistoryItem getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Every row reports id 0, so the click handlers locate rows by position and ignore the
            // id argument.
            return 0;
        }

        /**
         * Stores the lists as given, without copying. Later expand clicks therefore change the
         * same list that updateList built.
         */
        public final void setData(ArrayList<HistoryItem> items,
                                  Map<String, ArrayList<HistoryItem>> groupedItems) {
            this.items = items;
            this.groupedItems = groupedItems;
            notifyDataSetChanged();
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // The layout depends on the mode at inflate time. setSelectMode attaches a new
                // adapter so rows from the other layout are not reused.
                if (isExpandMode()) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item15, null);
                } else {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item4, null);
                }
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.nameText.setTextSize(fontSize);
                holder.nameText.setTextColor(textColor);
                ContactUtils.applyLineBreak(lineBreak, holder.nameText, null);
                holder.typeIcon = (ImageView) convertView
                        .findViewById(R.id.type);
                if (isExpandMode()) {
                    holder.expandIcon = (ImageView) convertView
                            .findViewById(R.id.expand);
                }
                holder.dateText = (TextView) convertView
                        .findViewById(R.id.date);
                holder.dateText.setTextSize(dateTextSize);
                holder.dateText.setTextColor(textColor);
                holder.durationText = (TextView) convertView
                        .findViewById(R.id.duration);
                holder.durationText.setTextSize(dateTextSize);
                holder.durationText.setTextColor(textColor);
                holder.phoneNumberText = (TextView) convertView
                        .findViewById(R.id.phoneNumber);
                holder.phoneNumberText.setTextSize(dateTextSize);
                holder.phoneNumberText.setTextColor(textColor);
                holder.typeNameText = (TextView) convertView
                        .findViewById(R.id.typeName);
                holder.typeNameText.setTextSize(dateTextSize);
                holder.typeNameText.setTextColor(textColor);
                holder.phoneNumberTypeText = (TextView) convertView
                        .findViewById(R.id.phoneNumberTypeName);
                holder.phoneNumberTypeText.setTextSize(dateTextSize);
                holder.phoneNumberTypeText.setTextColor(textColor);
                holder.diffDateText = (TextView) convertView
                        .findViewById(R.id.diffDate);
                holder.diffDateText.setTextSize(dateTextSize);
                holder.diffDateText.setTextColor(textColor);
                holder.durationLayout = (LinearLayout) convertView
                        .findViewById(R.id.durationLayout);
                holder.deleteCheckBox = (CheckBox) convertView
                        .findViewById(R.id.deleteCheckbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Unread entries are drawn in bold and read ones in plain sans serif. The same
            // typeface is applied to all five texts below.
            Typeface typeFace = getItemAt(position).read ? Typeface.SANS_SERIF
                    : Typeface.DEFAULT_BOLD;
            final String name = getItemAt(position).name;
            final String number = getItemAt(position).number;
            // Without a contact name, the label comes from the presentation value, then from the
            // placeholder check, and otherwise is the number itself. The number-type label is
            // hidden in that case but still takes its space (INVISIBLE).
            if (ContactUtils.isNameEmpty(name)) {
                int presentation = getItemAt(position).presentation;
                String displayName;
                if (presentation == CallLog.Calls.PRESENTATION_UNKNOWN) {
                    displayName = getString(R.string.unknownNumber);
                } else if (presentation == CallLog.Calls.PRESENTATION_RESTRICTED) {
                    displayName = getString(R.string.private_num);
                } else if (presentation == CallLog.Calls.PRESENTATION_PAYPHONE) {
                    displayName = getString(R.string.payphone);
                } else if (isSpecialNumber(number)) {
                    displayName = getString(R.string.unknownNumber);
                } else {
                    displayName = number;
                }
                holder.nameText.setText(displayName);
                holder.phoneNumberTypeText.setVisibility(View.INVISIBLE);
            } else {
                holder.nameText.setText(name);
                holder.phoneNumberTypeText.setVisibility(View.VISIBLE);
                String numberType = ContactUtils.getPhoneTypeLabel(
                        getActivity(),
                        getItemAt(position).numberType,
                        getItemAt(position).numberLabel
                );
                holder.phoneNumberTypeText.setText(numberType);
            }
            holder.nameText.setTypeface(typeFace);
            holder.phoneNumberTypeText.setTypeface(typeFace);
            holder.phoneNumberText.setTypeface(typeFace);
            holder.typeNameText.setTypeface(typeFace);
            holder.diffDateText.setTypeface(typeFace);

            // getDisplayNumber blanks the number for the same cases that replaced the name above,
            // so a hidden caller shows no digits.
            holder.phoneNumberText.setText(getDisplayNumber(
                    number,
                    getItemAt(position).presentation
            ));
            int type = -1;
            // Any type other than incoming or outgoing, including rejected and blocked, uses the
            // missed-call icon.
            switch (getItemAt(position).type) {
                case CallLog.Calls.INCOMING_TYPE:
                    type = R.drawable.call_incoming;
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    type = R.drawable.call_outgoing;
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    type = R.drawable.call_missed;
                    break;
                default:
                    type = R.drawable.call_missed;
                    break;
            }
            if (type != -1) {
                holder.typeIcon.setImageResource(type);
            } else {
                holder.typeIcon.setImageDrawable(null);
            }
            holder.dateText.setText(dateFormat
                    .format(getItemAt(position).date));
            int duration = getItemAt(position).duration;
            // A zero duration hides the duration text entirely. The text is also cleared so a
            // recycled row does not keep the last call's value.
            if (duration > 0) {
                holder.durationText.setText(ContactUtils
                        .formatDuration(duration));
                holder.durationText.setVisibility(View.VISIBLE);
            } else {
                holder.durationText.setVisibility(View.GONE);
                holder.durationText.setText("");
            }
            String typeString = null;
            switch (getItemAt(position).type) {
                case CallLog.Calls.INCOMING_TYPE:
                    typeString = getString(R.string.incoming);
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    // An outgoing call with zero duration is labelled as not answered instead of
                    // outgoing.
                    if (duration == 0) {
                        typeString = getString(R.string.noAnswerd);
                    } else {
                        typeString = getString(R.string.outgoing);
                    }
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    typeString = getString(R.string.missed);
                    break;
                case CallLog.Calls.REJECTED_TYPE:
                    typeString = getString(R.string.rejected);
                    break;
                case CallLog.Calls.BLOCKED_TYPE:
                    typeString = getString(R.string.blocked);
                    break;
                default:
                    typeString = "-";
            }
            holder.typeNameText.setText(typeString);

            holder.diffDateText.setText(ContactUtils.getElapsedTimeText(getActivity(),
                    getItemAt(position).date));
            if (isExpandMode()) {
                // Grouped rows are indented and their expander is collapsed to width 0, so they
                // line up under their header.
                if (getItemAt(position).grouped) {
                    // Indent grouped rows past the call type icon
                    if (indentWidth == 0) {
                        indentWidth = holder.typeIcon.getRight()
                                + itemGap;
                    }
                    // Padding is set only when the row is not already indented; header rows reset
                    // it to 0 below, so a recycled row switches correctly either way.
                    if (convertView.getPaddingLeft() == 0) {
                        convertView.setPadding(indentWidth, 0, 0, 0);
                    }
                    int w = holder.expandIcon.getWidth();
                    if (expanderWidth == 0 && w != 0) {
                        expanderWidth = w;
                    }
                    holder.expandIcon.getLayoutParams().width = 0;
                    holder.expandIcon.setVisibility(View.INVISIBLE);
                } else {
                    convertView.setPadding(0, 0, 0, 0);
                    // Header rows look up their group by number. The first time the row is drawn,
                    // the group's first element is the header itself (same date) and is removed,
                    // so the group keeps only the calls that expanding will insert.
                    String currentKey = findMatchingKey(getItemAt(position).number, groupedItems);
                    if (currentKey != null) {
                        ArrayList<HistoryItem> group = groupedItems.get(currentKey);
                        if (group != null && group.size() > 0
                                && getItemAt(position).date == group.get(0).date) {
                            group.remove(0);
                        }
                        // The expander is shown only when other calls remain in the group, and its
                        // width is restored if a grouped row had collapsed it.
                        if (group != null && group.size() > 0) {
                            holder.expandIcon.setVisibility(View.VISIBLE);
                            if (expanderWidth != 0) {
                                holder.expandIcon.getLayoutParams().width = expanderWidth;
                            }
                        } else {
                            if (expanderWidth != 0) {
                                holder.expandIcon.getLayoutParams().width = expanderWidth;
                            }
                            holder.expandIcon.setVisibility(View.INVISIBLE);
                        }
                        // The icon state comes from the item's expanded flag, which addToGroup
                        // resets to false on every rebuild.
                        if (getItemAt(position).expanded) {
                            holder.expandIcon.setImageResource(expandOpenIcon);
                        } else {
                            holder.expandIcon.setImageResource(expandCloseIcon);
                        }
                    } else {
                        if (expanderWidth != 0) {
                            holder.expandIcon.getLayoutParams().width = expanderWidth;
                        }
                        holder.expandIcon.setVisibility(View.INVISIBLE);
                    }
                    holder.expandIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The expanded flag is toggled first. Expanding inserts the group
                            // straight below the header; collapsing removes those same objects
                            // from items. Either way notifyDataSetChanged redraws the list.
                            if (groupedItems != null) {
                                getItemAt(position).expanded = !getItemAt(position).expanded;
                                String key = findMatchingKey(getItemAt(position).number, groupedItems);
                                if (key != null) {
                                    ArrayList<HistoryItem> group = groupedItems.get(key);
                                    if (group != null && group.size() > 0) {
                                        if (getItemAt(position).expanded) {
                                            items.addAll(position + 1, group);
                                        } else {
                                            items.removeAll(group);
                                        }

                                        CallLogAdapter.this.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    });
                }
            } else {
                // Flat rows show a delete checkbox only in select mode. Its state always mirrors
                // the item's checked flag, even for recycled rows.
                holder.deleteCheckBox.setChecked(getItemAt(
                        position).checked);
                if (selectMode) {
                    holder.deleteCheckBox.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteCheckBox.setVisibility(View.GONE);
                }
                holder.deleteCheckBox
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A direct checkbox tap updates the flag and the count the same
                                // way a row tap in select mode does, and reports the new count to
                                // the activity.
                                CheckBox cb = (CheckBox) v;
                                getItemAt(position).checked = cb
                                        .isChecked();
                                notifyDataSetChanged();
                                if (cb.isChecked()) {
                                    selectedCount++;
                                } else {
                                    selectedCount--;
                                }
                                ((MainActivity) getActivity())
                                        .updateSelectedCount(selectedCount);
                            }
                        });
            }
            return convertView;
        }
    }

    private boolean isMainPageShowing() {
        // True only while MainActivity reports that it is restarting. The dialer hand-off code
        // uses this to skip launching during a restart.
        if (getActivity() != null
                && getActivity() instanceof MainActivity) {
            if (MainActivity.isRestarting()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Where a default dialer is needed to read the log, the list is hidden and a button to
        // request that role is shown until this app holds it. The check runs on every resume, so
        // the screen updates after the user returns from the system prompt.
        if (ContactUtils.needsDefaultDialer()) {
            if (ContactUtils.isDefaultDialer(getActivity())) {
                if (listView != null) {
                    listView.setVisibility(View.VISIBLE);
                }
                if (setDefaultButton != null) {
                    setDefaultButton.setVisibility(View.GONE);
                }
                if (notDefaultText != null) {
                    notDefaultText.setVisibility(View.GONE);
                }
            } else {
                hideProgress();
                if (listView != null) {
                    listView.setVisibility(View.INVISIBLE);
                }
                if (setDefaultButton != null) {
                    setDefaultButton.setVisibility(View.VISIBLE);
                    setDefaultButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Asks the system to make this package the default dialer. If no
                                // activity handles the request, a toast tells the user.
                                Intent intent = new Intent(
                                        TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
                                intent.putExtra(
                                        TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                                        getActivity().getPackageName());
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                ContactUtils
                                        .showToast(
                                                getActivity(),
                                                getString(R.string.noCallAppMess));
                                e.printStackTrace();
                            }
                        }
                    });
                }
                if (notDefaultText != null) {
                    notDefaultText.setVisibility(View.VISIBLE);
                }
            }
        }

        if (listView != null) {
            // The shared scroll offset is refreshed from this list on every resume so getSize
            // reflects it.
            savedScrollY = listView.getCurrentScrollY();
        }

        if (openDefaultCallLogApp && !ContactUtils.isBlockedNumberSupported()
                && !isMainPageShowing()) {
            boolean isVisibleToUser = false;
            if (getActivity() != null
                    && getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                int tabIndex;
                // Visibility here is read from the pager, not from setUserVisibleHint: the tab
                // registered under id 3 in tabOrder must be the pager's current page. A null pager
                // or a missing tab counts as not visible.
                isVisibleToUser = mainActivity.viewPager != null
                        && (tabIndex = ContactUtils.findTabIndex(mainActivity.tabOrder, 3)) != -1
                        && tabIndex == mainActivity.viewPager
                        .getCurrentItem();
            }

            if (isVisibleToUser && ContactUtils.isStockDialerAvailable()) {
                ContactsApplication.getInstance().launchingCallLogApp
                        = true;
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.setType(CallLog.Calls.CONTENT_TYPE);
                intent.setPackage("com.android.dialer");
                try {
                    startActivity(intent);
                    getActivity().finish();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void onLoadFinished(Loader arg0, Object arg1) {
        hideProgress();
    }

    @Override
    public final void onLoaderReset(Loader arg0) {
    }

    /**
     * Linear scan over the group keys using PhoneNumberUtils.compare, so differently formatted
     * forms of a number can match the same key. Returns the first match in HashMap order, or null
     * when none matches.
     */
    private static String findMatchingKey(String number,
                                          Map<String, ArrayList<HistoryItem>> groupedItems) {
        for (Map.Entry<String, ArrayList<HistoryItem>> e : groupedItems
                .entrySet()) {
            String key = e.getKey();
            if (PhoneNumberUtils.compare(key, number)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Grouping is switched off while selecting, so every call gets its own row with a checkbox.
     */
    private boolean isExpandMode() {
        return expandCallLogs && !selectMode;
    }

    private void addToGroup(HistoryItem target, ArrayList<HistoryItem> items,
                            Map<String, ArrayList<HistoryItem>> groupedItems) {
        // && binds tighter than ||: the entry passes when no filter has been chosen yet, or when
        // its type is enabled. Missed also covers rejected and blocked, as in flat mode.
        if ((isNoFilter() || filterIncoming == 1
                && target.type == CallLog.Calls.INCOMING_TYPE || filterOutgoing == 1
                && target.type == CallLog.Calls.OUTGOING_TYPE || filterMissed == 1
                && (target.type == CallLog.Calls.MISSED_TYPE || target.type == CallLog.Calls.REJECTED_TYPE || target.type == CallLog.Calls.BLOCKED_TYPE))) {
            // The first call seen for a number becomes a header row and the first member of its
            // own group. Later calls that match it are flagged grouped and only appended to the
            // group, not to the rows.
            String matchingKey = findMatchingKey(target.number, groupedItems);
            if (matchingKey != null) {
                target.grouped = true;
                groupedItems.get(matchingKey).add(target);
            } else {
                // These flags live on the shared HistoryItems and could keep values from an
                // earlier rebuild, so a new header starts collapsed and ungrouped.
                target.expanded = false;
                target.grouped = false;
                items.add(target);
                ArrayList<HistoryItem> newGroup = new ArrayList<HistoryItem>();
                newGroup.add(target);
                groupedItems.put(target.number, newGroup);
            }
        }
    }

    /**
     * Returns false for the same four cases that getDisplayNumber blanks, so entries with no
     * number shown cannot be dialled.
     */
    private static boolean isCallable(CharSequence callNumber, int presentation) {
        if (presentation == CallLog.Calls.PRESENTATION_UNKNOWN) {
            return false;
        }
        if (presentation == CallLog.Calls.PRESENTATION_RESTRICTED) {
            return false;
        }
        if (presentation == CallLog.Calls.PRESENTATION_PAYPHONE) {
            return false;
        }
        if (isSpecialNumber(callNumber)) {
            return false;
        }
        return true;
    }

    public static boolean isSpecialNumber(CharSequence callNumber) {
        // Compares the exact string against the fixed list; null is never special.
        return (callNumber != null
                && specialNumbers.contains(callNumber.toString()));
    }

    static CharSequence getDisplayNumber(CharSequence callNumber,
                                         int presentation) {
        if (presentation == CallLog.Calls.PRESENTATION_UNKNOWN) {
            return "";
        }
        if (presentation == CallLog.Calls.PRESENTATION_RESTRICTED) {
            return "";
        }
        if (presentation == CallLog.Calls.PRESENTATION_PAYPHONE) {
            return "";
        }
        if (isSpecialNumber(callNumber)) {
            return "";
        }
        return callNumber;
    }

    /**
     * Deletes call-log rows by id on a background thread and then reports back on the main thread
     * through the listener.
     */
    static final class DeleteCallLogTask extends
            AsyncTask<ArrayList<String>, Void, Void> {
        /**
         * Holds the context weakly so the task does not keep an activity alive while it runs.
         */
        private WeakReference<Context> contextRef;
        OnCompleteListener listener;

        interface OnCompleteListener {
            void onComplete();
        }

        DeleteCallLogTask(Context context) {
            contextRef = new WeakReference<Context>(context);
        }

        @SuppressWarnings("unchecked")
        @SafeVarargs
        @Override
        protected final Void doInBackground(ArrayList<String>... params) {
            // One delete is issued per id. Any exception stops the remaining deletes and is only
            // printed; onPostExecute still runs.
            ArrayList<String> ids = params[0];
            try {
                ContentResolver cr = contextRef.get()
                        .getContentResolver();
                if (ids != null) {
                    for (int i = 0; i < ids.size(); i++) {
                        cr.delete(CallLog.Calls.CONTENT_URI, "_ID=?",
                                new String[]{String.valueOf(ids.get(i))});
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {
            // The listener must be set before execute is called. It runs on the main thread after
            // the deletes.
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    /**
     * Falls back to the application context when the fragment is detached, so the missed-call
     * notification can still be cleared.
     */
    public final void markCallLogsRead() {
        Context context = getActivity();
        if (context == null) {
            context = ContactsApplication.getInstance();
        }
        // The database update needs both the blocked-number feature check and call-log write
        // access; without write access the method returns before clearing the notification.
        if (ContactUtils.isBlockedNumberSupported() && context != null) {
            if (!ContactUtils.canWriteCallLog(context)) {
                return;
            }
            ContentValues cv = new ContentValues(1);
            cv.put(CallLog.Calls.IS_READ, "1");
            // Marks as read every missed call whose read flag is 0 or NULL. Other call types are
            // left unchanged.
            new AsyncResolverHandler(context
                    .getContentResolver()).startUpdate(CallLog.Calls.CONTENT_URI,
                    cv,
                    "(" + CallLog.Calls.IS_READ + " = 0 OR " + CallLog.Calls.IS_READ
                            + " IS NULL)"
                            + " AND "
                            + CallLog.Calls.TYPE + " = "
                            + CallLog.Calls.MISSED_TYPE
            );
        }
        ContactUtils.cancelMissedCallNotification(context);
    }

    @Override
    public final void onDataRefresh() {
        // Rebuilds the rows from the refreshed application cache and then hides the spinner.
        updateList();
        hideProgress();
    }

    @Override
    public final void onScrollChanged(int scrollY) {
        // Updates the shared offset before passing it on, so the toolbar logic gets both the new
        // scrollY and the list's own measured position.
        if (listView != null) {
            savedScrollY = listView.getCurrentScrollY();
        }
        if (ContactsApplication.getInstance().hideToolbarOnScroll) {
            ContactUtils.updateToolbarOnScroll((AppCompatActivity) getActivity(), scrollY, savedScrollY);
        }
    }

    // Placeholder numbers the call log stores for hidden callers
    private static final List<String> specialNumbers = new ArrayList<String>() {
        {
            // Built with an instance initializer, which makes it an anonymous ArrayList subclass.
            // The list is only read through isSpecialNumber.
            add("-1");
            add("-2");
            add("-3");
        }
    };

    @Override
    public final void onPause() {
        super.onPause();
        // Uses the same guards as the dialer hand-off: no blocked-number feature, no restart in
        // progress, and an available dialer.
        if (!ContactUtils.isBlockedNumberSupported() && !isMainPageShowing()
                && ContactUtils.isStockDialerAvailable()) {
            markCallLogsRead();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The view references are dropped so that showFilterLayout, hideFilterLayout,
        // isFilterLayoutVisible and hideProgress find null and return early.
        rootView = null;
        listView = null;
        headerProgress = null;
    }

    /**
     * Also turns grouping off (see isExpandMode). Row taps and checkboxes use it to switch between
     * dialing and selecting.
     */
    private boolean selectMode = false;

    /**
     * Counts checked rows as the user toggles them. It is reset only by clearSelection.
     */
    private int selectedCount = 0;

    private void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Expand mode depends on selectMode, so when grouping is enabled a new adapter is attached and
     * the rows are rebuilt flat or grouped. Rows then inflate with the matching layout.
     */
    public final void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        if (expandCallLogs) {
            adapter = new CallLogAdapter();
            listView.setAdapter(adapter);
            updateList();
        }
        refreshAdapter();
    }

    /**
     * Clears checked flags on both the visible rows and the shared cache. These are mostly the
     * same objects, but cache entries filtered out of the view are cleared too.
     */
    protected final void clearSelection() {
        selectedCount = 0;
        if (adapter != null && adapter.items != null) {
            for (int i = 0; i < adapter.items.size(); i++) {
                if (adapter.getItemAt(i).checked) {
                    adapter.getItemAt(i).checked = false;
                }
            }
        }
        if (app != null && app.callLogs != null) {
            for (int i = 0; i < app.callLogs.size(); i++) {
                if (app.callLogs.get(i).checked) {
                    app.callLogs.get(i).checked = false;
                }
            }
        }
    }

    /**
     * Collects checked ids from the whole cache, not only the visible rows. The dialog appears
     * only when at least one entry is checked.
     */
    public final void confirmDeleteSelected() {
        if (app != null && app.callLogs != null) {
            ArrayList<String> ids = new ArrayList<String>();
            for (int i = 0; i < app.callLogs.size(); i++) {
                if (app.callLogs.get(i).checked) {
                    ids.add(String.valueOf(app.callLogs.get(i).id));
                }
            }
            if (ids.size() > 0) {
                TextView view = new TextView(getActivity());
                int padding = ContactUtils.dpToPx(getActivity(), 10);
                view.setPadding(padding, padding, padding, padding);
                view.setText(getString(R.string.deleteCallLog));
                TextViewCompat
                        .setTextAppearance(view,
                                android.R.style.TextAppearance_Medium);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.deleteCallLogPrompt));
                builder.setView(view)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog,
                                                              int whichButton) {
                                        // The ids are collected again when OK is pressed, so the
                                        // delete uses the checks as they are at confirmation time.
                                        if (app != null && app.callLogs != null) {
                                            ArrayList<String> ids = new ArrayList<String>();
                                            for (int i = 0; i < app.callLogs.size(); i++) {
                                                if (app.callLogs.get(i).checked) {
                                                    ids.add(String.valueOf(app.callLogs.get(i).id));
                                                }
                                            }
                                            if (ids.size() > 0) {
                                                DeleteCallLogTask task = new DeleteCallLogTask(getActivity());
                                                // On completion the cache is reloaded and the
                                                // selection cleared, but only while the fragment is
                                                // still attached.
                                                task.listener = new DeleteCallLogTask.OnCompleteListener() {
                                                    @Override
                                                    public void onComplete() {
                                                        if (getActivity() != null) {
                                                            ContactUtils.reloadCallLog(getActivity());
                                                            clearSelection();
                                                            refreshAdapter();
                                                        }
                                                    }
                                                };
                                                @SuppressWarnings("unchecked")
                                                ArrayList<String>[] params = new ArrayList[1];
                                                params[0] = ids;
                                                // Runs on the shared thread pool, so it does not
                                                // wait behind other AsyncTasks on the default serial
                                                // executor.
                                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                                            }
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        // Cancelling also clears the selection, so the checked
                                        // rows are unchecked and the count returns to 0.
                                        clearSelection();
                                    }
                                });
                builder.create().show();
            }
        }
    }
}
