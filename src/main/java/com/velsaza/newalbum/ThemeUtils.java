package com.velsaza.newalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colours and resource ids from the context's theme and from theme overlays.
 */
final class ThemeUtils {
	/**
	 * The attributes obtainThemeAttributes reads, sorted by id as obtainStyledAttributes expects.
	 */
	private static final int[] THEME_ATTRS = {
			android.R.attr.disabledAlpha,
			android.R.attr.textColorPrimary,
	};
	private static final int INDEX_DISABLED_ALPHA = 0;
	private static final int INDEX_TEXT_COLOR_PRIMARY = 1;

	/**
	 * The alpha factor used when the theme gives no disabledAlpha.
	 */
	private static final float DEFAULT_DISABLED_ALPHA = 0.5f;

	private ThemeUtils() {
	}

	/**
	 * The resource id the theme attribute points to, such as a style for R.attr.toolbar_theme. 0
	 * when the theme does not set the attribute or sets it to a plain value.
	 */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	/**
	 * The text colours and disabled alpha of a theme overlay style, with the context's theme filling
	 * in what the overlay does not set. getTextColor and getDisabledColor read the result.
	 */
	static TypedArray obtainThemeAttributes(Context context, int themeResId) {
		return context.obtainStyledAttributes(themeResId, THEME_ATTRS);
	}

	/**
	 * The default colour of textColorPrimary, black when it is missing. The array is recycled.
	 */
	static int getTextColor(TypedArray attributes) {
		int color = attributes.getColor(INDEX_TEXT_COLOR_PRIMARY, Color.BLACK);
		attributes.recycle();
		return color;
	}

	/**
	 * enabledColor with its alpha scaled by the theme's disabledAlpha (0.5 when missing), so 0xFFFFFFFF
	 * with an alpha of 0.5 gives 0x80FFFFFF. The array is recycled.
	 */
	static int getDisabledColor(TypedArray attributes, int enabledColor) {
		float alpha = attributes.getFloat(INDEX_DISABLED_ALPHA, DEFAULT_DISABLED_ALPHA);
		attributes.recycle();
		int disabledAlpha = Math.round(Color.alpha(enabledColor) * alpha);
		return (enabledColor & 0x00FFFFFF) | (disabledAlpha << 24);
	}

	/**
	 * The colour the theme attribute gives, whether set directly or through a colour resource (the
	 * default colour of a state list). 0 when the theme does not set it.
	 */
	static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		if (0 != value.resourceId) {
			return ContextCompat.getColor(context, value.resourceId);
		}
		return 0;
	}
}
