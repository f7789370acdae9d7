package jp.com.quavetia.contactsxpro.model;

/**
 * Username and password pair, null by default. remember starts false.
 */
public final class Credential {
    public String username = null;
    public String password = null;
    public boolean remember = false;

    public Credential() {
    }
}
