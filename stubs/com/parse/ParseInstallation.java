// Stand-in for the Parse push service's SDK (not rebuilt here): one installation per process,
// marked saved when the app saves it.
package com.parse;

public class ParseInstallation {
	private static ParseInstallation current;

	public boolean saved = false;

	public static synchronized ParseInstallation getCurrentInstallation() {
		if (Parse.applicationId == null) {
			throw new IllegalStateException("Parse.initialize must be called first");
		}
		if (current == null) {
			current = new ParseInstallation();
		}
		return current;
	}

	public void saveInBackground() {
		saved = true;
	}
}
