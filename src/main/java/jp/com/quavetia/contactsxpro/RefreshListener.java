/*
 * Callback interface whose single method asks the implementer to refresh.
 */
package jp.com.quavetia.contactsxpro;

public interface RefreshListener {

	void onRefresh();
}
