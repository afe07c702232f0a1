// Stand-in for the Parse push service's SDK (not rebuilt here): it records the activity that
// handles pushes.
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService {
	public static Class<? extends Activity> defaultPushCallback;

	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
		if (Parse.applicationId == null) {
			throw new IllegalStateException("Parse.initialize must be called first");
		}
		defaultPushCallback = cls;
	}
}
