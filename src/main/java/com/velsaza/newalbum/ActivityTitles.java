package com.velsaza.newalbum;

import android.content.Context;

/**
 * Looks up the titles of the activities listed in R.array.activity_000_classes.
 */
final class ActivityTitles {

	private ActivityTitles() {
	}

	/**
	 * The string resource "<ClassName>_activity_title" for the class at index, e.g.
	 * Audio549799_activity_title. An index outside the list (such as -1) or a class without such a
	 * string gives the app's name.
	 */
	static String getTitle(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length) {
			int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
					context.getPackageName());
			if (0 != id) {
				return context.getString(id);
			}
		}
		return context.getString(R.string.app_name);
	}
}
