package jp.com.quavetia.contactsxpro.model;

import java.io.Serializable;

/**
 * Serializable counter with a last-updated value. All fields start at zero.
 */
public final class CountStat implements Serializable {
    public int count = 0;
    public long lastUpdated = 0;
    public int type = 0;
    public int total = 0;

}
