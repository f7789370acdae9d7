package jp.com.quavetia.contactsxpro.model;

/**
 * Group SMS recipient: name and SMS number, null by default. checked starts false.
 */
public final class Credential {
    public String name = null;
    public String sms = null;
    public boolean checked = false;

    public Credential() {
    }
}
