package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable account row: a raw contact's account, or an account offered for a new contact
 * (note holds the authenticator package and type its icon). selected and hidden start false, and
 * label starts null.
 */
public final class ContactRow implements Serializable {

    public boolean selected = false;
    public boolean hidden = false;
    public String accountName;
    public String accountType;
    public int type;
    public String label = null;
    public Long rawContactId;
    public String note;
}
