package com.velsaza.newalbum;

import android.app.Activity;

/**
 * Answers navigation questions for the app's activities.
 */
class ActivityHelper {

	/**
	 * True when the activity's getParentClassNamesArray lists a class other than the activity
	 * itself; names are relative to the package. An activity that lists only itself, or that is not
	 * an AndromoActivity, has no parent. The style name does not change the answer.
	 */
	boolean isParentReachable(Activity activity, String style) {
		if (!(activity instanceof AndromoActivity)) {
			return false;
		}
		String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
		if (null == names) {
			return false;
		}
		String className = activity.getClass().getName();
		String prefix = activity.getPackageName() + ".";
		for (String name : names) {
			if (null != name && name.length() > 0 && !className.equals(prefix + name)) {
				return true;
			}
		}
		return false;
	}
}
