// Stand-in for the Parse push service's SDK (not rebuilt here): it records what the app registers.
package com.parse;

import android.content.Context;

public class Parse {
	public static Context context;
	public static String applicationId;
	public static String clientKey;

	public static void initialize(Context context, String applicationId, String clientKey) {
		Parse.context = context;
		Parse.applicationId = applicationId;
		Parse.clientKey = clientKey;
	}
}
