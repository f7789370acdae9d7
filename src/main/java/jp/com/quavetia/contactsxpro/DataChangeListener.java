/*
 * Callback interface with one method, called when data has changed.
 */
package jp.com.quavetia.contactsxpro;

public interface DataChangeListener {

		void onDataChanged();
}
