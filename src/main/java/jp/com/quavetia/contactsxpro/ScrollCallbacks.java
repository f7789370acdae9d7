package jp.com.quavetia.contactsxpro;

/**
 * Told by the observable lists of each new scroll offset, so a tab can move the toolbar.
 */
public interface ScrollCallbacks {

    /**
     * The offsets the toolbar helper knows by name.
     */
    interface ScrollState {
        /** The list is at its top, where the toolbar shows. */
        int TOP = 0;
    }

    void onScrollChanged(int scrollY);
}
