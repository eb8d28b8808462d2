package com.velsaza.newalbum;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: the view in a 400 x 400 px frame that it names as its ancestor, built from
 * the example's attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void readmeExampleFitsTheBoxOfItsAncestor() {
		assertEquals("200x100", measure("0.5", "0.5"));
		// A lower height ratio shows which index each ratio is read from: the box is 200 x 40.
		assertEquals("80x40", measure("0.5", "0.1"));
	}

	@Test
	public void unspecifiedHeightOfAScrollingListSetsNoBound() {
		AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.src, "@drawable/ic_play_word")
				.addAttribute(R.attr.aspectAdjust, "aspectWidth|aspectHeight")
				.build());
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals("400x200", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	/** The measured size of the example view (a 2:1 image) with these attributes. */
	private String measure(String widthRatio, String heightRatio) {
		LinearLayout frame = new LinearLayout(context);
		frame.setId(R.id.music_controls);
		frame.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.src, "@drawable/ic_play_word")
				.addAttribute(R.attr.aspectAdjust, "aspectWidth|aspectHeight")
				.addAttribute(R.attr.aspectParentId, "@id/music_controls")
				.addAttribute(R.attr.aspectWidthRatio, widthRatio)
				.addAttribute(R.attr.aspectHeightRatio, heightRatio)
				.build());
		frame.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}
}
