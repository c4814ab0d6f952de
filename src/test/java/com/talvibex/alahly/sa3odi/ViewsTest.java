/*
 * Measures AspectRatioImageView, built from an adjust attribute and the 320x96 header_art
 * drawable, under AT_MOST and UNSPECIFIED specs. The tests check that the adjusted side follows
 * the drawable's 10:3 ratio. A second test gives ratioView the id of a view that is not an
 * ancestor and expects the spec width to be kept. The last test reads Glide's private decodeFormat
 * field to confirm the app's configuration asks for ARGB_8888 decoding.
 */
package com.talvibex.alahly.sa3odi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private AspectRatioImageView measure(String adjust, int width, int height) {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		view.setImageResource(R.drawable.header_art);
		// Both sides are AT_MOST, so each spec size is an upper bound, not a fixed size.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void aspectRatioImageViewKeepsTheDrawablesAspect() {
		// header_art is 320x96.
		AspectRatioImageView both = measure("width|height", 160, 160);
		// With both sides adjustable in 160x160, the width fills 160 and the height becomes 160 *
		// 96 / 320 = 48.
		assertEquals(160, both.getMeasuredWidth());
		assertEquals(48, both.getMeasuredHeight());
		// "width" in 100x400 gives a height of 100 * 96 / 320 = 30, and "height" in 400x60 gives a
		// width of 60 * 320 / 96 = 200.
		assertEquals(30, measure("width", 100, 400).getMeasuredHeight());
		assertEquals(200, measure("height", 400, 60).getMeasuredWidth());
		// In a vertical scroll the height is open: the width alone bounds the drawable.
		both.measure(MeasureSpec.makeMeasureSpec(160, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(48, both.getMeasuredHeight());
		AspectRatioImageView height = measure("height", 400, 60);
		height.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// With the height unbounded, the 400 bound no longer limits anything and the width becomes
		// the drawable's own 320.
		assertEquals(320, height.getMeasuredWidth());
	}

	@Test
	public void ratioViewThatIsNoAncestorKeepsTheSpecSizeInAWindow() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.ratioView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
		// A plain Activity holds only this view once setContentView runs, so no view with id
		// recycler is an ancestor of it.
		Activity activity = Robolectric.setupActivity(Activity.class);
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		view.setImageResource(R.drawable.header_art);
		activity.setContentView(view);
		view.measure(MeasureSpec.makeMeasureSpec(160, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(160, MeasureSpec.AT_MOST));
		assertEquals(160, view.getMeasuredWidth());
	}

	@Test
	public void glideConfigurationDecodesArgb8888() {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// Glide.get builds the singleton from the app's Glide configuration; the field is private,
		// so it is read by reflection.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
	}
}
