/*
 * Wraps android.util.Log with a fixed tag prefix and static switches; with loggingEnabled false as
 * initialised and no setter, neither debug nor error writes anything.
 */
package pl.zenteno.android.programtv;

import android.util.Log;

public class SmartPushLog {

    private static final String PREFIX= "SmartPush->";
    private static final int prefixLength = PREFIX.length();
    private static boolean loggingEnabled = false;

	private static boolean verboseEnabled = true;
	private static boolean traceEnabled = false;

	public static String withPrefix(String tag) {
		
		// Keeps the prefixed tag at most 30 characters: the 11-character prefix leaves 19 for the
		// tag, so "SmartNotification->" (19) fits whole and gives 30.
		if (tag.length() > 30 - prefixLength)
			return PREFIX + tag.substring(0, 30 - prefixLength - 1);
		else
			return PREFIX + tag;			
		
	}
 	public static void debug(String tag, String message) {
		if (loggingEnabled)
		if (verboseEnabled)
			Log.d(withPrefix(tag), message);        
	}

	public static void error(String tag, String message) {
		if (loggingEnabled)
			Log.e(withPrefix(tag), message);        
	}
	
}
