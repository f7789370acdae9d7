/*
 * Keeps one process-wide instance holding the TelephonyManager and LocationManager fetched from
 * the application context. getInstance is synchronized, so concurrent first calls create a single
 * instance. The context passed on later calls is ignored once the instance exists.
 */
package jp.com.quavetia.contactsxpro;

import android.content.Context;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

public final class TelephonyLocationHelper {

	private final String defaultCountry = "US";
	private final LocationManager locationManager;
	private final Context appContext;
	public final TelephonyManager telephonyManager;
	private final Resolver resolver;
	private static TelephonyLocationHelper instance;

	public final static class Resolver {
	}

	private TelephonyLocationHelper(final Context context, final TelephonyManager telepManager, final LocationManager locMan, final Resolver resolver) {
		this.telephonyManager = telepManager;
		this.locationManager = locMan;
		this.resolver = resolver;
		this.appContext = context;
	}

	private TelephonyLocationHelper(final Context context) {
		this(context, (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE),
				(LocationManager) context.getSystemService(Context.LOCATION_SERVICE), new Resolver());
	}

	public static synchronized TelephonyLocationHelper getInstance(final Context context) {
		if (TelephonyLocationHelper.instance == null) {
			// The application context is stored instead of the caller's, so the singleton does not
			// keep an Activity alive.
			TelephonyLocationHelper.instance = new TelephonyLocationHelper(context.getApplicationContext());
		}
		return TelephonyLocationHelper.instance;
	}
}
