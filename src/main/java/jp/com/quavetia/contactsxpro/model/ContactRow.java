package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable row. selected and hidden start false, and label starts null.
 */
public final class ContactRow implements Serializable {

    public boolean selected = false;
    public boolean hidden = false;
    public String name;
    public String address;
    public int type;
    public String label = null;
    public Long date;
    public String note;
}
