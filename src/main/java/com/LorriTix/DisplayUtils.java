/*
 * Reads screen facts from the current resource configuration.
 */
package com.LorriTix;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The screen facts ColumnGridLayoutManager sizes its columns by.
 */
final class DisplayUtils {
	private DisplayUtils() {
	}

	static boolean isLargeScreen(Context context) {
		// The mask keeps only the size class, so large and xlarge pass while small, normal and
		// undefined do not.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	static int getScreenWidthDp(Context context) {
		return context.getResources().getConfiguration().screenWidthDp;
	}
}
