/*
 * Starts the app at a chosen screen size and reads where OutlineViewActivity placed its guide and
 * captions once the main looper has run layout. SetMypTextVisible works inversely on outstring:
 * false shows it and true hides it. On an exact 640x960 screen no guide is made, yet
 * SetMypTextVisible must still run without throwing.
 */
package com.norvitra.talesoflink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The group's guide overlay. The placeholders are a 320x400 guide line and 100x20 captions, so on
 * 1080x1920 the scale is 1.6875 and the frame leaves 150 pixels above and below.
 */
public class OutlineViewTest extends RunningApp {

	@Test
	@Config(qualifiers = "w1080dp-h1920dp")
	public void theGuideAndItsCaptionsArePlacedFromTheReferenceFrame() {
		OutlineViewActivity outline = child("TOS_OutLineActivity");
		// Layout runs on the main looper, so positions are read after idling. Guide top: the
		// 800-high guide sits 80 below the 960-high frame's top, 80 x 1.6875 = 135, plus the 150
		// margin gives 285. Its height is 800 x 1.6875 = 1350.
		idle();
		// Centred, 640x800 in the reference.
		assertEquals(Arrays.asList(0, 285, 1080, 1350), rect(outline.outline));
		// Right edge 10 inside the guide's, bottoms aligned at 1635.
		assertEquals(Arrays.asList(725, 1567, 337, 67), rect(outline.outtitle));
		// 10 left of the guide, bottom 13 above the guide's.
		assertEquals(Arrays.asList(-16, 1545, 337, 67), rect(outline.outstring));
		assertEquals(View.VISIBLE, outline.outtitle.getVisibility());
		assertEquals(View.INVISIBLE, outline.outstring.getVisibility());
		outline.SetMypTextVisible(false);
		idle();
		assertEquals(View.VISIBLE, outline.outstring.getVisibility());
		outline.SetMypTextVisible(true);
		idle();
		assertEquals(View.INVISIBLE, outline.outstring.getVisibility());
	}

	@Test
	@Config(qualifiers = "w640dp-h960dp")
	public void anExactTwoToThreeScreenGetsNoGuide() {
		OutlineViewActivity outline = child("TOS_OutLineActivity");
		assertNull(outline.outline);
		outline.SetMypTextVisible(false);
	}

	private static List<Integer> rect(View view) {
		return Arrays.asList(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
	}
}
