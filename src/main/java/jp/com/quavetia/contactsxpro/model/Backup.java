package jp.com.quavetia.contactsxpro.model;

/**
 * Backup record. Strings start null and numbers start at zero.
 */
public final class Backup {
    public long timestamp = 0;
    public String path = null;
    public String name = null;
    public int size = 0;
    public int version = 0;

    public Backup() {
    }
}
