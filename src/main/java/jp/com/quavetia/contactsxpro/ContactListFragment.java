/*
 * Fragment that shows the full contact list and keeps it in step with the application's shared
 * contact lists. AllContactsLoader returns a map whose "DATA" entry becomes the application's
 * displayContacts, and onDataChanged then copies that list into the inherited contacts field and
 * the adapter and refreshes the empty view. filterSubscribed and clearStars work on the same
 * contacts field. The vertical scroll offset is kept in a static field that scroll events and
 * onResume update and getSize returns. Visibility is held in a field until the list view exists
 * and then copied onto its tag.
 */
package jp.com.quavetia.contactsxpro;

import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.Loader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.com.quavetia.contactsxpro.loader.AllContactsLoader;
import jp.com.quavetia.contactsxpro.model.Contact;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

public final class ContactListFragment extends ContactUpdateHelper implements LoaderManager.LoaderCallbacks, ScrollCallbacks, SizeProvider, DataChangeListener {
    public ContactListFragment() {
    }

    /**
     * Static, so every instance of this fragment shares one value; onScrollChanged and onResume
     * write it and getSize returns it.
     */
    private static int scrollY;
    private boolean visible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.menuEnabled = true;
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The cast assumes the host is MainActivity and throws ClassCastException under any other
        // activity; the registration lets the activity reach this fragment directly.
        if (this.getActivity() != null) {
            ((MainActivity) this.getActivity()).contactListFragment = this;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment3, container, false);

        LinearLayout linla = (LinearLayout) rootView.findViewById(R.id.linlaHeaderProgress);
        setProgressLayout(linla);

        this.notFoundText = (TextView) rootView.findViewById(R.id.notFoundText);
        setNotFoundView(notFoundText);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Kept in a field because listView may not exist yet. onActivityCreated copies it onto
        // the tag later.
        visible = isVisibleToUser;
        if (listView != null) {
            listView.setTag(isVisibleToUser);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (listView != null) {
            listView.setTag(visible);
            listView.setScrollViewCallbacks(this);
        }
    }

    @Override
    public boolean isSearchLayoutVisible() {
        // This tab has no search bar.
        return false;
    }

    @Override
    public void onScrollChanged(int position) {
        if (listView != null) {
            scrollY = listView.getCurrentScrollY();
        }

        // The toolbar only reacts when the application-wide setting is on; it gets both the
        // callback's position and the stored scrollY read just above.
        if (ContactsApplication.getInstance().hideToolbarOnScroll) {
            ContactUtils.updateToolbarOnScroll((AppCompatActivity) getActivity(), position, scrollY);
        }
    }

    /**
     * Notifying the adapter lets rows redraw for the new loading state; nothing happens to the
     * rows while the adapter is still null.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        refresh();
    }

    @Override
    public Loader<Map<String, Object>> onCreateLoader(int id, Bundle args) {
        // A new loader is created on every call and kept in the inherited loader field, replacing
        // any earlier one.
        loader = new AllContactsLoader(this.getActivity());
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Unchecked casts: data must be a Map whose "DATA" value is a List of Contact, and a
        // missing key stores null. onDataChanged then pushes the new list to the view.
        ContactsApplication.getInstance().displayContacts = (List<Contact>) ((Map) data).get("DATA");
        onDataChanged();
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    public void reloadList() {
        ContactUtils.refreshContacts(getActivity());
    }

    public void refreshList() {
        ContactUtils.refreshContacts(getActivity());
    }

    // Unstars every starred contact in the list in the background.
    public void clearStars() {
        if (contacts != null) {
            // One update per contact whose starred is exactly "1"; null or "0" are skipped. With 5
            // contacts of which 2 are starred, 2 operations go out, and an empty list is still
            // submitted when none are starred.
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            for (int i = 0; i < contacts.size(); i++) {
                if ("1".equals(contacts.get(i).starred)) {
                    ops.add(ContentProviderOperation.newUpdate(Uri.parse(contacts.get(i).contactUri))
                            .withValue("starred", "0")
                            .build()
                    );
                }
            }
            // The thread-pool executor lets several update tasks run at once, and starredCount is
            // reset at once without waiting for the task to finish.
            new ContactUpdateTask(this.getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ops);
            this.starredCount = 0;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item ids 1 and 5 are the values a menu selection handler has to match.
        menu.add(0, 1, 0, getString(R.string.popupGroupMailText));
        menu.add(0, 5, 1, getString(R.string.popupGroupSMSText));
    }

    @Override
    public void onDataChanged() {
        // The order matters: the shared list is read first, the adapter is given it and notified,
        // and only then is the empty view updated against the new data.
        contacts = ContactsApplication.getInstance().displayContacts;
        setItems(contacts);
        refresh();
        updateEmptyView();
    }

    /**
     * When the adapter does not exist yet the list is only kept in contacts by the caller, not
     * shown.
     */
    private void setItems(List<Contact> list) {
        if (adapter != null) {
            adapter.setContacts(list);
        }
    }

    private void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getSize() {
        // Returns the scroll offset, not a count of items.
        return scrollY;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listView != null) {
            scrollY = listView.getCurrentScrollY();
        }
    }

    // Shows only the contacts whose flag is "1".
    @Override
    public void filterSubscribed() {
        List<Contact> tmpList = new ArrayList();

        // Filters the application's allContacts, not the current display list. If allContacts or
        // the adapter is null, nothing changes and contacts keeps its old list; with 10 contacts
        // of which 3 have subscribed "1", the view shows those 3.
        if (ContactsApplication.getInstance().allContacts != null && adapter != null) {
            for (int i = 0; i < ContactsApplication.getInstance().allContacts.size(); i++) {
                if ("1".equals(ContactsApplication.getInstance().allContacts.get(i).subscribed)) {
                    tmpList.add(ContactsApplication.getInstance().allContacts.get(i));
                }
            }

            contacts = tmpList;
            setItems(tmpList);
            refresh();
            updateEmptyView();
        }
    }

    @Override
    public void invalidateList() {
        if (listView != null) {
            // The inherited paddingTop is applied again before the redraw, so the list content
            // sits below whatever that padding reserves.
            listView.applyPaddingTop(paddingTop);
            listView.invalidate();
        }
    }

    public interface Callback {
        public void onItem(int pos);
    }


}
