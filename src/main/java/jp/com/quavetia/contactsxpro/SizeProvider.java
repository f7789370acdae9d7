/*
 * A single-method contract that returns an int through getSize.
 */
package jp.com.quavetia.contactsxpro;

public interface SizeProvider {
    int getSize();
}
