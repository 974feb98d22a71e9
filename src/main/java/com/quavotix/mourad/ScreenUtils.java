/*
 * Reads screen orientation and pixel width from a Context's current resources.
 */
package com.quavotix.mourad;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils {

	private ScreenUtils() {
	}

	public static boolean isPortrait(Context context) {
		// Compares only against portrait, so landscape and undefined orientations both give false.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * The screen width in pixels.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
