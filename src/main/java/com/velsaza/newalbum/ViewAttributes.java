package com.velsaza.newalbum;

/**
 * The attribute sets the app's custom views read with obtainStyledAttributes.
 */
final class ViewAttributes {

	private ViewAttributes() {
	}

	static final class Styleable {

		private Styleable() {
		}

		/**
		 * The attrs of res/values/attrs.xml, sorted by id as aapt makes them: 0 aspectAdjust (mode
		 * bits), 1 aspectHeightRatio, 2 aspectParentId (ancestor id), 3 aspectWidthRatio.
		 */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
