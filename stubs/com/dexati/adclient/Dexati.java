/*
 * Stand-in for the Dexati ad client, which is not rebuilt here: it shows no ads and only keeps
 * what the app reads from it.
 */
package com.dexati.adclient;

import android.content.Context;

public class Dexati {

	/** Whether an end-of-session ad is due; false unless a test sets it. */
	public static boolean endAd;

	/** Whether initialize has been called. */
	public static boolean initialized;

	public static void initialize(Context context) {
		initialized = true;
	}
}
