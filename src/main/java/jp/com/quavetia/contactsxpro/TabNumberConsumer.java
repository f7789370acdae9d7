/*
 * A callback that receives an array of page numbers as ints.
 */
package jp.com.quavetia.contactsxpro;

public interface TabNumberConsumer {
    void setTabNumbers(int[] pageNumbers);
}
